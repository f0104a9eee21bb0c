/*
 * A Realm object that can also travel in a Parcel. writeToParcel and CREATOR must use the same
 * field order: parentId, title, urlImage, urlSmallImage, nickname.
 */
package com.lannoren.appmakerstorenative.gadgets.flickr;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;

/**
 * One Flickr photo of a source (parentId is the source's id), cached for offline use and passed to
 * the pager.
 */
public class FlickrItem extends RealmObject implements Parcelable {
    private long parentId;
    private String title;
    private String urlImage;
    private String urlSmallImage;
    private String nickname;

    /**
     * Realm needs this no-argument constructor.
     */
    public FlickrItem() {
    }

    /**
     * Without a separate thumbnail, the full image URL serves as the small image too.
     */
    public FlickrItem(long parentId, String title, String urlImage, String nickname) {
        this(parentId, title, urlImage, urlImage, nickname);
    }

    public FlickrItem(long parentId, String title, String urlImage, String urlSmallImage, String nickname) {
        this.parentId = parentId;
        this.title = title;
        this.urlImage = urlImage;
        this.urlSmallImage = urlSmallImage;
        this.nickname = nickname;
    }

    public String getTitle() {
        return title;
    }

    public String getUrlImage() {
        return urlImage;
    }

    public String getUrlSmallImage() {
        return urlSmallImage;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so this returns 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Reordering these writes requires the same change in createFromParcel, or the fields will
        // be read into the wrong places.
        dest.writeLong(parentId);
        dest.writeString(title);
        dest.writeString(urlImage);
        dest.writeString(urlSmallImage);
        dest.writeString(nickname);
    }

    public static final Creator<FlickrItem> CREATOR = new Creator<FlickrItem>() {
        @Override
        public FlickrItem createFromParcel(Parcel in) {
            // Arguments follow the write order exactly. The result is a new unmanaged object, not
            // attached to any Realm.
            return new FlickrItem(in.readLong(), in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public FlickrItem[] newArray(int size) {
            return new FlickrItem[size];
        }
    };
}
