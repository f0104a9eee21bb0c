/*
 * Request that posts a caller-built map of form fields for one events gadget and returns nothing.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;

import java.util.Map;

/**
 * Sends an attend request; the form fields are sent as given (event[attendee][email], ...).
 */
public class EventsCreateAttendeeRequest extends BaseRetrofitRequest<Void> {

    private long gadgetId;
    /**
     * The map is stored as passed, not copied, so any change the caller makes before the request
     * runs is what gets sent.
     */
    private Map<String, String> fields;

    public EventsCreateAttendeeRequest(long gadgetId, Map<String, String> fields) {
        this.gadgetId = gadgetId;
        this.fields = fields;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        getService().eventsCreateAttendee(gadgetId, fields);
        return null;
    }
}
