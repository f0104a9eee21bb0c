package com.lannoren.appmakerstorenative.data.entity.login;

import com.google.gson.annotations.SerializedName;

/**
 * Body of signin.json: either a login (email or phone) with a password, or a social account.
 */
public class LoginModel {

    public String login;

    public String password;

    @SerializedName("authentication")
    public SocialModel socialModel;

    @SerializedName("android_device")
    public AndroidDevice androidDevice;

    /**
     * Leaves socialModel null, so only login and password are sent.
     */
    public LoginModel(String login, String password) {
        this.login = login;
        this.password = password;
    }

    /**
     * Leaves login and password null; the social account alone signs in.
     */
    public LoginModel(SocialModel socialModel) {
        this.socialModel = socialModel;
    }

    /**
     * Set after construction, so either form can carry the device.
     */
    public void setAndroidDevice(AndroidDevice androidDevice) {
        this.androidDevice = androidDevice;
    }
}
