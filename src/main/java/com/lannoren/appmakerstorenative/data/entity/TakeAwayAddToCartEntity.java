package com.lannoren.appmakerstorenative.data.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of the add-to-cart calls. The item is created with the entity; the fast calls set it to
 * null and send only the session token.
 */
public class TakeAwayAddToCartEntity {

    @SerializedName("api_session_token")
    public String apiSessionToken;

    /**
     * Non-null by default so callers set fields directly; a null item is left out of the JSON.
     */
    public Item item = new Item();

    public static class Item {

        @SerializedName("product_id")
        public long productId;

        /**
         * Boxed fields are nullable, so an unset size or price is left out.
         */
        @SerializedName("priced_size_id")
        public Long pricedSizeId;

        /**
         * Any whole-number list: callers fill it with Long or Int ids.
         */
        @SerializedName("sub_product_ids")
        public List<? extends Number> subProductIds;

        @SerializedName("custom_price")
        public Float customPrice;

        /**
         * Primitive, so it is always sent, as 0 if never set.
         */
        public int quantity;

        @SerializedName("is_new")
        public boolean isNew;
    }
}
