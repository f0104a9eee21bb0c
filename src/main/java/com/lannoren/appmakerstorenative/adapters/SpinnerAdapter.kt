/*
 * Gives a spinner a list of SpinnerItem titles. The closed view uses the platform spinner layout
 * and the open list uses its drop-down layout. Both go through one bind step, which reuses a
 * recycled TextView when there is one. SpinnerItem is Parcelable, so items can be put into a
 * Bundle or Intent. setData replaces the list and redraws.
 */
package com.lannoren.appmakerstorenative.adapters

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

/**
 * Titles for an action-bar spinner; an entry's item id is its SpinnerItem id.
 */
class SpinnerAdapter(private val context: Context?) : BaseAdapter() {

    class SpinnerItem(val id: Long, val title: String?) : Parcelable {

        /**
         * Writes the id, then the title. createFromParcel reads them back in the same order, so
         * the two must change together.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(id)
            dest.writeString(title)
        }

        override fun describeContents() = 0

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<SpinnerItem> {
                // Kotlin evaluates arguments left to right, so the long is read before the string,
                // which matches writeToParcel.
                override fun createFromParcel(source: Parcel) = SpinnerItem(source.readLong(), source.readString())

                override fun newArray(size: Int) = arrayOfNulls<SpinnerItem>(size)
            }
        }
    }

    private var mData: List<SpinnerItem> = emptyList()

    fun setData(data: List<SpinnerItem>) {
        mData = data
        notifyDataSetChanged()
    }

    override fun getCount() = mData.size

    override fun getItem(position: Int) = mData[position]

    override fun getItemId(position: Int) = mData[position].id

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            bind(position, convertView, parent, android.R.layout.simple_spinner_item)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
            bind(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item)

    private fun bind(position: Int, convertView: View?, parent: ViewGroup, layout: Int): View {
        // The cast holds because both platform spinner layouts used here have a TextView as their
        // root. A null context falls back to the parent's.
        val view = (convertView ?: LayoutInflater.from(context ?: parent.context).inflate(layout, parent, false)) as TextView
        view.text = mData[position].title
        return view
    }
}
