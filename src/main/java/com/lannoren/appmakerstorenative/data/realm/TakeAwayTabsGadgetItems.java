/*
 * Stores the hot, newest and discounted product lists of one take-away gadget as a single Realm
 * row keyed by the gadget id.
 */
package com.lannoren.appmakerstorenative.data.realm;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The product tabs of a take-away gadget (tabs.json), cached under the gadget id together with
 * the gadget's update time they belong to.
 */
public class TakeAwayTabsGadgetItems extends RealmObject {
    /**
     * Set through setId to the gadget id, and as primary key it allows only one row per gadget.
     */
    @PrimaryKey
    private long id;
    /**
     * Holds the gadget update time these tabs were cached with; comparing it with the gadget's
     * current updatedAt shows whether the tabs are out of date.
     */
    private long updatedAt;
    @SerializedName("hot_items")
    private RealmList<RealmTakeAwayItem> hotItems;
    @SerializedName("newest_items")
    private RealmList<RealmTakeAwayItem> newestItems;
    @SerializedName("discounted_items")
    private RealmList<RealmTakeAwayItem> discountedItems;

    public void setId(long id) {
        this.id = id;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public RealmList<RealmTakeAwayItem> getHotItems() {
        return hotItems;
    }

    public RealmList<RealmTakeAwayItem> getNewestItems() {
        return newestItems;
    }

    public RealmList<RealmTakeAwayItem> getDiscountedItems() {
        return discountedItems;
    }
}
