package com.lannoren.appmakerstorenative.gadgets.forecast.model;

/**
 * A high or low tide of the day, for places by the sea.
 */
public class Tide {
    /**
     * Shown as given: time, type, height, two spaces apart.
     */
    private String time;
    private String type;
    private String height;

    public String getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public String getHeight() {
        return height;
    }
}
