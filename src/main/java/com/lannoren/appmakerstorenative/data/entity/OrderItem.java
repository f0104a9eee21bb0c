/*
 * Holds one line of a take-away order as parsed from JSON by Gson: the product, its chosen price
 * and size, nested sub-items and pricing fields. It travels between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor must handle the fields in the same order,
 * and CREATOR rebuilds both the item and its nested subProducts. Identity rests on itemId alone,
 * through equals and hashCode.
 */
package com.lannoren.appmakerstorenative.data.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;
import com.lannoren.appmakerstorenative.data.realm.TakeAwayPrice;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Locale;

public class OrderItem implements Parcelable {

    public RealmTakeAwayItem product;

    @SerializedName("subproduct")
    public TakeAwayPrice subProduct;

    public double price;

    @SerializedName("item_id")
    public long itemId;

    public int quantity;

    public float discount;

    @SerializedName("initial_price")
    public double initialPrice;

    @SerializedName("subproducts")
    public List<OrderItem> subProducts;

    public TakeAwayPrice size;

    @SerializedName("item_type")
    public String itemType;

    public boolean available;

    @Override
    public int hashCode() {
        // Narrows the long id to int, so equal itemIds always hash alike; ids above the int range
        // wrap.
        return (int) itemId;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof OrderItem) {
            // Two items are equal when their itemId matches, whatever their other fields hold.
            result = itemId == ((OrderItem) o).itemId;
        } else if (hashCode() == o.hashCode()){
            result = true;
        }
        return result;
    }

    public int getQuantity() {
        int result;

        // A positive pack size turns packs into units, so quantity 3 with 6 per pack gives 18; a
        // missing product or a pack size of 0 leaves the raw quantity.
        if (product != null && product.getQuantityInPack() > 0) {
            result = quantity * product.getQuantityInPack();
        } else {
            result = quantity;
        }
        return result;
    }

    public String getFormattedPrice(){
        // Locale.US keeps a dot as the decimal mark, so 4.5 becomes "4.50".
        return String.format(Locale.US, "%.2f", price);
    }

    @Override
    public String toString() {
        return product.toString();
    }

    public OrderItem() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.product, flags);
        dest.writeParcelable(this.subProduct, flags);
        dest.writeDouble(this.price);
        dest.writeLong(this.itemId);
        dest.writeInt(this.quantity);
        dest.writeFloat(this.discount);
        dest.writeDouble(this.initialPrice);
        // Nested sub-items use this same Parcelable format and are read back with this class's
        // CREATOR.
        dest.writeTypedList(this.subProducts);
        dest.writeParcelable(this.size, flags);
        // The available flag is written as a byte after the item type.
        dest.writeString(this.itemType);
        dest.writeByte(this.available ? (byte) 1 : (byte) 0);
    }

    protected OrderItem(Parcel in) {
        this.product = in.readParcelable(RealmTakeAwayItem.class.getClassLoader());
        this.subProduct = in.readParcelable(TakeAwayPrice.class.getClassLoader());
        this.price = in.readDouble();
        this.itemId = in.readLong();
        this.quantity = in.readInt();
        this.discount = in.readFloat();
        this.initialPrice = in.readDouble();
        this.subProducts = in.createTypedArrayList(OrderItem.CREATOR);
        this.size = in.readParcelable(TakeAwayPrice.class.getClassLoader());
        this.itemType = in.readString();
        this.available = in.readByte() != 0;
    }

    public static final Creator<OrderItem> CREATOR = new Creator<OrderItem>() {
        public OrderItem createFromParcel(Parcel source) {
            return new OrderItem(source);
        }

        public OrderItem[] newArray(int size) {
            return new OrderItem[size];
        }
    };
}
