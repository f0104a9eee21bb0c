package com.lannoren.appmakerstorenative.data.realm;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmForecastItem;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The place and scale a forecast gadget shows, kept on the device per gadget.
 */
public class ForecastSettings extends RealmObject {
    @PrimaryKey
    private long gadgetId;
    private String title;
    private String city;
    private String latitude;
    private String longitude;
    private boolean isCelsius = true;

    /**
     * Returns the managed settings of the gadget, creating and storing empty ones (Celsius, no
     * place) when there are none yet.
     */
    public static ForecastSettings getInstance(Realm realm, long gadgetId) {
        // The result is managed, so it is only usable on this Realm's thread and while the Realm
        // stays open.
        ForecastSettings settings = realm.where(ForecastSettings.class).equalTo("gadgetId", gadgetId).findFirst();
        if (settings == null) {
            ForecastSettings newSettings = new ForecastSettings();
            newSettings.gadgetId = gadgetId;
            // Joins a transaction the caller already has open, since Realm refuses a nested
            // beginTransaction; otherwise it commits its own.
            if (realm.isInTransaction()) {
                settings = realm.copyToRealmOrUpdate(newSettings);
            } else {
                realm.beginTransaction();
                settings = realm.copyToRealmOrUpdate(newSettings);
                realm.commitTransaction();
            }
        }
        return settings;
    }

    /**
     * Takes the place of the given forecast item; must run inside a transaction.
     */
    public void setFieldsFromForecastItem(RealmForecastItem item) {
        // The Celsius flag is left as it was; only the place changes.
        this.title = item.getTitle();
        this.city = item.getCity();
        this.latitude = item.getLatitude();
        this.longitude = item.getLongitude();
    }

    public String getTitle() {
        return title;
    }

    public String getCity() {
        return city;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public boolean isCelsius() {
        return isCelsius;
    }
}
