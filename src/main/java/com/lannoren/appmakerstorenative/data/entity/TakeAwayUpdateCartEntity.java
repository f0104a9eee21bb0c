package com.lannoren.appmakerstorenative.data.entity;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Body of the cart update: quantities keyed by item id, plus the checkout choices. Null maps and
 * fields are left out of the JSON.
 */
public class TakeAwayUpdateCartEntity {

    @SerializedName("api_session_token")
    public String apiSessionToken;

    public Cart cart = new Cart();

    public static class Cart {

        /**
         * Created with the cart; its three maps start null and are left out until set.
         */
        public Quantities quantities = new Quantities();

        @SerializedName("delivery_type")
        public String deliveryType;

        @SerializedName("delivery_location")
        public DeliveryLocation deliveryLocation;

        /**
         * Drop-down id to chosen option id.
         */
        public Map<Long, Long> options;

        /**
         * Boxed, so no discount leaves the key out.
         */
        @SerializedName("discount_id")
        public Long discountId;

        @SerializedName("from_user")
        public String fromUser;

        /**
         * Order custom field id to entered text.
         */
        @SerializedName("custom_fields")
        public Map<Long, String> customFields;
    }

    public static class Quantities {

        /**
         * Item ids as string keys, since JSON object keys are always strings.
         */
        public Map<String, Integer> products;

        public Map<String, Integer> sizes;

        @SerializedName("sub_products")
        public Map<String, Integer> subProducts;
    }
}
