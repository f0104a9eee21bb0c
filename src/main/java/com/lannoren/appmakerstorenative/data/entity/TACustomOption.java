/*
 * Holds one option chosen from a named dropdown together with its price, as mapped from JSON by
 * Gson, and carries it through a Parcel as two strings and then a double. The Parcel constructor
 * reads the three fields in the order writeToParcel writes them, so a change to one side must be
 * matched on the other.
 */
package com.lannoren.appmakerstorenative.data.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class TACustomOption implements Parcelable {
    @SerializedName("dropdown_name")
    public String dropDownName;

    @SerializedName("option_name")
    public String optionName;

    @SerializedName("price")
    public double price;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.dropDownName);
        dest.writeString(this.optionName);
        dest.writeDouble(this.price);
    }

    public TACustomOption() {
    }

    protected TACustomOption(Parcel in) {
        this.dropDownName = in.readString();
        this.optionName = in.readString();
        this.price = in.readDouble();
    }

    public static final Parcelable.Creator<TACustomOption> CREATOR = new Parcelable.Creator<TACustomOption>() {
        @Override
        public TACustomOption createFromParcel(Parcel source) {
            return new TACustomOption(source);
        }

        @Override
        public TACustomOption[] newArray(int size) {
            return new TACustomOption[size];
        }
    };
}
