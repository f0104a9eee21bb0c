/*
 * Checks the guest status of one request in an event gadget, identifying the caller by this
 * device's id, and returns the server's status list.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.data.entity.EventsCheckGuestStatusResponse;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.utils.AndroidIdDeviceParameter;

public class EventsCheckStatusRequest
        extends BaseRetrofitRequest<EventsCheckGuestStatusResponse.EventsCheckGuestStatusResponseList> {

    private long gadgetId;
    private long requestId;
    private String uuid;

    public EventsCheckStatusRequest(Context context, long gadgetId, long requestId) {
        this.gadgetId = gadgetId;
        this.requestId = requestId;
        // The device id is computed here in the constructor, so the Context is used only during
        // construction and is not stored.
        this.uuid = AndroidIdDeviceParameter.generateAndroidId(context);
    }

    @Override
    public EventsCheckGuestStatusResponse.EventsCheckGuestStatusResponseList loadDataFromNetwork() throws Exception {
        return getService().eventsCheckGuestStatus(gadgetId, requestId, uuid);
    }

}
