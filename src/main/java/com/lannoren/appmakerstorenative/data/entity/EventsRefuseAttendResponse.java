package com.lannoren.appmakerstorenative.data.entity;

/**
 * Reply of events/refuse.json; callers only need to know that it arrived.
 */
public class EventsRefuseAttendResponse {
}
