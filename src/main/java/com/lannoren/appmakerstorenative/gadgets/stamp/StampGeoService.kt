/*
 * An IntentService handles each start on its worker thread. It first picks a position, then loads
 * every stamp as a detached copy and closes Realm before doing any network work. Each stamp that
 * qualifies goes through collect, which sends the request synchronously and posts a notification
 * on success. start() sends an intent with no geofencing data, so that path falls back to the last
 * known location.
 */
package com.lannoren.appmakerstorenative.gadgets.stamp

import android.Manifest
import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import com.lannoren.appmakerstorenative.AMSApplication
import com.lannoren.appmakerstorenative.GadgetActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmStampItem
import com.lannoren.appmakerstorenative.data.network.request.CreateAndClearStampByTokenRequest
import com.lannoren.appmakerstorenative.gadgets.GeofencesRetainFragment
import com.lannoren.appmakerstorenative.utils.AndroidIdDeviceParameter
import com.lannoren.appmakerstorenative.utils.LocationSettingsApiResolver
import com.lannoren.appmakerstorenative.utils.PermissionUtils
import io.realm.Realm
import java.util.concurrent.TimeUnit

/**
 * Collects geo stamps: started by a stamp geofence (with the position that triggered it) or when a
 * stamp's waiting time is over (then with the last known position). Every stored geo stamp whose
 * card is not full and whose radius holds the position is sent with its code; the server decides
 * whether the interval has passed. A collected stamp is announced by a notification that opens
 * the card.
 */
class StampGeoService : IntentService("StampGeoService") {

    override fun onHandleIntent(intent: Intent?) {
        // The geofence's triggering location comes first, then the last known location. If neither
        // exists, the service does nothing.
        val location = intent?.let { GeofencingEvent.fromIntent(it)?.triggeringLocation } ?: lastKnownLocation() ?: return
        val realm = Realm.getDefaultInstance()
        val stamps = try {
            // copyFromRealm detaches the stamps, so they stay readable after the Realm is closed
            // in finally.
            realm.copyFromRealm(realm.where(RealmStampItem::class.java).findAll())
        } finally {
            realm.close()
        }
        for (stamp in stamps) {
            // Only issuances that are not cleared count. For example, 3 issued with 1 cleared
            // gives 2.
            val collected = stamp.issuances.count { !it.isCleared }
            // A stamp needs a code and must be in radius; unlimited stamps skip the quantity
            // check. With quantity 5 and 5 collected, the stamp is skipped.
            if (stamp.code != null && (stamp.isUnlimited || collected < stamp.quantity) && StampUtils.isStampInRadius(stamp, location)) {
                collect(stamp)
            }
        }
    }

    private fun collect(stamp: RealmStampItem) {
        // The device's Android id fills the first argument, which the dialog fills with the
        // session id; clear is false, so this only adds a stamp.
        val request = CreateAndClearStampByTokenRequest(AndroidIdDeviceParameter.generateAndroidId(this),
                stamp.gadgetId, stamp.id, stamp.code, false)
        // The request runs outside spiceManager, so its API service is set by hand before the
        // blocking call.
        request.service = AMSApplication[this].apiComponent.api
        try {
            request.loadDataFromNetwork()
        } catch (e: Exception) {
            Log.w("StampGeoService", "Stamp ${stamp.id} not collected", e)
            return
        }
        val bundle = Bundle().apply {
            putLong("gadget_id", stamp.gadgetId)
            putBoolean(StampMainFragment.PARAM_OPEN_STAMP, true)
        }
        // The stamp id is passed as the notification id; toInt keeps only the low 32 bits.
        GeofencesRetainFragment.notify(this, stamp.id.toInt(), stamp.title, getString(R.string.added_) + getString(R.string._stamp),
                GadgetActivity.getStartIntent(this, StampMainFragment::class.java.canonicalName, bundle))
    }

    private fun lastKnownLocation(): Location? {
        // Without fine location permission nothing is looked up and the service does nothing.
        if (!PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return null
        }
        return try {
            if (LocationSettingsApiResolver.isPlayServicesAvailable(this)) {
                // Waits up to 10 s for the fused last location; a timeout or failure is caught and
                // gives null.
                Tasks.await(LocationServices.getFusedLocationProviderClient(this).lastLocation, 10, TimeUnit.SECONDS)
            } else {
                (getSystemService(Context.LOCATION_SERVICE) as LocationManager).getLastKnownLocation(LocationManager.GPS_PROVIDER)
            }
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        fun start(context: Context?) {
            // A null context starts nothing.
            context?.startService(Intent(context, StampGeoService::class.java))
        }
    }
}
