/*
 * Realm model for one point of interest, filled by Gson from server JSON; the @SerializedName keys
 * map snake_case names onto these fields. Each contact action is a value plus an is_active flag,
 * and each has its own getter. The two images, logo and qrImage, are separate Photo objects, and
 * deleteCascade removes them.
 */
package com.lannoren.appmakerstorenative.data.gadget_item;

import com.lannoren.appmakerstorenative.data.realm.Photo;
import com.lannoren.appmakerstorenative.managers.RealmUtils;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A point of interest: place on the map, logo, description, and contact actions, each shown only
 * when its flag is on.
 */
public class RealmPoiItem extends RealmObject implements RealmItem, RealmListItem {
    @PrimaryKey
    private long id;
    private long gadgetId;
    private String name;
    private String description;
    /**
     * Latitude and longitude are plain doubles, so JSON without them leaves both at 0.0 rather
     * than null.
     */
    private double latitude;
    private double longitude;
    private Photo logo;
    /**
     * qr_image and the other snake_case keys are the JSON names, so renaming a Java field does not
     * change parsing.
     */
    @SerializedName("qr_image")
    private Photo qrImage;
    private String email;
    @SerializedName("call_phone")
    private String callPhone;
    @SerializedName("sms_phone")
    private String smsPhone;
    @SerializedName("facebook_url")
    private String facebookUrl;
    @SerializedName("youtube_url")
    private String youtubeUrl;
    /**
     * Each flag stays false when its key is missing, so an action whose flag is absent reads as
     * off.
     */
    @SerializedName("call_is_active")
    private boolean callIsActive;
    @SerializedName("contact_is_active")
    private boolean contactIsActive;
    @SerializedName("facebook_is_active")
    private boolean facebookIsActive;
    @SerializedName("qr_is_active")
    private boolean qrIsActive;
    @SerializedName("sms_is_active")
    private boolean smsIsActive;
    @SerializedName("youtube_is_active")
    private boolean youtubeIsActive;

    @Override
    public long getId() {
        return id;
    }

    /**
     * Returns the id stored by setGadgetId, or 0 until it has been set.
     */
    public long getGadgetId() {
        return gadgetId;
    }

    @Override
    public void setGadgetId(long gadgetId) {
        this.gadgetId = gadgetId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Photo getLogo() {
        return logo;
    }

    public Photo getQrImage() {
        return qrImage;
    }

    public String getEmail() {
        return email;
    }

    public String getCallPhone() {
        return callPhone;
    }

    public String getSmsPhone() {
        return smsPhone;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public String getYoutubeUrl() {
        return youtubeUrl;
    }

    public boolean isCallIsActive() {
        return callIsActive;
    }

    public boolean isContactIsActive() {
        return contactIsActive;
    }

    public boolean isFacebookIsActive() {
        return facebookIsActive;
    }

    public boolean isQrIsActive() {
        return qrIsActive;
    }

    public boolean isSmsIsActive() {
        return smsIsActive;
    }

    public boolean isYoutubeIsActive() {
        return youtubeIsActive;
    }

    @Override
    public String getListTitle() {
        return name;
    }

    /**
     * Both images belong to this POI alone, so both are removed before the row goes; a POI with
     * only one of them takes the same path.
     */
    @Override
    public void deleteCascade() {
        RealmUtils.deleteNotNull(logo);
        RealmUtils.deleteNotNull(qrImage);
    }
}
