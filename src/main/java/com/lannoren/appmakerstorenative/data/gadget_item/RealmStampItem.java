/*
 * Stores one stamp of a stamps gadget as a Realm record whose JSON names come from its
 * SerializedName annotations. It holds the issuing rules (quantity, unlimited flag, interval,
 * accuracy string), a point with radius plus a list of locations, two photos and the list of
 * issuances. Helpers turn the minute interval into milliseconds and find the latest issuance
 * update time. deleteCascade clears photos, locations and every issuance's own children before
 * removing the issuance records.
 */
package com.lannoren.appmakerstorenative.data.gadget_item;

import com.lannoren.appmakerstorenative.data.realm.Photo;
import com.lannoren.appmakerstorenative.data.realm.RealmIssuance;
import com.lannoren.appmakerstorenative.data.realm.RealmStampLocation;
import com.lannoren.appmakerstorenative.managers.RealmUtils;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm object for stamps gadget items
 */
public class RealmStampItem extends RealmObject implements RealmItem {

    public static final String FIELD_ID = "id";

    @PrimaryKey
    private long id;
    private long gadgetId;
    private String title;
    private int quantity;
    private String description;
    private String code;
    @SerializedName("is_unlimited")
    private boolean isUnlimited;
    @SerializedName("issued_message")
    private String issuedMessage;
    @SerializedName("last_photo")
    private Photo lastPhoto;
    private String address;
    private Double latitude;
    private Double longitude;
    private int radius;
    @SerializedName("interval_minutes")
    private int intervalMinutes;
    @SerializedName("time_interval_accuracy")
    private String timeIntervalAccuracy;
    private Photo photo;
    private RealmList<RealmStampLocation> locations;

    private RealmList<RealmIssuance> issuances;

    /**
     * A dotted path through the issuances list, for queries that find a stamp by the id of one of
     * its issuances.
     */
    public static final String FIELD_ISSUANCE_ID = "issuances.id";

    public static final String DAYS = "days";
    public static final String MINUTES = "minutes";

    @Override
    public long getId() {
        return id;
    }

    public RealmList<RealmStampLocation> getLocations() {
        return locations;
    }

    public boolean isUnlimited() {
        return isUnlimited;
    }

    public long getGadgetId() {
        return gadgetId;
    }

    public RealmList<RealmIssuance> getIssuances() {
        return issuances;
    }

    public String getTitle() {
        return title;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }

    public int getRadius() {
        return radius;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }

    public String getIssuedMessage() {
        return issuedMessage;
    }

    public int getIntervalMinutes() {
        return intervalMinutes;
    }

    public long getIntervalMillis() {
        // The 60L makes the product long, so large minute counts cannot overflow int: 90 minutes
        // gives 5,400,000 ms.
        return intervalMinutes * 60L * 1000;
    }

    public String getAccuracy() {
        return timeIntervalAccuracy;
    }

    public Photo getPhoto() {
        return photo;
    }

    public Photo getLastPhoto() {
        return lastPhoto;
    }

    @Override
    public void setGadgetId(long gadgetId) {
        this.gadgetId = gadgetId;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLocations(RealmList<RealmStampLocation> locations) {
        this.locations = locations;
    }

    /**
     * Takes the largest updatedAt over all issuances, starting from 0, so an empty list returns 0:
     * values 100, 250 and 180 give 250. The issuances list must be non-null.
     */
    public long getLastUpdateSec() {
        long lastUpdateSec = 0;
        for (RealmIssuance issuance : getIssuances()) {
            if (issuance.getUpdatedAt() > lastUpdateSec) {
                lastUpdateSec = issuance.getUpdatedAt();
            }
        }
        return lastUpdateSec;
    }

    public long getLastUpdateMillis() {
        // Long multiplication again: 250 seconds become 250,000 ms.
        return getLastUpdateSec() * 1000L;
    }

    @Override
    public void deleteCascade() {
        RealmUtils.deleteNotNull(photo);
        RealmUtils.deleteNotNull(lastPhoto);
        locations.deleteAllFromRealm();
        // Each issuance runs its own cascade first, while it still exists, because
        // deleteAllFromRealm below removes the issuance records and they could no longer be walked
        // afterwards.
        for (RealmIssuance issuance : issuances) {
            issuance.deleteCascade();
        }
        issuances.deleteAllFromRealm();
    }

    public RealmStampItem() {
    }

    @Override
    public String toString() {
        return "RealmStampItem{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", radius=" + radius +
                ", latitude='" + latitude + '\'' +
                ", longitude='" + longitude + '\'' +
                ", intervalMinutes=" + intervalMinutes +
                '}';
    }
}
