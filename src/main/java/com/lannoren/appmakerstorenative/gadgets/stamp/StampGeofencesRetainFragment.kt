package com.lannoren.appmakerstorenative.gadgets.stamp

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.Geofence
import com.lannoren.appmakerstorenative.data.gadget_item.RealmStampItem
import com.lannoren.appmakerstorenative.gadgets.GeofencesRetainFragment
import io.realm.Realm

/**
 * Keeps a geofence around every place where a geo stamp can be collected (the stamp's own point
 * and its locations); entering one starts StampGeoService, which collects the stamp.
 */
class StampGeofencesRetainFragment : GeofencesRetainFragment() {

    override fun buildGeofences(realm: Realm): List<Geofence> {
        val geofences = ArrayList<Geofence>()
        for (stamp in realm.where(RealmStampItem::class.java).findAll()) {
            val latitude = stamp.latitude
            val longitude = stamp.longitude
            // The stamp's own point is fenced only when both coordinates are set; its locations
            // are fenced regardless.
            if (latitude != null && longitude != null) {
                // Ids "stamp:<id>" and "stamp:<id>:<index>" keep every fence distinct;
                // StampGeoService does not read them, it checks all stamps against the position.
                geofences.add(geofence("stamp:${stamp.id}", latitude, longitude, stamp.radius))
            }
            stamp.locations?.forEachIndexed { i, location ->
                geofences.add(geofence("stamp:${stamp.id}:$i", location.latitude, location.longitude, location.radius))
            }
        }
        return geofences
    }

    /**
     * A service PendingIntent, so a transition starts StampGeoService directly with the geofencing
     * event as its intent.
     */
    override fun transitionIntent(context: Context): PendingIntent =
            PendingIntent.getService(context, 0, Intent(context, StampGeoService::class.java), MUTABLE_UPDATE_CURRENT)
}
