/*
 * Grid adapter for a stamp card. items holds one image URL per stamp, nullable, and each position
 * binds one ImageView whose opacity depends on collectedCount.
 */
package com.lannoren.appmakerstorenative.gadgets.stamp

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.utils.Glider

/**
 * The stamp card as a grid: one image per stamp, the first collectedCount at full strength, the
 * rest faded.
 */
class StampDataAdapter(private val context: Activity?, private val items: ArrayList<String?>, private val collectedCount: Int)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_stamp, parent, false)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The root of item_stamp must itself be an ImageView, or this cast throws.
        val imageView = holder.itemView as ImageView
        // With collectedCount = 3 and 10 items, positions 0 to 2 get alpha 1 and positions 3 to 9
        // get alpha 0.3.
        imageView.alpha = if (position < collectedCount) 1f else 0.3f
        Glider.show(context, items[position], imageView)
    }

    override fun getItemCount() = items.size
}
