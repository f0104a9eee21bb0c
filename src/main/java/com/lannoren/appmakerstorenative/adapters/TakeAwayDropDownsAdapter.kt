/*
 * Feeds a spinner with the options of one drop-down. setData swaps in the list, and a null list
 * becomes empty. Both the closed and the open views are built by bind with the platform spinner
 * layouts. The currency given at construction is appended to priced options.
 */
package com.lannoren.appmakerstorenative.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.lannoren.appmakerstorenative.data.realm.TADropDownOption
import java.util.Locale

/**
 * The options of one order drop-down, each with its price when it has one ("Large (+1.50 EUR)").
 */
class TakeAwayDropDownsAdapter(private val currency: String?) : BaseAdapter() {

    private var mOptions: List<TADropDownOption> = emptyList()

    fun setData(options: List<TADropDownOption>?) {
        mOptions = options ?: emptyList()
        notifyDataSetChanged()
    }

    override fun getCount() = mOptions.size

    /**
     * getOrNull gives null for a position outside the list instead of throwing.
     */
    override fun getItem(position: Int): TADropDownOption? = mOptions.getOrNull(position)

    override fun getItemId(position: Int) = mOptions[position].id

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            bind(position, convertView, parent, android.R.layout.simple_spinner_item)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
            bind(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item)

    private fun bind(position: Int, convertView: View?, parent: ViewGroup, layout: Int): View {
        val view = (convertView ?: LayoutInflater.from(parent.context).inflate(layout, parent, false)) as TextView
        val option = mOptions[position]
        // Only a price above 0 adds the suffix; 0 or less shows the bare option text. Locale.US
        // fixes the decimal point, and a null currency leaves a space before the closing bracket.
        view.text = if (option.price > 0) {
            String.format(Locale.US, "%s (+%.2f %s)", option.option, option.price, currency ?: "")
        } else {
            option.option
        }
        return view
    }
}
