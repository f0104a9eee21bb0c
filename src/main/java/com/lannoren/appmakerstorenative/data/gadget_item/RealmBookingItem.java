package com.lannoren.appmakerstorenative.data.gadget_item;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A taken booking slot of a booking gadget, from start to end in seconds; new bookings must not
 * overlap these.
 */
public class RealmBookingItem extends RealmObject implements RealmItem {
    @PrimaryKey
    private long id;
    private long gadgetId;
    @SerializedName("start_at")
    private long startAt;
    @SerializedName("end_at")
    private long endAt;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setGadgetId(long gadgetId) {
        this.gadgetId = gadgetId;
    }

    /**
     * Seconds, like endAt; multiply by 1000 for millisecond time APIs.
     */
    public long getStartAt() {
        return startAt;
    }

    public long getEndAt() {
        return endAt;
    }

    @Override
    public void deleteCascade() {
    }
}
