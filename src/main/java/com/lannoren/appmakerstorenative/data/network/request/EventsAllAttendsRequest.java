/*
 * Request that fixes the gadget id, event id and device id when it is built, then sends all three
 * to the attend-list call when it runs.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.data.entity.EventsAllAttendsResponse;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.utils.AndroidIdDeviceParameter;

/**
 * Loads every attend request of an event; the device id lets the server mark this device's own.
 */
public class EventsAllAttendsRequest extends BaseRetrofitRequest<EventsAllAttendsResponse> {

    private long gadgetId;
    private long eventId;
    private String uuid;

    public EventsAllAttendsRequest(Context context, long gadgetId, long eventId) {
        this.gadgetId = gadgetId;
        this.eventId = eventId;
        // The device id is computed here, where a Context is at hand. Only the resulting string is
        // kept, so loadDataFromNetwork needs no Context and holds no reference to one.
        this.uuid = AndroidIdDeviceParameter.generateAndroidId(context);
    }

    @Override
    public EventsAllAttendsResponse loadDataFromNetwork() throws Exception {
        return getService().eventsAllAttends(gadgetId, eventId, uuid);
    }
}
