/*
 * Shows Aparat items from a Realm-backed list in a RecyclerView, choosing one of two row layouts
 * from the url type given at construction. Both layouts must contain views with the ids text1 and
 * icon, which ViewHolder looks up once per row. Binding fills the title, loads the image with
 * Glide and forwards row clicks to the onItemClickListener reached through BaseRealmAdapter.
 */
package com.lannoren.appmakerstorenative.gadgets.aparat

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.BaseRealmAdapter
import com.lannoren.appmakerstorenative.data.gadget_item.RealmAparatItem
import com.bumptech.glide.Glide

class AparatListAdapter(context: Context, private val mUrlType: String) : BaseRealmAdapter<RealmAparatItem>(context) {

    /**
     * Exact, case-sensitive match, so any other value such as "channel" selects the plain item
     * layout.
     */
    private val isVideoType: Boolean
        get() = "video" == mUrlType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        if (isVideoType) {
            view = inflater.inflate(R.layout.youtube_grid_item, parent, false)
        } else {
            view = inflater.inflate(R.layout.fragment_gadget_aparat_item, parent, false)
        }
        return ViewHolder(view)
    }

    override fun onBindViewHolder(genericHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = genericHolder as ViewHolder
        val item = getItem(position)
        holder.tvTitle.text = item.title
        // The placeholder drawable shows until the image loads.
        Glide.with(context).load(item.image).placeholder(R.drawable.video_placeholder).into(holder.ivPicture)
        holder.itemView.setOnClickListener {
            if (onItemClickListener != null) {
                // Reads adapterPosition at click time, not the bound position, so the index
                // reflects the adapter's current state, while item stays the one captured at bind
                // time.
                onItemClickListener!!.onItemClick(genericHolder.adapterPosition, item)
            }
        }
    }


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * If a layout lacks either id, findViewById returns null and the cast throws when the
         * holder is built.
         */
        var tvTitle: TextView = itemView.findViewById<View>(android.R.id.text1) as TextView
        var ivPicture: ImageView = itemView.findViewById<View>(android.R.id.icon) as ImageView

    }

}
