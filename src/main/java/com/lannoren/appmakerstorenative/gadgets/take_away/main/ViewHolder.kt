/*
 * Keeps direct references to the child views of one take-away item row, so binding code can set
 * them without searching the view tree again. All lookups run once, when the holder is built. Each
 * result is cast to a non-null widget type, so the item layout must have every one of these ids
 * with a matching widget type, or construction throws.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.main

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lannoren.appmakerstorenative.R

class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val imageView: ImageView = itemView.findViewById(R.id.image) as ImageView
    /**
     * The title uses the platform id android.R.id.text1 rather than an app resource id, so the
     * item layout has to declare that id.
     */
    val tvTitle: TextView = itemView.findViewById(android.R.id.text1) as TextView
    val tvPrice: TextView = itemView.findViewById(R.id.take_away_price) as TextView
    val tvSubtitle: TextView = itemView.findViewById(R.id.text_view_subtitle) as TextView
    val tvBarcode1: TextView = itemView.findViewById(R.id.tvBarcode1) as TextView
    /**
     * Both cart buttons are typed as plain View, so any widget with these ids fits.
     */
    val btnRemoveFromCart: View = itemView.findViewById(R.id.btnRemoveFromCart) as View
    val btnAddToCart: View = itemView.findViewById(R.id.btnAddToCart) as View
    val tvDiscount: TextView = itemView.findViewById(R.id.tvDiscount) as TextView
    val tvDiscountLabel: TextView = itemView.findViewById(R.id.tvDiscountLabel) as TextView
    val tvStatus: TextView = itemView.findViewById(R.id.tvStatus) as TextView
    val tvPiecesInPack: TextView = itemView.findViewById(R.id.tvPiecesInPack) as TextView
    val tvPiecesInPackLabel: TextView = itemView.findViewById(R.id.tvPiecesInPackLabel) as TextView
    /**
     * This is cast to ViewGroup, so the view with this id must be a container.
     */
    val rootContainer: ViewGroup = itemView.findViewById(R.id.rootContainer) as ViewGroup
    val tvQuantity: TextView = itemView.findViewById(R.id.tvQuantity) as TextView
    val tvQuantityLabel: TextView = itemView.findViewById(R.id.tvQuantityLabel) as TextView
    val tvCountInCart: TextView = itemView.findViewById(R.id.tvCountInCart) as TextView
    val tvTotalCountInCart: TextView = itemView.findViewById(R.id.tvTotalCountInCart) as TextView
    val tvSaleBadge: TextView = itemView.findViewById(R.id.tvSale) as TextView
    val saleBadgeContainer: ViewGroup = itemView.findViewById(R.id.llSaleBadge) as ViewGroup
    val tvBaseQty: TextView = itemView.findViewById(R.id.tvBaseQty) as TextView
}
