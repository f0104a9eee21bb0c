package com.lannoren.appmakerstorenative.gadgets.you_tube;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The ids YouTube gave a channel name, kept so later loads go straight to its uploads.
 */
public class YouTubeChannel extends RealmObject {
    /**
     * There is one row per channel name. Inserting a second row with the same name throws.
     */
    @PrimaryKey
    private String channelName;
    private String channelId;
    private String uploadsPlaylistId;

    /**
     * These members are package-private, so only code in this package reaches them.
     */
    String getChannelId() {
        return channelId;
    }

    String getUploadsPlaylistId() {
        return uploadsPlaylistId;
    }

    void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    void setUploadsPlaylistId(String uploadsPlaylistId) {
        this.uploadsPlaylistId = uploadsPlaylistId;
    }
}
