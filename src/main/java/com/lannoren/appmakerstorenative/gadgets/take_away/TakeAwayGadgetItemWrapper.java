/*
 * Gson fills this from a JSON page with the keys items and total_pages_count. A missing key leaves
 * items null and the count 0.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of a shop's categories or products.
 */
public class TakeAwayGadgetItemWrapper {

    @SerializedName("items")
    private List<RealmTakeAwayItem> items;

    @SerializedName("total_pages_count")
    private int totalPagesCount;

    public List<RealmTakeAwayItem> getItems() {
        return items;
    }

    public int getTotalPagesCount() {
        return totalPagesCount;
    }
}
