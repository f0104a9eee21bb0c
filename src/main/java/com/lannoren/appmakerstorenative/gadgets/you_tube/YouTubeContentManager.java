/*
 * Caches in Realm what YouTube lookups returned for a channel name: its channel id, its uploads
 * playlist id and its uploaded videos. Reads go through find, which gives null for a name that was
 * never saved. Writes run in a transaction and go through obtain, which creates the YouTubeChannel
 * row on first use. Because of that, the two ids can be saved separately and in either order.
 */
package com.lannoren.appmakerstorenative.gadgets.you_tube;

import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.lannoren.appmakerstorenative.data.realm.YouTubeChannelVideo;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

/**
 * Realm cache of a channel's ids and uploaded videos, by channel name.
 */
public class YouTubeContentManager {

    /**
     * All reads and writes use this one Realm instance, so the manager must be used on the thread
     * that opened it.
     */
    private final Realm mRealm;

    public YouTubeContentManager(Realm realm) {
        mRealm = realm;
    }

    public String getUploadsPlaylistIdByChannelName(String channelName) {
        YouTubeChannel channel = find(channelName);
        return channel == null ? null : channel.getUploadsPlaylistId();
    }

    public String getChannelIdByChannelName(String channelName) {
        YouTubeChannel channel = find(channelName);
        return channel == null ? null : channel.getChannelId();
    }

    public void saveChannelIdForChannelName(String channelName, String channelId) {
        // obtain runs inside the transaction because copyToRealm needs one. Saving the channel id
        // leaves any stored uploads playlist id unchanged.
        mRealm.executeTransaction(realm -> obtain(channelName).setChannelId(channelId));
    }

    public void saveUploadsPlaylistIdForChannelName(String channelName, String uploadsPlaylistId) {
        mRealm.executeTransaction(realm -> obtain(channelName).setUploadsPlaylistId(uploadsPlaylistId));
    }

    /**
     * The first page (no previous page) replaces the channel's videos; later pages add to them.
     */
    public void savePlaylistVideosForChannelName(String channelName, PlaylistItemListResponse response) {
        List<YouTubeChannelVideo> videos = new ArrayList<>();
        for (PlaylistItem item : response.getItems()) {
            videos.add(new YouTubeChannelVideo(channelName, item.getContentDetails().getVideoId(),
                    item.getSnippet().getTitle(), item.getSnippet().getPublishedAt().getValue()));
        }
        mRealm.executeTransaction(realm -> {
            // The deletion and the insert share one transaction, so other readers never see the
            // channel without videos between the two steps.
            if (response.getPrevPageToken() == null) {
                realm.where(YouTubeChannelVideo.class).equalTo("channelName", channelName).findAll().deleteAllFromRealm();
            }
            realm.insert(videos);
        });
    }

    private YouTubeChannel find(String channelName) {
        return mRealm.where(YouTubeChannel.class).equalTo("channelName", channelName).findFirst();
    }

    private YouTubeChannel obtain(String channelName) {
        YouTubeChannel channel = find(channelName);
        if (channel == null) {
            channel = new YouTubeChannel();
            channel.setChannelName(channelName);
            // copyToRealm returns the managed copy. It replaces the local object so that later
            // setters write to Realm.
            channel = mRealm.copyToRealm(channel);
        }
        return channel;
    }
}
