/*
 * Binds RealmBlogItem rows in a RecyclerView list. Each row shows the list title, an optional
 * picture loaded through Glider, and the creation time as a formatted date. Clicks go to the
 * inherited onItemClickListener along with the item.
 */
package com.lannoren.appmakerstorenative.gadgets.blog

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.BaseRealmAdapter
import com.lannoren.appmakerstorenative.data.gadget_item.RealmBlogItem
import com.lannoren.appmakerstorenative.utils.Glider

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class BlogMainAdapter(context: Context) : BaseRealmAdapter<RealmBlogItem>(context) {

    /**
     * One formatter is shared by all rows: day, full month name, year and 24-hour time, in the
     * device's default locale.
     */
    private val mDateFormat: SimpleDateFormat = SimpleDateFormat("d MMMM yyyy HH:mm", Locale.getDefault())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.fragment_gadget_blog_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(genericHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = genericHolder as ViewHolder
        val item = getItem(position)

        holder.tvTitle.text = item.listTitle

        val urlImage = item.originalPhoto
        // Visibility is set on both branches so that a recycled row never keeps the previous
        // item's picture or its space.
        if (!TextUtils.isEmpty(urlImage)) {
            holder.ivPicture.visibility = View.VISIBLE
            Glider.show(context, urlImage, holder.ivPicture)
        } else {
            holder.ivPicture.visibility = View.GONE
        }

        val updatedAt = item.createdAt
        // createdAt is treated as seconds and scaled to the milliseconds Date expects, so 90
        // becomes 90000 ms.
        val date = Date(1000 * updatedAt)
        holder.tvDate.text = mDateFormat.format(date)

        holder.itemView.setOnClickListener {
            // adapterPosition is read at click time so it reflects moves since binding. The item
            // is the one captured when the row was bound.
            onItemClickListener?.onItemClick(holder.adapterPosition, item)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivPicture: ImageView = itemView.findViewById(R.id.ivPicture)
        val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        val tvDate: TextView = itemView.findViewById(R.id.tvDate)
    }

}
