/*
 * Lists guest status entries for one event in a RecyclerView, framed by an optional header with
 * the event's details and an optional footer that renders its description in a web view. Positions
 * run from the header, when eventsItem is set, through the data rows to the footer, when the
 * description is non-empty. Assigning data, eventsItem or peopleCount redraws the whole list. A
 * refuse button on a row passes that row's entry to refusedListener. The header date uses the
 * timezone from app content settings.
 */
package com.lannoren.appmakerstorenative.gadgets.events

import android.content.Context
import android.content.res.Resources
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.entity.EventsCheckGuestStatusResponse
import com.lannoren.appmakerstorenative.data.gadget_item.RealmEventsItem
import com.lannoren.appmakerstorenative.glide_transformations.LogoTransformation
import com.lannoren.appmakerstorenative.utils.AppContentSettings
import com.lannoren.appmakerstorenative.utils.Glider
import com.lannoren.appmakerstorenative.utils.ListUtils
import com.lannoren.appmakerstorenative.utils.TagLog
import com.lannoren.appmakerstorenative.view.CustomWebView
import com.bumptech.glide.Glide

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * When mShowAllUsers is true, only the current user's row can offer the refuse button. When
 * mHideAttendButton is true, the header hides the participant count.
 */
class EventsStatusAdapter(
    private val mContext: Context,
    private val mShowAllUsers: Boolean,
    private val mHideAttendButton: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * A null list counts as zero rows in getItemCount.
     */
    var data: EventsCheckGuestStatusResponse.EventsCheckGuestStatusResponseList? = null
        set(data) {
            field = data

            notifyDataSetChanged()
        }
    /**
     * Decides whether the header exists, and together with its description whether the footer
     * exists, so changing it shifts every row position.
     */
    var eventsItem: RealmEventsItem? = null
        set(eventsItem) {
            field = eventsItem

            notifyDataSetChanged()
        }

    /**
     * Shown in the header only when mHideAttendButton is false.
     */
    var peopleCount: Int = 0
        set(peopleCount) {
            field = peopleCount

            notifyDataSetChanged()
        }
    private val mInflater: LayoutInflater

    private val mTimeFormat: SimpleDateFormat

    /**
     * Data row i sits at adapter position i plus this value.
     */
    private val headersCount: Int
        get() = if (eventsItem == null) 0 else 1

    // The footer shows the event description, so it exists only when there is one
    private val footersCount: Int
        get() = if (eventsItem != null && !TextUtils.isEmpty(eventsItem!!.description))
            1
        else
            0

    /**
     * While null, refuse clicks do nothing.
     */
    var refusedListener: EventsRefusedListener? = null

    init {
        // Produces two lines of text: weekday, day, month name and year, then hours and minutes.
        mTimeFormat = SimpleDateFormat("E, d MMMM yyy\nHH:mm", Locale.getDefault())

        val settings = AppContentSettings.getInstance()
        val timezoneValue = settings.timezone
        // With an empty setting, the formatter keeps the device's default timezone.
        if (!TextUtils.isEmpty(timezoneValue)) {
            try {
                val timezone = TimeZone.getTimeZone(timezoneValue)
                mTimeFormat.timeZone = timezone
            } catch (e: Exception) {
                TagLog.e(
                    mTimeFormat,
                    "Timezone " + timezoneValue + " not correct " + e.message
                )
            }

        }
        mInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun getItemViewType(position: Int): Int {
        // Example: with eventsItem set, a description present and three entries, itemCount is 5,
        // so position 0 is the header, 1 to 3 are items and 4 is the footer.
        return if (position < headersCount) VIEW_TYPE_HEADER else if (footersCount > 0 && position >= itemCount - footersCount) VIEW_TYPE_FOOTER else VIEW_TYPE_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        // Any type other than the three constants from getItemViewType throws.
        when (viewType) {
            VIEW_TYPE_ITEM -> {
                val convertView = mInflater.inflate(
                    R.layout.fragment_gadget_events_status_item,
                    parent,
                    false
                )
                holder = ViewHolder(convertView)
            }
            VIEW_TYPE_HEADER -> {
                val header = mInflater.inflate(
                    R.layout.fragment_gadget_events_detail_list_header,
                    parent,
                    false
                )
                holder = HeaderViewHolder(header)
            }
            VIEW_TYPE_FOOTER -> {
                val footer = mInflater.inflate(
                    R.layout.fragment_gadget_events_detail_list_footer,
                    parent,
                    false
                )
                holder = FooterViewHolder(footer)
            }
            else -> throw RuntimeException("Unknown type of view holder")
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = holder.itemViewType
        when (viewType) {
            VIEW_TYPE_ITEM -> setItemView(holder as ViewHolder, position)
            VIEW_TYPE_HEADER -> setHeaderView(holder as HeaderViewHolder, position)
            VIEW_TYPE_FOOTER -> setFooterView(holder as FooterViewHolder, position)
        }
    }

    fun getItem(i: Int): EventsCheckGuestStatusResponse? {
        // Maps an adapter position to a data index, so position 1 reads entry 0 when a header is
        // present. It is only meaningful for item positions, and it returns null while data is
        // null.
        return data?.get(i - headersCount)
    }

    private fun setItemView(holder: ViewHolder, position: Int) {
        val data = getItem(position)

        if (data != null) {
            holder.tvEmail.text = data.email
            try {
                // Status text is looked up by the resource name built from the status value
                val status = mContext.getString(R.string.events_) + data.status
                val statusId = mContext.resources.getIdentifier(
                    status,
                    EventsStatusAdapter.STRING, mContext.packageName
                )
                // getIdentifier returns 0 when no resource matches, and then the status view keeps
                // whatever text it had before, possibly from a recycled row.
                if (statusId != 0) {
                    holder.tvStatus.setText(statusId)
                }
            } catch (e: Resources.NotFoundException) {
                e.printStackTrace()
            }

            val message = data.message
            // Visibility is set in both branches because a recycled holder may carry state from
            // another row.
            if (!TextUtils.isEmpty(message)) {
                holder.tvMessage.visibility = View.VISIBLE
                holder.tvMessage.text = message
            } else {
                holder.tvMessage.visibility = View.GONE
            }

            // In show-all mode the button belongs only to the signed-in user's own row. Otherwise
            // every row goes through initRefusedButton.
            if (mShowAllUsers) {
                if (data.isCurrentUser) {
                    initRefusedButton(holder, data)
                } else {
                    holder.btnRefuse.visibility = View.GONE
                }
            } else {
                initRefusedButton(holder, data)
            }

            val photo = data.photo
            val avatar = photo.original
            // An empty original photo URL hides the avatar instead of leaving an old image in a
            // recycled view.
            if (!TextUtils.isEmpty(avatar)) {
                holder.ivAvatar.visibility = View.VISIBLE
                Glider.show(mContext, avatar, holder.ivAvatar)
            } else {
                holder.ivAvatar.visibility = View.GONE
            }
        }
    }

    override fun getItemCount(): Int {
        // The total adds the header and footer slots, so it can be nonzero even with no data.
        val count = if (data != null) data!!.size else 0
        return headersCount + count + footersCount
    }

    private fun initRefusedButton(holder: ViewHolder, data: EventsCheckGuestStatusResponse) {
        // Rows whose status is exactly "refused" or "can_not_go" get no button. Every other status
        // shows it.
        if (data.status == "refused" || data.status == "can_not_go") {
            holder.btnRefuse.visibility = View.GONE
        } else {
            holder.btnRefuse.visibility = View.VISIBLE
            // The click listener is replaced on each bind, so it always reports the entry bound to
            // this holder now. The listener field is read at click time, not at bind time.
            holder.btnRefuse.setOnClickListener {
                if (refusedListener != null) {
                    refusedListener!!.refusedAttend(data)
                }
            }
        }
    }

    private fun setFooterView(holder: FooterViewHolder, position: Int) {
        // A footer is only created when eventsItem is non-null with a non-empty description, which
        // makes the non-null assertion hold.
        holder.webView.loadData(eventsItem!!.description)
    }

    private fun setHeaderView(holder: HeaderViewHolder, position: Int) {
        // A header position exists only while eventsItem is non-null.
        holder.tvTitle.text = eventsItem!!.name

        if (!ListUtils.isEmpty(eventsItem!!.groupStatuses)) {
            holder.llGroupStatuses.visibility = View.VISIBLE
            val builder = StringBuilder()
            // Null group statuses are skipped. Each message ends with a newline, so the text ends
            // with one too.
            for (groupStatus in eventsItem!!.groupStatuses) {
                if (groupStatus != null) {
                    builder.append(groupStatus.message).append("\n")
                }
            }
            holder.tvGroupStatusBody.text = builder
        } else {
            holder.llGroupStatuses.visibility = View.GONE
        }

        if (TextUtils.isEmpty(eventsItem!!.address)) {
            holder.tvAddress.visibility = View.GONE
        } else {
            holder.tvAddress.visibility = View.VISIBLE
            holder.tvAddress.text = eventsItem!!.address
        }
        // startAtMillis is treated as epoch milliseconds and rendered with the formatter's
        // configured timezone.
        holder.tvDate.text = mTimeFormat.format(Date(eventsItem!!.startAtMillis))
        val imageUrl = eventsItem!!.imageUrl
        if (TextUtils.isEmpty(imageUrl)) {
            holder.tvImage.visibility = View.GONE
        } else {
            holder.tvImage.visibility = View.VISIBLE
            // The event image is loaded as a bitmap and passed through LogoTransformation before
            // display.
            Glide.with(mContext)
                .load(eventsItem!!.imageUrl)
                .asBitmap()
                .transform(LogoTransformation(mContext))
                .into(holder.tvImage)
        }

        // Hides the count and its label together, so neither appears without the other.
        if (mHideAttendButton) {
            holder.tvParticipantsCount.visibility = View.GONE
            holder.tvParticipantsCountLabel.visibility = View.GONE
        } else {
            holder.tvParticipantsCount.visibility = View.VISIBLE
            holder.tvParticipantsCountLabel.visibility = View.VISIBLE
            holder.tvParticipantsCount.text = peopleCount.toString()
        }
    }

    /**
     * Implemented by the screen that owns this adapter, which receives the entry whose refuse
     * button was tapped.
     */
    interface EventsRefusedListener {
        fun refusedAttend(response: EventsCheckGuestStatusResponse)
    }

    /**
     * Holds the views that setHeaderView fills. The participant label is looked up in init rather
     * than inline, with the same effect.
     */
    class HeaderViewHolder(header: View) : RecyclerView.ViewHolder(header) {
        val tvAddress: TextView = itemView.findViewById(R.id.address)
        val tvTitle: TextView = itemView.findViewById(R.id.header)
        val tvDate: TextView = itemView.findViewById(R.id.date)
        val tvImage: ImageView = itemView.findViewById(R.id.image)
        val tvParticipantsCount: TextView = itemView.findViewById(R.id.participants_count)
        val tvParticipantsCountLabel: TextView
        val llGroupStatuses: LinearLayout = itemView.findViewById(R.id.llGroupStatuses)
        val tvGroupStatusBody: TextView = itemView.findViewById(R.id.tvStatusBody)

        init {
            tvParticipantsCountLabel = itemView.findViewById(R.id.participants_count_label)
        }
    }

    class FooterViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        /**
         * The footer's only content is the event description, which setFooterView loads.
         */
        val webView: CustomWebView = itemView.findViewById(R.id.description)
    }

    class ViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        /**
         * Caches every view setItemView touches, so binding does no lookups.
         */
        val tvEmail: TextView = itemView.findViewById(R.id.events_email)
        val tvStatus: TextView = itemView.findViewById(R.id.events_status)
        val tvMessage: TextView = itemView.findViewById(R.id.events_message)
        val btnRefuse: Button = itemView.findViewById(R.id.events_button_refuse)
        val ivAvatar: ImageView = itemView.findViewById(R.id.events_avatar)
    }

    companion object {

        /**
         * Distinct view type ids returned by getItemViewType and switched on in onCreateViewHolder
         * and onBindViewHolder.
         */
        const val VIEW_TYPE_ITEM = 0
        const val VIEW_TYPE_HEADER = 1
        const val VIEW_TYPE_FOOTER = 2
        /**
         * Resource type name passed to getIdentifier when resolving a status string.
         */
        const val STRING = "string"
    }
}
