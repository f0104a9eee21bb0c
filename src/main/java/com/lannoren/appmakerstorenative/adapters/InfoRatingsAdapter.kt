/*
 * Lists an information item's ratings after an optional header, offsetting positions by one when
 * the header is set. setData replaces the whole list and redraws; the data starts empty, so only
 * the header, if any, shows before ratings arrive. Each rating row rebuilds its star strip on bind
 * as a new RatingView, sized from a dimension and given the gadget's image path.
 */
package com.lannoren.appmakerstorenative.adapters

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.realm.InfoRating
import com.lannoren.appmakerstorenative.view.RatingView

/**
 * The ratings of an information item under a header: name, stars (drawn with the gadget's rating
 * image) and comment of each.
 */
class InfoRatingsAdapter(private val context: Activity?, private val imagePath: String?) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var mHeaderView: View? = null
    private var mData: List<InfoRating> = emptyList()

    fun setHeaderView(headerView: View) {
        mHeaderView = headerView
        notifyDataSetChanged()
    }

    fun setData(ratings: List<InfoRating>) {
        mData = ratings
        notifyDataSetChanged()
    }

    private val headersCount: Int
        get() = if (mHeaderView == null) 0 else 1

    override fun getItemCount() = headersCount + mData.size

    override fun getItemViewType(position: Int) = if (position < headersCount) TYPE_HEADER else TYPE_RATING

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_HEADER) {
            // Reached only after setHeaderView, since the header type exists only while
            // mHeaderView is set.
            return object : RecyclerView.ViewHolder(mHeaderView!!) {}
        }
        return RatingViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_info_rating, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The header holder needs no binding, so only rating rows go on.
        if (holder !is RatingViewHolder) return
        // With a header, position 1 is rating 0.
        val rating = mData[position - headersCount]
        holder.tvName.text = rating.name
        holder.tvComment.text = rating.comment
        // Clearing first keeps a recycled row from showing the star strip of the rating it held
        // before.
        holder.llRating.removeAllViews()
        val imageSize = holder.itemView.resources.getDimensionPixelSize(R.dimen.info_gadget_rating_img_size)
        val ratingView = RatingView(context, imageSize, rating.rate)
        ratingView.loadImage(imagePath)
        holder.llRating.addView(ratingView)
    }

    private class RatingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvName)
        val llRating: LinearLayout = view.findViewById(R.id.llRating)
        val tvComment: TextView = view.findViewById(R.id.tvComment)
    }

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_RATING = 1
    }
}
