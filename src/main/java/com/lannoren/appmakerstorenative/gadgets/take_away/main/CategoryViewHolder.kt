/*
 * Holds the views of one category entry of a RecyclerView. They are looked up by id once, when the
 * holder is built, so binding code can reuse them.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.main

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lannoren.appmakerstorenative.R

/**
 * A category row or tile of the shop's list.
 */
class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Each lookup needs the inflated layout to have a view of that id and type. A null result
     * fails the non-null property when the holder is constructed.
     */
    val imageView: ImageView = itemView.findViewById(R.id.image)
    val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
    val tvSubtitle: TextView = itemView.findViewById(R.id.tvSubtitle)
    val tvCount: TextView = itemView.findViewById(R.id.tvCount)
    val rootContainer: ViewGroup = itemView.findViewById(R.id.rootContainer)
}
