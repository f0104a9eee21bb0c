package com.lannoren.appmakerstorenative.gadgets.take_away.main;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The list or grid mode chosen for one shop, kept across starts.
 */
public class ViewModeControllerSettings extends RealmObject {

    /**
     * There is one row per gadget. Inserting a second row with the same id throws, so updates must
     * replace the row.
     */
    @PrimaryKey
    private long gadgetId;

    private int viewMode;

    /**
     * Realm needs this public no-argument constructor.
     */
    public ViewModeControllerSettings() {
    }

    public ViewModeControllerSettings(long gadgetId, int viewMode) {
        this.gadgetId = gadgetId;
        this.viewMode = viewMode;
    }

    public int getViewMode() {
        return viewMode;
    }
}
