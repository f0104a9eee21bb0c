package com.lannoren.appmakerstorenative.data.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Per-app keys from credentials.json. The last loaded copy is kept for the whole process.
 */
public class AppCredentials {

    /**
     * Static, so it lasts as long as the process, not any screen; set only through update.
     */
    private static AppCredentials sInstance;

    @SerializedName("facebook_app_id")
    public String facebookAppId;

    @SerializedName("domain_fb_app_id")
    public String domainFbAppId;

    @SerializedName("stripe_public_key")
    public String stripePublicKey;

    /**
     * Null until credentials have been loaded once.
     */
    public static synchronized AppCredentials getInstance() {
        return sInstance;
    }

    /**
     * Replaces the whole instance; passing null makes getInstance return null again.
     */
    public static synchronized void update(AppCredentials appCredentials) {
        sInstance = appCredentials;
    }
}
