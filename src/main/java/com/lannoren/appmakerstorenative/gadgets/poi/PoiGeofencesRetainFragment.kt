/*
 * Builds a geofence around each stored RealmPoiItem, with the point's id as text for the request
 * id, and sends transitions to TransitionReceiver through a broadcast PendingIntent. On an enter
 * event the receiver looks up each triggering point by id. It then posts a notification whose
 * intent opens PoiDetailFragment with that point's gadget id and, as parent id, its own id.
 */
package com.lannoren.appmakerstorenative.gadgets.poi

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.lannoren.appmakerstorenative.GadgetActivityNoActionBar
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmPoiItem
import com.lannoren.appmakerstorenative.gadgets.GeofencesRetainFragment
import com.lannoren.appmakerstorenative.utils.GadgetParamBundle
import io.realm.Realm

/**
 * Keeps a geofence of RADIUS metres around every point of interest; entering one shows a
 * notification that opens the point's details.
 */
class PoiGeofencesRetainFragment : GeofencesRetainFragment() {

    /**
     * Takes every stored point across all gadgets. The id is written as a decimal string, which
     * the receiver parses back with toLong.
     */
    override fun buildGeofences(realm: Realm): List<Geofence> =
            realm.where(RealmPoiItem::class.java).findAll().map { geofence(it.id.toString(), it.latitude, it.longitude, RADIUS) }

    override fun transitionIntent(context: Context): PendingIntent =
            PendingIntent.getBroadcast(context, 0, Intent(context, TransitionReceiver::class.java), MUTABLE_UPDATE_CURRENT)

    class TransitionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val event = GeofencingEvent.fromIntent(intent)
            // Errors and any transition other than enter end here without a notification.
            if (event == null || event.hasError() || event.geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER) {
                return
            }
            // Each broadcast opens its own Realm, and the finally block closes it even if a lookup
            // throws.
            val realm = Realm.getDefaultInstance()
            try {
                for (geofence in event.triggeringGeofences) {
                    // A point deleted after its geofence was registered is not found and is
                    // skipped.
                    val poi = realm.where(RealmPoiItem::class.java).equalTo("id", geofence.requestId.toLong()).findFirst() ?: continue
                    val bundle = GadgetParamBundle().apply {
                        gadgetId = poi.gadgetId
                        parentId = poi.id
                    }.bundle
                    // The point's id, cast to Int, is the notification id.
                    GeofencesRetainFragment.notify(context, poi.id.toInt(), poi.name, context.getString(R.string.poi_nearby, poi.name),
                            GadgetActivityNoActionBar.getStartIntent(context, PoiDetailFragment::class.java.canonicalName, bundle))
                }
            } finally {
                realm.close()
            }
        }
    }

    companion object {
        private const val RADIUS = 100
    }
}
