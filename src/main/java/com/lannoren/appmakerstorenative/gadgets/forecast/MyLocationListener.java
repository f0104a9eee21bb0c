/*
 * A LocationListener that, on each location update, builds a RealmForecastItem for that fix and
 * passes it to the callback given at construction. The status, enable and disable callbacks do
 * nothing.
 */
package com.lannoren.appmakerstorenative.gadgets.forecast;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmForecastItem;

/**
 * Turns the device's location fix into a forecast place named by its coordinates.
 */
public class MyLocationListener implements LocationListener {

    public interface ForecastLocationCallback {
        void onForecastItemReady(RealmForecastItem realmForecastItem);
    }

    private final ForecastLocationCallback mCallback;

    public MyLocationListener(ForecastLocationCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onLocationChanged(Location location) {
        String latitude = String.valueOf(location.getLatitude());
        String longitude = String.valueOf(location.getLongitude());
        JsonObject place = new JsonObject();
        // Locale.US keeps a dot as the decimal separator in every locale. For example, 52.5167 and
        // 13.3833 give the name "52.52, 13.38"; latitude and longitude are stored below at full
        // precision.
        place.addProperty("city", String.format(java.util.Locale.US, "%.2f, %.2f", location.getLatitude(), location.getLongitude()));
        place.addProperty("latitude", latitude);
        place.addProperty("longitude", longitude);
        // Gson fills only the three properties set here, so RealmForecastItem needs fields named
        // city, latitude and longitude that accept these strings.
        mCallback.onForecastItemReady(new Gson().fromJson(place, RealmForecastItem.class));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
