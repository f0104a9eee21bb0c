/*
 * Binds RealmRadioItem rows into a RecyclerView, showing each station's title and a play or pause
 * icon. The adapter keeps one playing id: setPlayingStatus stores it and rebinds every row, and
 * onBindViewHolder shows pause only on the row whose id matches. Clicks go to the base adapter's
 * onItemClickListener.
 */
package com.lannoren.appmakerstorenative.gadgets.radio

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.BaseRealmAdapter
import com.lannoren.appmakerstorenative.data.gadget_item.RealmRadioItem

class RadioListAdapter(context: Context) : BaseRealmAdapter<RealmRadioItem>(context) {
    /**
     * Starts at -1, so no row shows pause until setPlayingStatus is called, unless an item's id is
     * itself -1.
     */
    private var mLastPlayingId = -1L
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.fragment_gadget_radio_list_item, parent, false))
    }

    override fun onBindViewHolder(genericHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = genericHolder as ViewHolder
        // The !! throws if the base adapter returns null for this position.
        val item = getItem(position)!!
        holder.tvTitle.setText(item.listTitle)
        // The position is read from the holder at click time, so a moved row reports its current
        // index, while item is the one captured at bind time.
        holder.itemView.setOnClickListener(View.OnClickListener { if (onItemClickListener != null) onItemClickListener!!.onItemClick(genericHolder.adapterPosition, item) })
        val isPlaying = item.id == mLastPlayingId
        if (isPlaying) {
            holder.ivStatus.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_media_pause))
        } else {
            holder.ivStatus.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_media_play))
        }
    }

    fun setPlayingStatus(id: Long) {
        mLastPlayingId = id
        // Every row is rebound because both the previously playing row and the new one must swap
        // icons.
        notifyDataSetChanged()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The inflated layout must hold a TextView at android.R.id.text1 and an ImageView at
         * R.id.status, or these casts throw when the holder is created.
         */
        val tvTitle = view.findViewById<View>(android.R.id.text1) as TextView
        val ivStatus: ImageView
        init {
            this.ivStatus = view.findViewById<View>(R.id.status) as ImageView
        }
    }
}
