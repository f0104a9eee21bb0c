/*
 * Wind for one Details entry, parsed by Gson: speed_name and speed_mps map onto the two speed
 * fields, and direction maps by its own name. All three values stay as text.
 */
package com.lannoren.appmakerstorenative.gadgets.forecast.model;

import com.google.gson.annotations.SerializedName;

public class Wind {
    @SerializedName("speed_name")
    private String speedName;
    @SerializedName("speed_mps")
    private String speedMps;
    private String direction;

    public String getSpeedName() {
        return speedName;
    }

    public String getSpeedMps() {
        return speedMps;
    }

    public String getDirection() {
        return direction;
    }
}
