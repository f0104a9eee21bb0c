package com.lannoren.appmakerstorenative.data.realm;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * Last change time of one gadget, as the app status lists it; a gadget is fetched again when this
 * is newer than its stored copy.
 */
public class WidgetUpdates extends RealmObject {
    /**
     * This is the gadget id, not a primary key.
     */
    private long id;
    /**
     * An equal value means the stored copy is current, so no refetch happens.
     */
    @SerializedName("updated_at")
    private long updatedAt;

    public long getId() {
        return id;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }
}
