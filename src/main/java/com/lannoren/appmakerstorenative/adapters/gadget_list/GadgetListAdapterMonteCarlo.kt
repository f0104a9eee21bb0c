package com.lannoren.appmakerstorenative.adapters.gadget_list

import android.support.v4.app.FragmentActivity
import android.view.ViewGroup
import com.lannoren.appmakerstorenative.R

/**
 * "theme2": tiles in a two-column grid (the header and footer span both columns).
 */
class GadgetListAdapterMonteCarlo(activity: FragmentActivity?) :
        GadgetListBaseAdapter<GadgetListBaseAdapter.GadgetViewHolder>(activity) {

    /**
     * Columns and spans are not set here; this only inflates the tile layout unchanged.
     */
    override fun onCreateGadgetViewHolder(parent: ViewGroup) = GadgetViewHolder(inflate(R.layout.item_gadget_tile, parent))
}
