/*
 * Profile fields of an end user that Gson writes into the end_user object of sign-up and profile
 * update bodies. Boxed types such as Long and Boolean let a field stay null and be left out, where
 * a primitive would always send zero or false.
 */
package com.lannoren.appmakerstorenative.data.entity.login;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * Profile fields sent on sign-up and profile update. Fields left null are not sent.
 */
public class LoginUser {

    public String password;

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    public String email;

    public String login;

    public String address;

    public String zip;

    public String city;

    @SerializedName("country_id")
    public Long countryId;

    public String phone;

    /**
     * yyyy-MM-dd.
     */
    public String birthdate;

    /**
     * Null means no choice was made; a primitive boolean could not express that.
     */
    public Boolean female;

    /**
     * Base64 JPEG of the avatar.
     */
    @SerializedName("profile_image")
    public String profileImage;

    @SerializedName("contact_email")
    public String contactEmail;

    /**
     * Custom field id to entered text.
     */
    @SerializedName("custom_fields")
    public Map<Long, String> customFields;

    @SerializedName("privacy_policy_accepted")
    public Boolean privacyPolicyAccepted;

    /**
     * Linked social accounts, sent under "authentications" as objects with provider, uid and
     * token.
     */
    @SerializedName("authentications")
    public List<SocialModel> socialModelsList;

    public void setBirthdate(String birthdate) {
        this.birthdate = birthdate;
    }

    /**
     * Returns the boxed value as is, so callers must check for null before unboxing it.
     */
    public Boolean isFemale() {
        return female;
    }

    public void setFemale(Boolean female) {
        this.female = female;
    }
}
