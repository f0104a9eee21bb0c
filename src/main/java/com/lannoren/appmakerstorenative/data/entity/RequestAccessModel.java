package com.lannoren.appmakerstorenative.data.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Body of request_access.json: the email asking for access and the captcha answer with its key.
 */
public class RequestAccessModel {

    public String email;

    /**
     * The user's answer; captchaKey tells the server which captcha it answers.
     */
    public String captcha;

    @SerializedName("captcha_key")
    public String captchaKey;

    public RequestAccessModel(String email, String captcha, String captchaKey) {
        this.email = email;
        this.captcha = captcha;
        this.captchaKey = captchaKey;
    }
}
