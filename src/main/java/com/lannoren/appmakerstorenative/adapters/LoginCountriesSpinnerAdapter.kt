package com.lannoren.appmakerstorenative.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.lannoren.appmakerstorenative.data.realm.Country

/**
 * Country names for the profile spinners, in the order of the list (a live Realm result keeps it
 * current after notifyDataSetChanged). Each view is a TextView, which callers use for errors.
 */
class LoginCountriesSpinnerAdapter(private val context: Activity?, val data: List<Country>?) : BaseAdapter() {

    override fun getCount() = data?.size ?: 0

    /**
     * Called only for positions below getCount, which is 0 while data is null.
     */
    override fun getItem(position: Int): Country = data!![position]

    /**
     * The row id is the Country's id, not its position.
     */
    override fun getItemId(position: Int) = getItem(position).id

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            bind(position, convertView, parent, android.R.layout.simple_spinner_item)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
            bind(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item)

    private fun bind(position: Int, convertView: View?, parent: ViewGroup, layout: Int): View {
        // The cast holds because both platform layouts are TextViews. Without an activity, the
        // parent's context inflates.
        val view = (convertView ?: LayoutInflater.from(context ?: parent.context).inflate(layout, parent, false)) as TextView
        view.text = getItem(position).name
        return view
    }
}
