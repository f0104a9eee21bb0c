/*
 * Binds employee records held in a BaseRealmAdapter to RecyclerView rows, each showing an optional
 * photo, the name, the position text and an owner label. onCreateViewHolder inflates the row
 * layout once per holder and caches its views in ViewHolder. onBindViewHolder then fills those
 * cached views from getItem(position) and forwards row taps to onItemClickListener.
 */
package com.lannoren.appmakerstorenative.gadgets.employees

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
import com.lannoren.appmakerstorenative.data.gadget_item.RealmEmployeesItem
import com.lannoren.appmakerstorenative.utils.Glider

/**
 * Adapter for [EmployeesMainFragment]
 */
internal class EmployeesMainFragmentAdapter(context: Context) : BaseRealmAdapter<RealmEmployeesItem>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.fragment_gadget_employees_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(genericHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = genericHolder as ViewHolder
        val item = getItem(position)
        // The listener reads holder.adapterPosition when the tap happens, not the position at bind
        // time, so the index it reports follows later moves; the item it passes is still the one
        // captured at bind time.
        holder.itemView.setOnClickListener {
            onItemClickListener?.onItemClick(holder.adapterPosition, item)
        }

        // If the photo is null or its large URL is null or empty, the image view is set to GONE,
        // so the row collapses instead of keeping a blank slot.
        val urlImage = item.photo?.large
        if (!TextUtils.isEmpty(urlImage)) {
            holder.imageView.visibility = View.VISIBLE
            Glider.show(context, urlImage, holder.imageView)
        } else {
            holder.imageView.visibility = View.GONE
        }
        holder.tvTitle.text = item.name
        holder.tvEmployeePosition.text = item.employeePosition
        // Both branches set the text because views are recycled. Without clearing it, a non-owner
        // row could keep the owner label from an earlier bind.
        if (item.isOwner) {
            holder.textViewIsOwner.setText(R.string.owner)
        } else {
            holder.textViewIsOwner.text = null
        }
    }

    /**
     * The view lookups run once, when the holder is created, so binding only writes to views that
     * are already cached.
     */
    private inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.imageViewEmployeesMainFragmentItem) as ImageView
        val tvTitle: TextView = view.findViewById(R.id.textViewTitleEmployeesMainFragmentItem) as TextView
        val tvEmployeePosition: TextView = view.findViewById(R.id.textViewEmployeesPositionEmployeesMainFragmentItem) as TextView
        val textViewIsOwner: TextView = view.findViewById(R.id.textViewIsOwnerEmployeesMainFragmentItem) as TextView
    }
}
