/*
 * Binds event rows for a RecyclerView list. Each row shows the name, the start time formatted once
 * in init with the app's date order and optional timezone, a photo loaded with Glide when a large
 * photo URL exists, and a "new" badge for ids found in mNewStatuses. Row clicks are passed to the
 * base adapter's onItemClickListener.
 */
package com.lannoren.appmakerstorenative.gadgets.events

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.BaseRealmAdapter
import com.lannoren.appmakerstorenative.data.gadget_item.RealmEventsItem
import com.lannoren.appmakerstorenative.utils.AppContentSettings
import com.lannoren.appmakerstorenative.utils.TagLog
import com.bumptech.glide.Glide

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * mNewStatuses holds the ids of events to mark as new; each bind checks it with a linear contains.
 */
class EventsMainAdapter(context: Context, private val mNewStatuses: List<Long>) : BaseRealmAdapter<RealmEventsItem>(context) {
    private var mTimeFormat: SimpleDateFormat? = null

    init {
        // European format puts the day before the month; otherwise the month comes first. The time
        // is 24-hour in both cases.
        mTimeFormat = if (AppContentSettings.getInstance().isEuropeanFormat) SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ENGLISH)
        else SimpleDateFormat("MM.dd.yyyy HH:mm", Locale.ENGLISH)
        // A null or empty timezone setting leaves the formatter on the device's default zone.
        AppContentSettings.getInstance().timezone?.takeIf { !TextUtils.isEmpty(it) }?.let {
            try {
                mTimeFormat!!.timeZone = TimeZone.getTimeZone(it)
            } catch (e: Exception) {
                TagLog.e(this, "Timezone $it not correct ${e.message}")
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.fragment_gadget_events_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(genericHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = genericHolder as ViewHolder
        val item = getItem(position)
        holder.tvHeader.text = item.name

        // startAt is in seconds and is scaled to milliseconds for the formatter, so 1700 s becomes
        // 1,700,000 ms.
        val dateMs = item.startAt * 1000
        holder.tvDate.text = mTimeFormat!!.format(dateMs)

        val photoUrl = item.photo?.large

        // An empty or null URL hides the image view, so a recycled row does not leave a gap for a
        // missing photo.
        if (!TextUtils.isEmpty(photoUrl)) {
            holder.tvPhoto.visibility = View.VISIBLE
            Glide.with(context).load(photoUrl).into(holder.tvPhoto)
        } else {
            holder.tvPhoto.visibility = View.GONE
        }

        val isNew = mNewStatuses.contains(item.id)
        holder.tvIsNew.visibility = if (isNew) View.VISIBLE else View.GONE

        holder.itemView.setOnClickListener {
            // Reads adapterPosition when the click happens instead of the bound position, which
            // may be out of date after items move.
            onItemClickListener?.onItemClick(genericHolder.adapterPosition, item)
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvHeader: TextView = view.findViewById(android.R.id.text1)
        val tvDate: TextView = view.findViewById(android.R.id.text2)
        val tvPhoto: ImageView = view.findViewById(R.id.image)
        val tvIsNew: TextView = view.findViewById(R.id.buble)
    }
}
