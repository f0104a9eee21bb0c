/*
 * Holds name, email and gender from the Graph API reply, with its snake_case keys mapped through
 * @SerializedName.
 */
package com.lannoren.appmakerstorenative.data.entity.fb;

import com.google.gson.annotations.SerializedName;

/**
 * The Graph API "me" object.
 */
public class FacebookUser {

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    public String email;

    public String gender;
}
