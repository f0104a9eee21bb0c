package com.lannoren.appmakerstorenative.adapters.gadget_list

import android.support.v4.app.FragmentActivity
import android.view.ViewGroup
import com.lannoren.appmakerstorenative.R

/**
 * The default theme: a plain list of rows, icon beside title.
 */
class GadgetListAdapterLondon(activity: FragmentActivity?) :
        GadgetListBaseAdapter<GadgetListBaseAdapter.GadgetViewHolder>(activity) {

    /**
     * The row layout is inflated unchanged; GadgetListAdapterSydney uses the same layout with a
     * rounded background.
     */
    override fun onCreateGadgetViewHolder(parent: ViewGroup) = GadgetViewHolder(inflate(R.layout.item_gadget_row, parent))
}
