/*
 * Holds one stamp location's circle (radius, latitude and longitude) with its address and title,
 * all set once through the constructor.
 */
package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * A place where stamps can be collected: within radius metres of the coordinates.
 */
public class RealmStampLocation extends RealmObject {
    private int radius;
    private double latitude;
    private double longitude;
    private String address;
    private String title;

    /**
     * Realm needs this public no-argument constructor to build objects when reading rows.
     */
    public RealmStampLocation() {
    }

    /**
     * Arguments map one to one onto fields; latitude comes before longitude.
     */
    public RealmStampLocation(int radius, double latitude, double longitude, String address, String title) {
        this.radius = radius;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        this.title = title;
    }

    public int getRadius() {
        return radius;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }
}
