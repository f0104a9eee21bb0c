/*
 * Request that withdraws an attend request by its id, sending the gadget id, the request id and
 * this device's id, which is computed when the request is built.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.data.entity.EventsRefuseAttendResponse;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.utils.AndroidIdDeviceParameter;

/**
 * Withdraws one attend request of this device.
 */
public class EventsRefusedAttendRequest extends BaseRetrofitRequest<EventsRefuseAttendResponse> {

    private long gadgetId;
    private long requestId;
    private String uuid;

    public EventsRefusedAttendRequest(Context context, long gadgetId, long requestId) {
        this.gadgetId = gadgetId;
        this.requestId = requestId;
        // Only the computed string is kept, not the Context. The id goes to the server next to the
        // request id on every run of this instance.
        this.uuid = AndroidIdDeviceParameter.generateAndroidId(context);
    }

    @Override
    public EventsRefuseAttendResponse loadDataFromNetwork() throws Exception {
        return getService().eventsRefusedAttend(gadgetId, requestId, uuid);
    }
}
