package com.lannoren.appmakerstorenative.data.realm;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * A custom field: as defined by the app status (sign-up form) or take-away settings (order form)
 * it has a title and the obligatory flag; in a user profile or an order it also has the value.
 */
public class EndUserCustomField extends RealmObject implements Parcelable {
    private long id;
    private String title;
    private String value;
    @SerializedName("is_obligatory")
    private boolean isObligatory;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public boolean isObligatory() {
        return isObligatory;
    }

    public EndUserCustomField() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.title);
        dest.writeString(this.value);
        // The flag travels as one byte, 1 or 0; the reader takes any non-zero byte as true.
        dest.writeByte(this.isObligatory ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads in the same order writeToParcel writes: id, title, value, flag; the two must change
     * together. A null title or value comes back as null. The result is an unmanaged object.
     */
    protected EndUserCustomField(Parcel in) {
        this.id = in.readLong();
        this.title = in.readString();
        this.value = in.readString();
        this.isObligatory = in.readByte() != 0;
    }

    public static final Creator<EndUserCustomField> CREATOR = new Creator<EndUserCustomField>() {
        @Override
        public EndUserCustomField createFromParcel(Parcel source) {
            return new EndUserCustomField(source);
        }

        @Override
        public EndUserCustomField[] newArray(int size) {
            return new EndUserCustomField[size];
        }
    };
}
