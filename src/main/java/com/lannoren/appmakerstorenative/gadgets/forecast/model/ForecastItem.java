package com.lannoren.appmakerstorenative.gadgets.forecast.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The forecast for one place as the server answers it: today (one day) and the next ten days.
 * It travels in a Bundle as its own JSON.
 */
public class ForecastItem implements Parcelable {
    /**
     * Gson is thread-safe, so one instance serves every parcel.
     */
    private static final Gson GSON = new Gson();

    private List<Day> today;
    @SerializedName("ten_days")
    private List<Day> tenDays;

    public List<Day> getToday() {
        return today;
    }

    public List<Day> getTenDays() {
        return tenDays;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object goes as one JSON string, so Day, Details and the rest need no
        // Parcelable of their own.
        dest.writeString(GSON.toJson(this));
    }

    public static final Creator<ForecastItem> CREATOR = new Creator<ForecastItem>() {
        @Override
        public ForecastItem createFromParcel(Parcel source) {
            // Reads the single JSON string that writeToParcel wrote.
            return GSON.fromJson(source.readString(), ForecastItem.class);
        }

        @Override
        public ForecastItem[] newArray(int size) {
            return new ForecastItem[size];
        }
    };
}
