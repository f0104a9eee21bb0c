/*
 * Wraps a LoginUser under "end_user" together with the device it is sent from.
 */
package com.lannoren.appmakerstorenative.data.entity.login;

import com.google.gson.annotations.SerializedName;

/**
 * Body of signup.json and me/update.json.
 */
public class SignUpModel {

    @SerializedName("end_user")
    public LoginUser endUser;

    @SerializedName("android_device")
    public AndroidDevice androidDevice;
}
