/*
 * Realm model of one contact entry with a label, a value and an item type, usable as a list item
 * through getListTitle, which returns the label. It is Parcelable, writing and reading id, label,
 * value and itemType in the same order.
 */
package com.lannoren.appmakerstorenative.data.realm;

import android.os.Parcel;
import android.os.Parcelable;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmListItem;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class RealmContact extends RealmObject implements RealmListItem ,Parcelable {
    private long id;
    private String label;
    private String value;
    @SerializedName("item_type")
    private String itemType;

    /**
     * Contact-kind constants; nothing in this class checks itemType against them.
     */
    public static final String PHONE = "phone";
    public static final String EMAIL = "email";
    public static final String LINK = "link";

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public String getItemType() {
        return itemType;
    }

    public long getId() {
        return id;
    }

    /**
     * List rows show the label, not the value.
     */
    @Override
    public String getListTitle() {
        return label;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.label);
        dest.writeString(this.value);
        dest.writeString(this.itemType);
    }

    /**
     * Realm needs this no-argument constructor to create managed instances.
     */
    public RealmContact() {
    }

    protected RealmContact(Parcel in) {
        this.id = in.readLong();
        this.label = in.readString();
        this.value = in.readString();
        this.itemType = in.readString();
    }

    /**
     * CREATOR is the static field Android looks up to rebuild RealmContact objects from a Parcel.
     */
    public static final Creator<RealmContact> CREATOR = new Creator<RealmContact>() {
        public RealmContact createFromParcel(Parcel source) {
            return new RealmContact(source);
        }

        public RealmContact[] newArray(int size) {
            return new RealmContact[size];
        }
    };
}
