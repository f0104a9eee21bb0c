package com.lannoren.appmakerstorenative.data.entity.login;

import com.google.gson.annotations.SerializedName;

/**
 * The device a user signs in or up from: its push registration id and its Android id.
 */
public class AndroidDevice {

    @SerializedName("registration_id")
    public String registrationId;

    @SerializedName("device_id")
    public String deviceId;

    /**
     * Attached to both sign-in and sign-up bodies, tying the push id to the account.
     */
    public AndroidDevice(String registrationId, String deviceId) {
        this.registrationId = registrationId;
        this.deviceId = deviceId;
    }
}
