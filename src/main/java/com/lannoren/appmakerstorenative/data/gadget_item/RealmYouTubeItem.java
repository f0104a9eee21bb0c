/*
 * Realm model for one YouTube entry, listed by title. The two constants are the url_type values;
 * getMovieKey matters for a video entry and getChannel for a channel entry. The entry owns no
 * other Realm objects, so deleteCascade is empty.
 */
package com.lannoren.appmakerstorenative.data.gadget_item;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A YouTube video (movieKey is its video id) or channel (by channel name), told apart by urlType.
 */
public class RealmYouTubeItem extends RealmObject implements RealmItem, RealmListItem {
    /**
     * These are compared with urlType, which comes from the url_type JSON key; any other value
     * matches neither constant.
     */
    public static final String TYPE_CHANNEL = "channel";
    public static final String TYPE_VIDEO = "video";

    @PrimaryKey
    private long id;
    private long gadgetId;
    @SerializedName("url_type")
    private String urlType;
    private String title;
    private String channel;
    @SerializedName("movie_key")
    private String movieKey;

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

    public String getChannel() {
        return channel;
    }

    public String getMovieKey() {
        return movieKey;
    }

    @Override
    public String getListTitle() {
        return title;
    }

    @Override
    public void deleteCascade() {
    }
}
