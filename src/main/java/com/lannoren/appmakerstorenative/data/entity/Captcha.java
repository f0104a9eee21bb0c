/*
 * Gson model holding the captcha_key and captcha_url fields of a captcha.
 */
package com.lannoren.appmakerstorenative.data.entity;

import com.google.gson.annotations.SerializedName;

public class Captcha {

    @SerializedName("captcha_key")
    public String captchaKey;

    @SerializedName("captcha_url")
    public String captchaUrl;
}
