package com.lannoren.appmakerstorenative.gadgets.stamp

import android.os.Bundle
import android.support.v4.app.Fragment

/**
 * Headless fragment that outlives configuration changes and keeps the stamp geofences set up.
 */
class StampGeofencesRetainFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }
}
