package com.lannoren.appmakerstorenative.gadgets.forecast.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One day: its forecasts through the day, the moon phase (a drawable postfix) and the tides.
 */
public class Day {
    @SerializedName("day_name")
    private String dayName;
    private String date;
    /**
     * Ordered through the day. The week row takes its symbol from the first entry.
     */
    private List<Details> details;
    @SerializedName("moon_phase")
    private String moonPhase;
    /**
     * Null or empty both hide the tides row.
     */
    private List<Tide> tides;

    public String getDayName() {
        return dayName;
    }

    public String getDate() {
        return date;
    }

    public List<Details> getDetails() {
        return details;
    }

    public String getMoonPhase() {
        return moonPhase;
    }

    public List<Tide> getTides() {
        return tides;
    }
}
