/*
 * Stores one RSS entry in Realm and passes it between Android components as a Parcelable. The
 * constructor fills the parsed text fields and derives the primary key through idOf. gadgetId and
 * parentId are not constructor arguments and are set afterwards through their setters, and
 * favorite is the one flag changed later. writeToParcel and the Parcel constructor have to keep
 * the same field order.
 */
package com.lannoren.appmakerstorenative.data.realm;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * An entry of an RSS feed (news, podcasts, telegram), stored per gadget and parent item. The id is
 * derived from the entry's guid (or link), so a re-read feed keeps the same ids and favourites.
 */
public class RssItem extends RealmObject implements Parcelable {
    /**
     * Not read from the feed but computed in the constructor, so the same key always gives the
     * same row.
     */
    @PrimaryKey
    private long id;
    private long gadgetId;
    private long parentId;
    private String guid;
    private String title;
    private String description;
    private String content;
    private String link;
    /**
     * Enclosure (media file) URL, with its MIME type in type.
     */
    private String url;
    private String type;
    private String urlImage;
    private long pubDateMillis;
    private boolean favorite;

    /**
     * Used by Realm when it reads rows; it leaves id at 0.
     */
    public RssItem() {
    }

    public RssItem(String guid, String title, String description, String content, String link,
                   String url, String type, String urlImage, long pubDateMillis) {
        this.guid = guid;
        this.title = title;
        this.description = description;
        this.content = content;
        this.link = link;
        this.url = url;
        this.type = type;
        this.urlImage = urlImage;
        this.pubDateMillis = pubDateMillis;
        // Key fallback is guid, else link, else title; when all three are null, idOf returns its
        // seed, so all such entries share one id.
        this.id = idOf(guid != null ? guid : link != null ? link : title);
    }

    /**
     * A 64-bit string hash, so that different entries practically never share an id.
     */
    private static long idOf(String key) {
        // Same scheme as String.hashCode but with a large odd seed and 64-bit arithmetic, where
        // overflow simply wraps. Example: the key "a" gives 1125899906842597 * 31 + 97 =
        // 34902897112120604.
        long hash = 1125899906842597L;
        if (key != null) {
            for (int i = 0; i < key.length(); i++) {
                hash = 31 * hash + key.charAt(i);
            }
        }
        return hash;
    }

    public long getId() {
        return id;
    }

    public long getGadgetId() {
        return gadgetId;
    }

    public void setGadgetId(long gadgetId) {
        this.gadgetId = gadgetId;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public String getGuid() {
        return guid;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getContent() {
        return content;
    }

    public String getLink() {
        return link;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public String getUrlImage() {
        return urlImage;
    }

    public long getPubDateMillis() {
        return pubDateMillis;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order the Parcel constructor reads; a new field has to go in at the same
        // place in both.
        dest.writeLong(this.id);
        dest.writeLong(this.gadgetId);
        dest.writeLong(this.parentId);
        dest.writeString(this.guid);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.content);
        dest.writeString(this.link);
        dest.writeString(this.url);
        dest.writeString(this.type);
        dest.writeString(this.urlImage);
        dest.writeLong(this.pubDateMillis);
        // The flag travels as one byte, 1 for true and 0 for false, and the reader treats any
        // non-zero byte as true.
        dest.writeByte(this.favorite ? (byte) 1 : (byte) 0);
    }

    /**
     * Builds an unmanaged copy; the id is read back as written, not recomputed from guid.
     */
    protected RssItem(Parcel in) {
        this.id = in.readLong();
        this.gadgetId = in.readLong();
        this.parentId = in.readLong();
        this.guid = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.content = in.readString();
        this.link = in.readString();
        this.url = in.readString();
        this.type = in.readString();
        this.urlImage = in.readString();
        this.pubDateMillis = in.readLong();
        this.favorite = in.readByte() != 0;
    }

    /**
     * Required by Parcelable, and Android finds it by the field name CREATOR.
     */
    public static final Creator<RssItem> CREATOR = new Creator<RssItem>() {
        @Override
        public RssItem createFromParcel(Parcel source) {
            return new RssItem(source);
        }

        @Override
        public RssItem[] newArray(int size) {
            return new RssItem[size];
        }
    };
}
