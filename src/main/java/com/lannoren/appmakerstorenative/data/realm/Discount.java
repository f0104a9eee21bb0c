/*
 * Holds one checkout discount as a Realm row that can also be passed between Android components in
 * a Parcel. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.lannoren.appmakerstorenative.data.realm;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;

/**
 * An additional discount a take-away gadget offers at checkout, in percent of the order.
 */
public class Discount extends RealmObject implements Parcelable {
    private long id;
    private String name;
    private float percent;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public float getPercent() {
        return percent;
    }

    /**
     * The chooser button shows the chosen discount through this.
     */
    @Override
    public String toString() {
        return name;
    }

    public Discount() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes id, name and percent in that order, and the Parcel constructor reads them back in
        // the same order. Adding a field means changing both places in step.
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeFloat(this.percent);
    }

    protected Discount(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.percent = in.readFloat();
    }

    /**
     * Android reads this static field to rebuild a Discount from a Parcel. The rebuilt object is
     * unmanaged and not attached to any Realm.
     */
    public static final Creator<Discount> CREATOR = new Creator<Discount>() {
        @Override
        public Discount createFromParcel(Parcel source) {
            return new Discount(source);
        }

        @Override
        public Discount[] newArray(int size) {
            return new Discount[size];
        }
    };
}
