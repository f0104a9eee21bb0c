/*
 * Carries one social account in two ways: as JSON inside sign-in and profile bodies, and between
 * Android components as a Parcelable. The parcel holds provider, user id and token as three
 * strings, written and read in the same order.
 */
package com.lannoren.appmakerstorenative.data.entity.login;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A social account (provider, its user id and access token) used to sign in or linked to a user.
 */
public class SocialModel implements Parcelable {

    public String provider;

    @SerializedName("uid")
    public String userId;

    public String token;

    public SocialModel(String provider, String userId, String token) {
        this.provider = provider;
        this.userId = userId;
        this.token = token;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the reads in the Parcel constructor (provider, userId, token),
        // or the values come back swapped.
        dest.writeString(this.provider);
        dest.writeString(this.userId);
        dest.writeString(this.token);
    }

    protected SocialModel(Parcel in) {
        this.provider = in.readString();
        this.userId = in.readString();
        this.token = in.readString();
    }

    /**
     * Required by Parcelable; rebuilds a SocialModel through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<SocialModel> CREATOR = new Parcelable.Creator<SocialModel>() {
        @Override
        public SocialModel createFromParcel(Parcel source) {
            return new SocialModel(source);
        }

        @Override
        public SocialModel[] newArray(int size) {
            return new SocialModel[size];
        }
    };
}
