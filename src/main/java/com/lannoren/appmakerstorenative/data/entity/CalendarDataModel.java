package com.lannoren.appmakerstorenative.data.entity;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Body of the calendar create and edit calls, wrapping one entry.
 */
public class CalendarDataModel {

    /**
     * The entry is wrapped under one key: {"calendar_data": {"id": 5, ...}}.
     */
    @SerializedName("calendar_data")
    public CalendarData calendarData;

    public CalendarDataModel(CalendarData calendarData) {
        this.calendarData = calendarData;
    }

    public static class CalendarData {

        /**
         * Has no SerializedName, so its JSON key is the field name "id".
         */
        public long id;

        /**
         * The program participation and form element this entry was made from.
         */
        @SerializedName("calendar_linked_to")
        public CalendarLinkedTo calendarLinkedTo;
    }

    public static class CalendarLinkedTo {

        @SerializedName("participation_id")
        public long participationId;

        @SerializedName("element_id")
        public long elementId;
    }

    /**
     * A concrete ArrayList subclass gives Gson the element type of a list of entries without a
     * TypeToken.
     */
    public static class CalendarDataList extends ArrayList<CalendarData> {
    }
}
