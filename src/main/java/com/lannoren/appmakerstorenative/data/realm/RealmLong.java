package com.lannoren.appmakerstorenative.data.realm;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;

/**
 * Wraps one number of a JSON number array, since Realm lists hold objects only. Queries reach it
 * through the "value" field, e.g. "ratedItemsIds.value".
 */
public class RealmLong extends RealmObject implements Parcelable {
    private long value;

    public RealmLong() {
    }

    public RealmLong(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only value travels in the parcel. createFromParcel therefore builds a new unmanaged
        // RealmLong, not tied to any stored row.
        dest.writeLong(this.value);
    }

    /**
     * Reads exactly what writeToParcel writes, in the same order.
     */
    protected RealmLong(Parcel in) {
        this.value = in.readLong();
    }

    public static final Creator<RealmLong> CREATOR = new Creator<RealmLong>() {
        @Override
        public RealmLong createFromParcel(Parcel source) {
            return new RealmLong(source);
        }

        @Override
        public RealmLong[] newArray(int size) {
            return new RealmLong[size];
        }
    };
}
