/*
 * Stores a forecast place in Realm, keyed by id, and can also travel between Android components as
 * a Parcelable. writeToParcel and the Parcel constructor copy all six fields in one fixed order,
 * and CREATOR lets Android rebuild the object from a parcel.
 */
package com.lannoren.appmakerstorenative.data.gadget_item;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A place a forecast gadget shows the weather for, by coordinates (as text, the way the forecast
 * request takes them).
 */
public class RealmForecastItem extends RealmObject implements RealmItem, Parcelable {
    @PrimaryKey
    private long id;
    private long gadgetId;
    private String title;
    private String city;
    private String latitude;
    private String longitude;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setGadgetId(long gadgetId) {
        this.gadgetId = gadgetId;
    }

    public String getTitle() {
        return title;
    }

    public String getCity() {
        return city;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    /**
     * No linked objects, so nothing extra has to be deleted.
     */
    @Override
    public void deleteCascade() {
    }

    /**
     * Declared explicitly because the Parcel constructor removes the default one, and Realm needs
     * a public no-argument constructor.
     */
    public RealmForecastItem() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor: two longs, then four
        // strings. A mismatch would shift every later value.
        dest.writeLong(this.id);
        dest.writeLong(this.gadgetId);
        dest.writeString(this.title);
        dest.writeString(this.city);
        dest.writeString(this.latitude);
        dest.writeString(this.longitude);
    }

    /**
     * An object built here is a plain, unmanaged copy, not tied to any open Realm.
     */
    protected RealmForecastItem(Parcel in) {
        this.id = in.readLong();
        this.gadgetId = in.readLong();
        this.title = in.readString();
        this.city = in.readString();
        this.latitude = in.readString();
        this.longitude = in.readString();
    }

    public static final Creator<RealmForecastItem> CREATOR = new Creator<RealmForecastItem>() {
        @Override
        public RealmForecastItem createFromParcel(Parcel source) {
            return new RealmForecastItem(source);
        }

        @Override
        public RealmForecastItem[] newArray(int size) {
            return new RealmForecastItem[size];
        }
    };
}
