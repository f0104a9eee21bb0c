package com.lannoren.appmakerstorenative.gadgets

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.NotificationCompat
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.utils.LocationSettingsApiResolver
import com.lannoren.appmakerstorenative.utils.PermissionUtils
import io.realm.Realm

/**
 * Headless fragment that outlives configuration changes and, once created, registers with Google
 * Play services a geofence around each place the subclass finds in Realm. Entering one fires the
 * subclass's pending intent. Without location permission or Play services nothing is registered.
 */
abstract class GeofencesRetainFragment : Fragment() {

    /**
     * The geofences built from the stored gadgets when the fragment was created.
     */
    var geofences: List<Geofence> = emptyList()
        /**
         * Only onCreate assigns it, so it stays empty until then.
         */
        private set

    protected abstract fun buildGeofences(realm: Realm): List<Geofence>

    protected abstract fun transitionIntent(context: Context): PendingIntent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retained, so onCreate, and with it the registration, runs once rather than on every
        // rotation.
        retainInstance = true
        val realm = Realm.getDefaultInstance()
        try {
            // The Realm closes right after, so subclasses must put plain values into the Geofence
            // objects and keep no managed objects.
            geofences = buildGeofences(realm)
        } finally {
            realm.close()
        }
        // With no activity the geofences are still built but not registered.
        val context = activity ?: return
        if (geofences.isEmpty() || !PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || !LocationSettingsApiResolver.isPlayServicesAvailable(context)) {
            return
        }
        val request = GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(geofences)
                .build()
        try {
            // The result comes asynchronously. A failure is only logged, and no retry is made.
            LocationServices.getGeofencingClient(context).addGeofences(request, transitionIntent(context))
                    .addOnFailureListener { Log.w(javaClass.simpleName, "Geofences not added", it) }
        } catch (e: SecurityException) {
            Log.w(javaClass.simpleName, "Geofences not added", e)
        }
    }

    companion object {
        /**
         * Android 8 and later drop notifications posted to a channel that has not been created.
         */
        private const val CHANNEL_ID = "com.example.rssappnotification_channel"

        /**
         * A circle that fires on entering; radius in metres (at least 1).
         */
        fun geofence(requestId: String, latitude: Double, longitude: Double, radius: Int): Geofence =
                Geofence.Builder()
                        .setRequestId(requestId)
                        .setCircularRegion(latitude, longitude, radius.coerceAtLeast(1).toFloat())
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                        .build()

        /**
         * The pending intent flags a geofence transition needs: Play services add the event's
         * extras, so it must stay mutable.
         */
        const val MUTABLE_UPDATE_CURRENT = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE

        /**
         * Shows a notification that opens the given activity intent when tapped.
         */
        fun notify(context: Context, id: Int, title: String?, text: String, intent: Intent) {
            // The id is also the request code, so notifications with different ids keep separate
            // pending intents. FLAG_UPDATE_CURRENT refreshes the extras of one with the same id.
            val pending = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(pending)
                    .setAutoCancel(true)
                    .build()
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(id, notification)
        }
    }
}
