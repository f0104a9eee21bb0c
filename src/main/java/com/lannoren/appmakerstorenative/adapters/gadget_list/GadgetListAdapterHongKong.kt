/*
 * Builds gadget rows from item_gadget_tile and leaves binding, header and footer to
 * GadgetListBaseAdapter.
 */
package com.lannoren.appmakerstorenative.adapters.gadget_list

import android.support.v4.app.FragmentActivity
import android.view.ViewGroup
import com.lannoren.appmakerstorenative.R

/**
 * "hong_kong": a list of full-width tiles, icon above title.
 */
class GadgetListAdapterHongKong(activity: FragmentActivity?) :
        GadgetListBaseAdapter<GadgetListBaseAdapter.GadgetViewHolder>(activity) {

    override fun onCreateGadgetViewHolder(parent: ViewGroup) = GadgetViewHolder(inflate(R.layout.item_gadget_tile, parent))
}
