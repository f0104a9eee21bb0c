/*
 * Spinner adapter over the item's priced sizes, with one text row per size. Each row shows the
 * size name and, when the price is positive or the item asks for zero prices to be shown, the
 * price with two decimals and the currency. If the item has a discount, the row also shows the
 * price before the discount, worked back from the discounted price.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.process_order

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.realm.TakeAwayPrice

import java.util.Locale

class PricesSpinnerAdapter(
        resources: Resources,
        private val mTakeAwayGadgetItem: RealmTakeAwayItem,
        private val currency: String) : BaseAdapter() {
    private val data: List<TakeAwayPrice> = mTakeAwayGadgetItem.pricedSizes
    private val mInitialPriceLabel: String = resources.getString(R.string.take_away_initial_price)

    override fun getCount() = data.size

    override fun getItem(position: Int) = data[position]

    /**
     * Every row has id 0, so ids cannot tell sizes apart; use the position or getItem.
     */
    override fun getItemId(position: Int) = 0L

    /**
     * convertView is never reused, so each call inflates a new row.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, null, false)
        val price = getItem(position)
        val tvTitle = view.findViewById<TextView>(android.R.id.text1)
        val sb = StringBuilder()
        sb.append(price.name)
        // A price of zero or below shows only the name, unless isShowPriceIfZero is set.
        if(price.price > 0 || mTakeAwayGadgetItem.isShowPriceIfZero) {
            sb.append(" ").append(String.format(Locale.US, "%.2f", price.price)).append(" ").append(currency)
            if(mTakeAwayGadgetItem.discount > 0) {
                sb.append(" (").append(mInitialPriceLabel).append(" ")
                // Undoes a percentage discount. For example, 8.00 with discount 20 gives 8 * 100 /
                // 80 = 10.00.
                val initialPrice = price.price * 100/(100-mTakeAwayGadgetItem.discount)
                sb.append(String.format(Locale.US, "%.2f", initialPrice)).append(" ").append(currency).append(")")
            }
        }
        tvTitle.text = sb.toString()

        return view
    }
}
