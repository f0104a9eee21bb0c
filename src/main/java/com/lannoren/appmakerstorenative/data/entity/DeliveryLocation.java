package com.lannoren.appmakerstorenative.data.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.lannoren.appmakerstorenative.data.realm.DeliveryCustomField;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * A delivery address of the end user. An id of 0 means it is not stored on the server yet. The
 * JSON form is written and read by DeliveryLocationSerializerDeserializer.
 */
public class DeliveryLocation implements Parcelable, Comparable<DeliveryLocation> {

    /**
     * 0 until the server stores the location; Long.compare puts 0 before any positive id.
     */
    public long id;

    public String title;

    public String address;

    public String city;

    public String region;

    public String country;

    public String zipcode;

    public String phone;

    @SerializedName("company_number")
    public String companyNumber;

    /**
     * Values of the gadget's delivery custom fields, matched by id.
     */
    @SerializedName("custom_fields")
    public List<DeliveryCustomField> customFields;

    /**
     * Used by Gson and by callers building a new location, whose id stays 0.
     */
    public DeliveryLocation() {
    }

    /**
     * Ordered by id, so locations keep the order in which the server created them.
     */
    @Override
    public int compareTo(DeliveryLocation another) {
        // Long.compare avoids the int overflow that subtracting two large ids and casting could
        // give.
        return Long.compare(id, another.id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor.
        dest.writeLong(this.id);
        dest.writeString(this.title);
        dest.writeString(this.address);
        dest.writeString(this.city);
        dest.writeString(this.region);
        dest.writeString(this.country);
        dest.writeString(this.zipcode);
        dest.writeString(this.phone);
        dest.writeString(this.companyNumber);
        // Custom fields travel as JSON text, so their class needs no Parcelable support.
        dest.writeString(this.customFields == null ? null : new Gson().toJson(this.customFields));
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; one slip shifts every later
     * field.
     */
    protected DeliveryLocation(Parcel in) {
        this.id = in.readLong();
        this.title = in.readString();
        this.address = in.readString();
        this.city = in.readString();
        this.region = in.readString();
        this.country = in.readString();
        this.zipcode = in.readString();
        this.phone = in.readString();
        this.companyNumber = in.readString();
        // A null string means the list was null when written, so the field stays null, not empty.
        String customFieldsJson = in.readString();
        if (customFieldsJson != null) {
            // The TypeToken keeps the element type; a raw List class would give back maps instead
            // of DeliveryCustomField.
            this.customFields = new Gson().fromJson(customFieldsJson,
                    new TypeToken<ArrayList<DeliveryCustomField>>() {
                    }.getType());
        }
    }

    public static final Parcelable.Creator<DeliveryLocation> CREATOR = new Parcelable.Creator<DeliveryLocation>() {
        @Override
        public DeliveryLocation createFromParcel(Parcel source) {
            return new DeliveryLocation(source);
        }

        @Override
        public DeliveryLocation[] newArray(int size) {
            return new DeliveryLocation[size];
        }
    };

    /**
     * A named list type carries its element type through erasure, so Gson can parse it.
     */
    public static class DeliveryLocationList extends ArrayList<DeliveryLocation> {
    }
}
