package com.lannoren.appmakerstorenative.gadgets.you_tube;

/**
 * Thumbnail addresses of YouTube videos, built from the video key.
 */
public class YouTubeUtils {

    /**
     * movieKey goes in unescaped, so it must be a plain video id.
     */
    public static String makeHqThumbnailUrl(String movieKey) {
        return "https://img.youtube.com/vi/" + movieKey + "/hqdefault.jpg";
    }
}
