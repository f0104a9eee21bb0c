package com.lannoren.appmakerstorenative.gadgets.poi

import android.os.Bundle
import android.support.v4.app.Fragment

/**
 * Headless fragment that outlives configuration changes and keeps the POI geofences set up.
 */
class PoiGeofencesRetainFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }
}
