/*
 * Models a take-away order mapped from JSON by Gson: its lines as OrderItem objects, tax and
 * delivery settings, status, creation time, and the chosen custom fields and options. Orders sort
 * newest first by parsing the RFC 3339 createdAt text. toString joins the products of all lines
 * into one comma-separated text. The whole order, with its nested lists, travels through a Parcel,
 * where the write and read sequences must stay in step.
 */
package com.lannoren.appmakerstorenative.data.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.lannoren.appmakerstorenative.data.realm.EndUserCustomField;
import com.google.api.client.util.DateTime;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TakeAwayOrder implements Parcelable, Comparable<TakeAwayOrder> {
    /**
     * Known values for the deliveryType field.
     */
    public static final String DELIVERY_TYPE_PICK_UP = "pick_up";
    public static final String DELIVERY_TYPE_DELIVERY = "delivery";

    public List<Long> widgets;

    private long uniqueId;

    public long id;

    @SerializedName("tax_percent")
    public float taxPercent;

    @SerializedName("delivery_price")
    public float deliveryPrice;

    public String status;

    @SerializedName("created_at")
    public String createdAt;

    @SerializedName("total_price")
    public double totalPrice;

    @SerializedName("tax_is_included")
    public boolean taxIsIncluded;

    @SerializedName("tax_title")
    public String taxTitle;

    @SerializedName("delivery_type")
    public String deliveryType;

    @SerializedName("payment_solution")
    public String paymentSolution;

    @SerializedName("text")
    public String text;

    @SerializedName("items")
    public List<OrderItem> items;

    @SerializedName("custom_fields")
    public List<EndUserCustomField> customFields;

    @SerializedName("custom_options")
    public List<TACustomOption> customOptions;

    @Override
    public String toString() {
        // Only a null list yields this text; an empty list gives an empty string.
        String result = "No items in cart";

        if (items != null) {
            StringBuilder sb = new StringBuilder();
            int size = items.size();
            for (OrderItem item : items) {
                sb.append(item.toString());
                // Counts down the items left, so the separator goes after every item but the last:
                // with three items, size drops to 2 and to 1 with a comma each time, then to 0
                // without one.
                if (--size != 0) {
                    sb.append(", ");
                }
            }
            result = sb.toString();
        }

        return result;
    }

    // newest orders first
    @Override
    public int compareTo(TakeAwayOrder another) {
        // Both orders need createdAt in RFC 3339 form; getValue gives milliseconds since the
        // epoch.
        Long currentDate = DateTime.parseRfc3339(createdAt).getValue();
        Long anotherDate = DateTime.parseRfc3339(another.createdAt).getValue();

        // The argument is compared against this order, which reverses the natural order: with this
        // order at 1000 ms and the other at 2000 ms the result is positive, so the older order
        // sorts later.
        return anotherDate.compareTo(currentDate);
    }

    public TakeAwayOrder() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.widgets);
        dest.writeLong(this.uniqueId);
        dest.writeLong(this.id);
        dest.writeFloat(this.taxPercent);
        dest.writeFloat(this.deliveryPrice);
        dest.writeString(this.status);
        dest.writeString(this.createdAt);
        dest.writeDouble(this.totalPrice);
        dest.writeByte(this.taxIsIncluded ? (byte) 1 : (byte) 0);
        dest.writeString(this.taxTitle);
        dest.writeString(this.deliveryType);
        dest.writeString(this.paymentSolution);
        dest.writeString(this.text);
        dest.writeTypedList(this.items);
        dest.writeTypedList(this.customFields);
        dest.writeTypedList(this.customOptions);
    }

    protected TakeAwayOrder(Parcel in) {
        // readList fills an existing list rather than making one, so the list is created first.
        this.widgets = new ArrayList<Long>();
        in.readList(this.widgets, Long.class.getClassLoader());
        this.uniqueId = in.readLong();
        this.id = in.readLong();
        this.taxPercent = in.readFloat();
        this.deliveryPrice = in.readFloat();
        this.status = in.readString();
        this.createdAt = in.readString();
        this.totalPrice = in.readDouble();
        this.taxIsIncluded = in.readByte() != 0;
        this.taxTitle = in.readString();
        this.deliveryType = in.readString();
        this.paymentSolution = in.readString();
        this.text = in.readString();
        // A list written as null by writeTypedList comes back null here, not empty.
        this.items = in.createTypedArrayList(OrderItem.CREATOR);
        this.customFields = in.createTypedArrayList(EndUserCustomField.CREATOR);
        this.customOptions = in.createTypedArrayList(TACustomOption.CREATOR);
    }

    public static final Parcelable.Creator<TakeAwayOrder> CREATOR = new Parcelable.Creator<TakeAwayOrder>() {
        public TakeAwayOrder createFromParcel(Parcel source) {
            return new TakeAwayOrder(source);
        }

        public TakeAwayOrder[] newArray(int size) {
            return new TakeAwayOrder[size];
        }
    };
}
