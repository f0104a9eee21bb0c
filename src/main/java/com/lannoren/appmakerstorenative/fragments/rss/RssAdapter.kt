/*
 * Binds a list of RSS items to RecyclerView rows that show a title, date, plain-text description,
 * optional picture and favourite star. The item list and favourite ids are set from outside. Only
 * replacing rssItems refreshes the list, so a change to favorites shows once rows are bound again.
 * Taps pass the row's item to onItemClick.
 */
package com.lannoren.appmakerstorenative.fragments.rss

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.realm.RssItem
import com.lannoren.appmakerstorenative.utils.getCompatTintedDrawable
import com.lannoren.appmakerstorenative.utils.setTextOrHide
import com.bumptech.glide.Glide
import org.jsoup.Jsoup
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RssAdapter(val context: Context) : RecyclerView.Adapter<ViewHolder>() {

    /**
     * Month names are always English, so day 5 of the third month prints as "5 March" followed by
     * the four-digit year.
     */
    private val dateFormat: SimpleDateFormat = SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH)

	var rssItems: List<RssItem>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var favorites: List<Long>? = null

    var onItemClick: ((RssItem) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.fragment_gadget_podcasts_list_item, parent, false)
        return ViewHolder(view)
    }

	override fun getItemCount(): Int {
		return rssItems?.size ?: 0
	}

	/**
	 * A null list gives null, but a position past the end of a non-null list still throws from
	 * List.get.
	 */
	fun getItem(position: Int): RssItem? {
		return rssItems?.get(position)
	}

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val rssItem = getItem(position) ?: return
        holder.tvTitle.text = rssItem.title
        // Zero or negative millis count as no publication date.
        if (rssItem.pubDateMillis > 0) {
            holder.tvDate.text = dateFormat.format(Date(rssItem.pubDateMillis))
        } else {
            // recycled holders may still show a previous item's date
            holder.tvDate.text = ""
        }
        // Jsoup drops the HTML markup so only its text is shown, and a null description is parsed
        // as an empty string.
        holder.tvDescription.setTextOrHide(Jsoup.parse(rssItem.description ?: "").text())
        holder.itemView.setOnClickListener {
            onItemClick?.invoke(rssItem)
        }
        val imageUrl = rssItem.urlImage
        // Null and empty URLs both hide the picture, so a recycled row does not keep the previous
        // item's image visible.
        if (imageUrl.isNullOrEmpty()) {
            holder.ivPicture.visibility = View.GONE
        } else {
            holder.ivPicture.visibility = View.VISIBLE
            Glide.with(context).load(imageUrl).into(holder.ivPicture)
        }
		// When favorites is null, no row is marked.
		val isFavorite = favorites?.contains(rssItem.id) ?: false
		if (isFavorite) {
			holder.ivFavoriteMark.visibility = View.VISIBLE
			val star = getCompatTintedDrawable(context, R.drawable.ic_star_filled)
			holder.ivFavoriteMark.setImageDrawable(star)
		} else {
			holder.ivFavoriteMark.visibility = View.GONE
		}
    }

}
