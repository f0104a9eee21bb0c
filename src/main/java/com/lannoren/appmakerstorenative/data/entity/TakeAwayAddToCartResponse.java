package com.lannoren.appmakerstorenative.data.entity;

import com.google.gson.annotations.SerializedName;

/**
 * How many units the server really added or removed; zero means the change was refused.
 */
public class TakeAwayAddToCartResponse {

    /**
     * Counts default to 0 when a key is absent, which reads as refused.
     */
    @SerializedName("items_added")
    public int itemsAdded;

    @SerializedName("items_removed")
    public int itemsRemoved;
}
