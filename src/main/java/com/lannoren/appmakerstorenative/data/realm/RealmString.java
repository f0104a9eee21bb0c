package com.lannoren.appmakerstorenative.data.realm;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;

/**
 * Wraps one string of a JSON string array. The stored field is "stringValue", which is the name
 * link queries use (e.g. "tags.stringValue").
 */
public class RealmString extends RealmObject implements Parcelable {
    /**
     * String link queries name this field, e.g. "tags.stringValue". Renaming it breaks them and
     * needs a Realm schema migration.
     */
    private String stringValue;

    public RealmString() {
    }

    public RealmString(String value) {
        this.stringValue = value;
    }

    /**
     * The getter name differs from the stored field. Queries must use "stringValue", not "value".
     */
    public String getValue() {
        return stringValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString and readString both carry null, so a null value survives parcelling.
        dest.writeString(this.stringValue);
    }

    protected RealmString(Parcel in) {
        this.stringValue = in.readString();
    }

    public static final Creator<RealmString> CREATOR = new Creator<RealmString>() {
        @Override
        public RealmString createFromParcel(Parcel source) {
            return new RealmString(source);
        }

        @Override
        public RealmString[] newArray(int size) {
            return new RealmString[size];
        }
    };
}
