package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * Local record of whether an event of an events gadget is still unseen; it drives the "new"
 * marks and the gadget's new-events count. The fields are public because callers refer to them
 * as properties (EventStatus::id).
 */
public class EventStatus extends RealmObject {
    public long id;
    public long gadgetId;
    public boolean isNew;

    public EventStatus() {
    }

    /**
     * For records made in code; the no-argument constructor stays because Realm needs one.
     */
    public EventStatus(long id, long gadgetId, boolean isNew) {
        this.id = id;
        this.gadgetId = gadgetId;
        this.isNew = isNew;
    }
}
