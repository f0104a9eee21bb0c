/*
 * Builds one YouTube Data API client per helper and resolves a channel in two requests. A username
 * gives the channel id, and that id gives the uploads playlist id. Each request carries the API
 * key from resources. A response with no channels becomes an IOException naming what was asked
 * for.
 */
package com.lannoren.appmakerstorenative.gadgets.you_tube;

import android.content.Context;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.lannoren.appmakerstorenative.R;

import java.io.IOException;
import java.util.List;

/**
 * YouTube Data API client with the app's key. Its server is the setting API_URL (a system
 * property), by default the library's own.
 */
public class YouTubeHelper {

    /**
     * Name of the system property, which is read once when a helper is built. Changing the
     * property later does not affect helpers that already exist.
     */
    public static final String API_URL = "ams.youtube_api_url";

    private final YouTube mYouTube;
    private final String mApiKey;

    private YouTubeHelper(String apiKey) {
        mApiKey = apiKey;
        // No request initializer is given, so each request carries only what its call sets, such
        // as the key.
        mYouTube = new YouTube.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), null)
                .setApplicationName("AppMakerStore")
                .setRootUrl(System.getProperty(API_URL, YouTube.DEFAULT_ROOT_URL))
                .build();
    }

    public static YouTubeHelper newHelper(Context context) {
        return new YouTubeHelper(context.getString(R.string.youtube_api_key));
    }

    public YouTube getYouTube() {
        return mYouTube;
    }

    public String getApiKey() {
        return mApiKey;
    }

    public String getChannelIdByName(String channelName) throws IOException {
        // Only the id part is requested for the channel found by username.
        return firstChannel(mYouTube.channels().list("id").setForUsername(channelName).setKey(mApiKey).execute(),
                channelName).getId();
    }

    public String getUploadsPlaylistId(String channelId) throws IOException {
        // Only contentDetails is requested, because it holds the related playlists, including
        // uploads.
        return firstChannel(mYouTube.channels().list("contentDetails").setId(channelId).setKey(mApiKey).execute(),
                channelId).getContentDetails().getRelatedPlaylists().getUploads();
    }

    private static Channel firstChannel(ChannelListResponse response, String name) throws IOException {
        List<Channel> channels = response.getItems();
        if (channels == null || channels.isEmpty()) {
            throw new IOException("No YouTube channel " + name);
        }
        return channels.get(0);
    }
}
