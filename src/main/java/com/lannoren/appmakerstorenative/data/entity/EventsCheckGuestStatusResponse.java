package com.lannoren.appmakerstorenative.data.entity;

import com.lannoren.appmakerstorenative.data.realm.Photo;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One attend request of an event: who asked, with which message, and its status ("pending",
 * "invited", "refused", "can_not_go").
 */
public class EventsCheckGuestStatusResponse {

    public long id;

    public String email;

    public String message;

    /**
     * A raw string, so a status the app does not know still parses without error.
     */
    public String status;

    public Photo photo;

    @SerializedName("is_invited")
    public boolean isInvited;

    /**
     * True on the row that belongs to the current user or device.
     */
    @SerializedName("is_i")
    public boolean isCurrentUser;

    /**
     * A named list type, so Gson keeps the element type when parsing.
     */
    public static class EventsCheckGuestStatusResponseList extends ArrayList<EventsCheckGuestStatusResponse> {
    }
}
