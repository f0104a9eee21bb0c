package com.lannoren.appmakerstorenative.data.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Every attend request of an event together with the number of participants.
 */
public class EventsAllAttendsResponse {

    public int participants;

    /**
     * The JSON key is "attends"; each entry is one guest's attend request.
     */
    @SerializedName("attends")
    public EventsCheckGuestStatusResponse.EventsCheckGuestStatusResponseList eventsCheckGuestStatusResponseList;
}
