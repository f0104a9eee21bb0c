/*
 * Keeps a sorted list of menu entries for a RecyclerView and turns a row tap into that entry's id
 * for one listener. Entries come in through addMenuItem, which swaps out any entry with the same
 * id, re-sorts the list and redraws it. onBindViewHolder fills the platform two-line row and hides
 * the second line when the subtitle is null. Each click looks up the listener at the moment it
 * happens, so the listener can be set before or after rows are shown.
 */
package com.lannoren.appmakerstorenative.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lannoren.appmakerstorenative.R

/**
 * The profile menu, ordered by item id. The profile item (id 0) is always there; adding an item
 * whose id is already listed replaces it.
 */
class LoginProfileMenuAdapter(context: Context?) : RecyclerView.Adapter<LoginProfileMenuAdapter.ViewHolder>() {

    interface OnItemClickListener {
        fun onClick(menuId: Int)
    }

    class ProfileMenuItem(val id: Int, val title: String) {
        var subtitle: String? = null
    }

    private val mItems = ArrayList<ProfileMenuItem>()
    private var mOnItemClickListener: OnItemClickListener? = null

    init {
        if (context != null) {
            // With a null context no profile entry is added, so the list starts empty.
            mItems.add(ProfileMenuItem(0, context.getString(R.string.profile)))
        }
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        mOnItemClickListener = listener
    }

    fun addMenuItem(item: ProfileMenuItem) {
        // Removing the old entry first keeps ids unique. For example, adding id 2 while ids 0, 2
        // and 5 are listed leaves three rows, not four.
        mItems.removeAll { it.id == item.id }
        mItems.add(item)
        // Ids are unique after the removal, so this gives a plain ascending order by id.
        mItems.sortBy { it.id }
        notifyDataSetChanged()
    }

    override fun getItemCount() = mItems.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mItems[position]
        holder.tvTitle.text = item.title
        holder.tvSubtitle.text = item.subtitle
        // GONE lets a title-only row shrink. The visibility is set on every bind, so a recycled
        // row does not keep the state of the row it showed before.
        holder.tvSubtitle.visibility = if (item.subtitle == null) View.GONE else View.VISIBLE
        holder.itemView.setOnClickListener { mOnItemClickListener?.onClick(item.id) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(android.R.id.text1)
        val tvSubtitle: TextView = view.findViewById(android.R.id.text2)
    }
}
