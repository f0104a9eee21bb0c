/*
 * Uses the tile layout for gadget rows but gives each row a fixed width from a dimension resource.
 * Tiles therefore keep one size side by side. Binding comes from GadgetListBaseAdapter.
 */
package com.lannoren.appmakerstorenative.adapters.gadget_list

import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.lannoren.appmakerstorenative.R

/**
 * "theme3": one horizontal strip of narrow tiles below the screen's scrolling header, above its footer.
 */
class GadgetListAdapterNewYork(activity: FragmentActivity?) :
        GadgetListBaseAdapter<GadgetListBaseAdapter.GadgetViewHolder>(activity) {

    override fun onCreateGadgetViewHolder(parent: ViewGroup): GadgetViewHolder {
        val holder = GadgetViewHolder(inflate(R.layout.item_gadget_tile, parent))
        // New layout params replace the width inflated from the layout file; the height wraps the
        // content.
        holder.itemView.layoutParams = RecyclerView.LayoutParams(
                parent.resources.getDimensionPixelSize(R.dimen.width_item_in_horizontal_list_view),
                ViewGroup.LayoutParams.WRAP_CONTENT)
        return holder
    }
}
