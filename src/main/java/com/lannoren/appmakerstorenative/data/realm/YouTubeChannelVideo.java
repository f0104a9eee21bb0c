package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * A video of a YouTube channel's uploads, cached per channel name.
 */
public class YouTubeChannelVideo extends RealmObject {
    /**
     * There is no primary key. Storing a channel's videos again adds duplicate rows unless that
     * channel's old rows are deleted first.
     */
    private String channelName;
    private String videoKey;
    private String videoTitle;
    /**
     * Upload time in milliseconds; the list shows the newest first.
     */
    private long uploaded;

    public YouTubeChannelVideo() {
    }

    public YouTubeChannelVideo(String channelName, String videoKey, String videoTitle, long uploaded) {
        this.channelName = channelName;
        this.videoKey = videoKey;
        this.videoTitle = videoTitle;
        this.uploaded = uploaded;
    }

    public String getVideoKey() {
        return videoKey;
    }

    public String getVideoTitle() {
        return videoTitle;
    }
}
