/*
 * Supplies discounts to a spinner-style `BaseAdapter`, with `setData` replacing the whole list and
 * refreshing. `getView` formats each row from the discount's name and percent. A discount whose id
 * equals `INIT_VALUE` is shown by name alone.
 */
package com.lannoren.appmakerstorenative.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.realm.Discount

class DiscountSpinnerAdapter(private val context: Context) : BaseAdapter() {

    private var mData: List<Discount>? = null

    fun setData(data: List<Discount>) {
        mData = data
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        // A null list counts as empty, but `getItem` still needs `setData` to have been called
        // first.
        return if (mData == null) 0 else mData!!.size
    }

    override fun getItem(i: Int): Discount {
        return mData!![i]
    }

    override fun getItemId(i: Int): Long {
        return getItem(i).id
    }

    override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
        val convertView = LayoutInflater.from(context).inflate(R.layout.fragment_process_order_discount_item, viewGroup, false)
        val tvTitle = convertView.findViewById<View>(R.id.tvTitle) as TextView

        val discount = getItem(i)
        // Id 0 marks the entry that shows only its name. Any other, say name "Student" with
        // percent 10, renders "Student", a line break, then the `take_away_discount` string
        // followed by " 10%".
        if (discount.id == INIT_VALUE.toLong()){
            tvTitle.text = discount.name
        } else {
            tvTitle.text = discount.name + "\n" + context.getString(R.string.take_away_discount) + " " + discount.percent + "%"
        }
        return convertView
    }

    companion object {
        val INIT_VALUE = 0
    }
}
