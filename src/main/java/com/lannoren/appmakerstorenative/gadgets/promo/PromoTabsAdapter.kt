/*
 * Builds a horizontal row of tab cells, each a CheckBox with an icon above its text, and keeps
 * track of the selected menu id. Each cell gets an equal share of the screen width. A click
 * changes currentTab, tells the listener only when the selection actually changed, and then
 * rebinds every cell so that only the matching tab is shown as checked.
 */
package com.lannoren.appmakerstorenative.gadgets.promo

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox

import com.lannoren.appmakerstorenative.R

class PromoTabsAdapter(private val mContext: Context, private val mItems: List<Int>?) : RecyclerView.Adapter<PromoTabsAdapter.ViewHolder>() {
    /**
     * Holds a menu id from mItems, not a list position. For example, with items [2, 3], selecting
     * the first cell sets this to 2.
     */
    var currentTab = 0
    var onTabClickListener: OnTabClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.fragment_gadget_promo_tab_item, parent, false)
        val metrics = mContext.resources.displayMetrics
        val screenWidth = metrics.widthPixels
        // Splits the screen evenly between the tabs. For example, a 1080 px wide screen with 4
        // items gives each cell 270 px.
        view.layoutParams = RecyclerView.LayoutParams(screenWidth / itemCount, RecyclerView.LayoutParams.MATCH_PARENT)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val menuId = mItems!![position]
        var titleResId = 0
        var iconResId = 0
        // Menu ids 0 to 3 map to the all, new, hot and sale tabs respectively.
        when (menuId) {
            0 -> {
                titleResId = R.string.take_away_tab_all
                iconResId = R.drawable.ic_tab_all
            }
            1 -> {
                titleResId = R.string.take_away_tab_new
                iconResId = R.drawable.ic_tab_new
            }
            2 -> {
                titleResId = R.string.take_away_tab_hot
                iconResId = R.drawable.ic_tab_hot
            }
            3 -> {
                titleResId = R.string.take_away_tab_sale
                iconResId = R.drawable.ic_tab_sale
            }
        }
        holder.checkBox.isChecked = currentTab == menuId
        holder.checkBox.text = mContext.getString(titleResId)
        val icon = ContextCompat.getDrawable(mContext, iconResId)
        holder.checkBox.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null)
        // The item view is the CheckBox itself, so a click toggles its checked state before this
        // listener runs.
        holder.itemView.setOnClickListener {
            if (currentTab != menuId) {
                currentTab = menuId
                onTabClickListener?.onTabClicked(menuId)
            }
            // Always rebinding resets each checkbox to currentTab == menuId. This undoes the
            // toggle that happens when the user taps the tab that is already selected.
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return mItems?.size ?: 0
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The root view of the inflated layout must be a CheckBox, or this cast throws.
         */
        val checkBox: CheckBox = itemView as CheckBox

    }


    interface OnTabClickListener {
        fun onTabClicked(menuId: Int)
    }
}
