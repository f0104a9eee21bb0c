package com.lannoren.appmakerstorenative.gadgets.stamp;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmStampItem;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The stamp card of a gadget as the server keeps it for this user or device.
 */
public class StampResponse {

    /**
     * Left null by Gson when the response has no "items" field.
     */
    @SerializedName("items")
    private List<RealmStampItem> items;

    public List<RealmStampItem> getItems() {
        return items;
    }

    /**
     * Answer to collecting or clearing stamps: the card after the change.
     */
    public static class StampCreate {

        /**
         * Null when the answer carries no "stamp_data".
         */
        @SerializedName("stamp_data")
        private RealmStampItem stampData;

        public RealmStampItem getStampData() {
            return stampData;
        }
    }
}
