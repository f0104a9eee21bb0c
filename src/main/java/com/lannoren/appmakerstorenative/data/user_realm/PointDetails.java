package com.lannoren.appmakerstorenative.data.user_realm;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * The user's loyalty points at one take-away gadget; shared points are kept under gadget id 0.
 */
public class PointDetails extends RealmObject {
    /**
     * This is not a primary key. Gadget id 0 marks the shared-points row, not a missing id.
     */
    @SerializedName("gadget_id")
    private long gadgetId;
    private int available;

    public long getGadgetId() {
        return gadgetId;
    }

    public int getAvailable() {
        return available;
    }
}
