/*
 * Inflates the row layout for each gadget and restyles its background through
 * AppThemeUtils.setMainRoundedDrawable. Binding comes from GadgetListBaseAdapter.
 */
package com.lannoren.appmakerstorenative.adapters.gadget_list

import android.support.v4.app.FragmentActivity
import android.view.ViewGroup
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.utils.AppThemeUtils

/**
 * "theme1": a list of rows drawn as rounded buttons in the main colours.
 */
class GadgetListAdapterSydney(activity: FragmentActivity?) :
        GadgetListBaseAdapter<GadgetListBaseAdapter.GadgetViewHolder>(activity) {

    override fun onCreateGadgetViewHolder(parent: ViewGroup): GadgetViewHolder {
        val holder = GadgetViewHolder(inflate(R.layout.item_gadget_row, parent))
        // This runs once per created holder, so recycled rows keep the styling without it being
        // set again on bind.
        AppThemeUtils.setMainRoundedDrawable(parent.context, holder.itemView)
        return holder
    }
}
