/*
 * Gson model of a photoset answer. "stat" maps to status, and photoset carries the owner's name
 * and the photo list.
 */
package com.lannoren.appmakerstorenative.gadgets.flickr;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of Flickr's flickr.photosets.getPhotos (JSON).
 */
public class FlickrResponsePhotoset {
    @SerializedName("stat")
    private String status;
    private Photoset photoset;

    public String getStatus() {
        return status;
    }

    public Photoset getPhotoset() {
        return photoset;
    }

    public static class Photoset {
        @SerializedName("ownername")
        private String nickname;
        /**
         * Null when the answer has no photo array, for example an answer without a photoset.
         */
        @SerializedName("photo")
        private List<FlickerPhoto> flickerPhotoArrayList;

        public String getNickname() {
            return nickname;
        }

        public List<FlickerPhoto> getFlickerPhotoArrayList() {
            return flickerPhotoArrayList;
        }
    }

    /**
     * Every field is a String. Gson also reads JSON numbers into String fields, so numeric ids and
     * farm values parse as well.
     */
    public static class FlickerPhoto {
        private String id;
        private String secret;
        private String server;
        private String farm;
        private String title;

        public String getId() {
            return id;
        }

        public String getSecret() {
            return secret;
        }

        public String getServer() {
            return server;
        }

        public String getFarm() {
            return farm;
        }

        public String getTitle() {
            return title;
        }
    }
}
