/*
 * Stores a price entry as a tree: each TakeAwayPrice may hold children of the same type, nested to
 * any depth. deleteCascade and both Parcel methods walk that tree recursively, so the parcel form
 * carries the whole subtree.
 */
package com.lannoren.appmakerstorenative.data.realm;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * A priced variant of a take-away product: a size (priced_sizes) or a subproduct group whose
 * children are the choices; a limited group allows one choice only.
 */
public class TakeAwayPrice extends RealmObject implements Parcelable {
    private long id;
    @SerializedName("item_id")
    private long itemId;
    private String name;
    private float price;
    private int quantity;
    @SerializedName("is_limited")
    private boolean isLimited;
    private RealmList<TakeAwayPrice> children;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public float getPrice() {
        return price;
    }

    public boolean isLimited() {
        return isLimited;
    }

    public RealmList<TakeAwayPrice> getChildren() {
        return children;
    }

    /**
     * Depth-first: each child clears its own children before deleteAllFromRealm removes the child
     * rows, so no grandchild is left behind. The row itself stays for the caller to delete.
     */
    public void deleteCascade() {
        if (children != null) {
            for (TakeAwayPrice child : children) {
                child.deleteCascade();
            }
            children.deleteAllFromRealm();
        }
    }

    /**
     * Realm needs this no-argument constructor.
     */
    public TakeAwayPrice() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here has to match the Parcel constructor exactly.
        dest.writeLong(this.id);
        dest.writeLong(this.itemId);
        dest.writeString(this.name);
        dest.writeFloat(this.price);
        dest.writeInt(this.quantity);
        dest.writeByte(this.isLimited ? (byte) 1 : (byte) 0);
        // writeTypedList writes each child with this same method, so the whole subtree goes into
        // the parcel.
        dest.writeTypedList(this.children);
    }

    protected TakeAwayPrice(Parcel in) {
        this.id = in.readLong();
        this.itemId = in.readLong();
        this.name = in.readString();
        this.price = in.readFloat();
        this.quantity = in.readInt();
        this.isLimited = in.readByte() != 0;
        // A fresh unmanaged list, filled by readTypedList through CREATOR, which recurses into
        // each child's own children.
        this.children = new RealmList<>();
        in.readTypedList(this.children, CREATOR);
    }

    public static final Creator<TakeAwayPrice> CREATOR = new Creator<TakeAwayPrice>() {
        @Override
        public TakeAwayPrice createFromParcel(Parcel source) {
            return new TakeAwayPrice(source);
        }

        @Override
        public TakeAwayPrice[] newArray(int size) {
            return new TakeAwayPrice[size];
        }
    };
}
