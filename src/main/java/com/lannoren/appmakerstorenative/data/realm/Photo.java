/*
 * Holds one image's URLs as a Realm object that can also travel in a Parcel. writeToParcel and the
 * Parcel constructor both use the order original, large, small, tablet.
 */
package com.lannoren.appmakerstorenative.data.realm;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;

/**
 * Image URLs of one picture in the sizes the server renders: {"original", "large", "small",
 * "tablet"}. Any of them may be null.
 */
public class Photo extends RealmObject implements Parcelable {
    private String original;
    private String large;
    private String small;
    private String tablet;

    public String getOriginal() {
        return original;
    }

    public String getLarge() {
        return large;
    }

    public String getSmall() {
        return small;
    }

    public String getTablet() {
        return tablet;
    }

    public Photo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so a missing size comes back as null. The four writes must
        // match the read order in the Parcel constructor, or the sizes end up swapped.
        dest.writeString(this.original);
        dest.writeString(this.large);
        dest.writeString(this.small);
        dest.writeString(this.tablet);
    }

    protected Photo(Parcel in) {
        this.original = in.readString();
        this.large = in.readString();
        this.small = in.readString();
        this.tablet = in.readString();
    }

    /**
     * Rebuilds a Photo from a Parcel. The result is unmanaged, so changes to it are not written to
     * any Realm.
     */
    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel source) {
            return new Photo(source);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
}
