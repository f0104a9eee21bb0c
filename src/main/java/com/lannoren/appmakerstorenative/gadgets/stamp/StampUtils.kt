/*
 * Finds which of a stamp's locations a user is near, treating the stamp's own coordinates as one
 * more location after its location list. getNearestLocationWithAddress builds that merged list
 * with getAllLocations and ranks locations by getDistanceToUserLocation. isStampInRadius checks
 * each point against its own radius through isLocationInRadius. The object keeps no state.
 */
package com.lannoren.appmakerstorenative.gadgets.stamp

import android.location.Location

import com.lannoren.appmakerstorenative.data.gadget_item.RealmStampItem
import com.lannoren.appmakerstorenative.data.realm.RealmStampLocation

object StampUtils {
    fun getNearestLocationWithAddress(currentLocation: Location?, stamp: RealmStampItem?): RealmStampLocation? {
        val allLocations = getAllLocations(stamp)
        // This is reached when the stamp is null, or when it has no coordinates and no listed
        // locations.
        if (allLocations.isNullOrEmpty()) {
            return null
        }

        if (currentLocation == null) {
            // With no user position, the result is the first location with an address in list
            // order, so the stamp's own point comes after all listed ones.
            return allLocations.find {
                !it.address.isNullOrEmpty()
            }
        }

        val allLocationsWithAddress = allLocations.filter {
            !it.address.isNullOrEmpty()
        }

        var minDistance = 0F
        var nearestLocationWithAddress: RealmStampLocation? = allLocationsWithAddress.firstOrNull()
        nearestLocationWithAddress ?: return null
        // If the first candidate has no usable coordinates, its distance is Float.MAX_VALUE, so
        // any later location with a real distance replaces it.
        minDistance = getDistanceToUserLocation(currentLocation, nearestLocationWithAddress.latitude, nearestLocationWithAddress.longitude) ?: Float.MAX_VALUE
        allLocationsWithAddress.forEach {
            val distance = getDistanceToUserLocation(currentLocation, it.latitude, it.longitude) ?: Float.MAX_VALUE
            // Because the comparison is strict, ties keep the earlier location. For distances 120,
            // 80 and 80, the second location wins.
            if (minDistance > distance) {
                minDistance = distance
                nearestLocationWithAddress = it
            }
        }

        return nearestLocationWithAddress
    }

    // The stamp's own coordinates, if set, count as one more location
    private fun getAllLocations(stamp: RealmStampItem?): MutableList<RealmStampLocation>? {
        stamp ?: return null

        // When the stamp already has a list, the extra location is appended to a copy of that
        // list.
        val allLocations = stamp.locations?.toMutableList() ?: mutableListOf()

        val latitude = stamp.latitude
        val longitude = stamp.longitude

        if (latitude != null && longitude != null) {
            val stampLocation = RealmStampLocation(
                stamp.radius,
                latitude,
                longitude,
                stamp.address,
                stamp.title
            )

            allLocations.add(stampLocation)
        }
        return allLocations
    }

    /**
     * The distance is in meters, and the boundary counts as inside: 50.0 m with a radius of 50
     * returns true.
     */
    private fun isLocationInRadius(userLocation: Location, latitude: Double, longitude: Double, radiusInMeters: Int): Boolean {
        val distanceInMeters = FloatArray(1)
        Location.distanceBetween(
            userLocation.latitude,
            userLocation.longitude,
            latitude,
            longitude,
            distanceInMeters
        )

        return distanceInMeters[0] <= radiusInMeters
    }

    /**
     * Returns null if any input is missing. Otherwise it builds a throwaway Location only so that
     * distanceTo can measure meters to the user.
     */
    private fun getDistanceToUserLocation(userLocation: Location?, latitude: Double?, longitude: Double?): Float? {
        userLocation ?: return null
        latitude ?: return null
        longitude ?: return null

        val location = Location("")
        location.latitude = latitude
        location.longitude = longitude

        return location.distanceTo(userLocation)
    }

    /**
     * The stamp's own point is checked first, with the stamp's radius. After that, each listed
     * location is checked with its own radius. A null stamp or null user location gives false.
     */
    fun isStampInRadius(stamp: RealmStampItem?, userLocation: Location?): Boolean {
        stamp ?: return false
        userLocation ?: return false
        val latitude = stamp.latitude
        val longitude = stamp.longitude

        if (latitude != null && longitude != null) {
            if (isLocationInRadius(userLocation, latitude, longitude, stamp.radius)) {
                return true
            }
        }

        val locations = stamp.locations ?: return false
        return locations.any {
            isLocationInRadius(userLocation, it.latitude, it.longitude, it.radius)
        }
    }
}
