/*
 * Ties one TADropDown to two views: a spinner row with a title, and a summary row (topView) with a
 * label and an amount. The constructor fills the spinner from the drop-down's options, stores the
 * chosen option, and then calls the optional listener so the owner can react. The summary row
 * starts hidden because the amount starts at zero. setAmount shows the row only for a non-zero
 * price, and setVisible shows or hides both rows together.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.process_order

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView

import com.lannoren.appmakerstorenative.adapters.TakeAwayDropDownsAdapter
import com.lannoren.appmakerstorenative.data.realm.TADropDown
import com.lannoren.appmakerstorenative.data.realm.TADropDownOption
import com.bikinapp.apps.appSTIETenggarong.R

import java.util.Locale

class DropDownHolder
    (
    val topView: View,
    val spinnerView: View,
    val taDropDown: TADropDown,
    val currency: String?,
    onDropDownSelectedListener: (() -> Unit)?
) {

    val tvTitle = spinnerView.findViewById<TextView>(R.id.tvTitle)
    val spinner = spinnerView.findViewById<Spinner>(com.lannoren.appmakerstorenative.R.id.spinner)
    // Stays null until the spinner reports a selection, and is then the adapter item at the
    // selected position.
    var selectedOption: TADropDownOption?=null

    //views in topView
    val tvLabel = topView.findViewById<TextView>(com.lannoren.appmakerstorenative.R.id.tvLabel)
    val tvAmount = topView.findViewById<TextView>(com.lannoren.appmakerstorenative.R.id.tvAmount)

    // setAmount(0f) leaves topView hidden until a non-zero amount is set.
    init {
        setLabel(taDropDown.name)
        setAmount(0f)
        tvTitle.text = taDropDown.name
        val adapter = TakeAwayDropDownsAdapter(currency)
        spinner.adapter = adapter
        adapter.setData(taDropDown.options)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The option is stored before the listener runs, so the listener can read
                // selectedOption.
                selectedOption = adapter.getItem(position)
                onDropDownSelectedListener?.invoke()
            }

            // Leaving this empty keeps the last selectedOption when nothing is selected.
            override fun onNothingSelected(parent: AdapterView<*>) {

            }

        }
    }

    // GONE removes both rows from the layout, not just from sight.
    fun setVisible(visible: Boolean) {
        if (visible) {
            spinnerView.visibility = View.VISIBLE
            topView.visibility = View.VISIBLE
        } else {
            spinnerView.visibility = View.GONE
            topView.visibility = View.GONE
        }
    }

    // For example, "Size" becomes "Size:".
    fun setLabel(label: String) {
        tvLabel.text = "$label:"
    }

    // Zero hides the row instead of showing 0.00. For example, 2.5f with currency "EUR" gives
    // "2.50 EUR", and Locale.US keeps the dot as decimal separator.
    fun setAmount(price: Float) {
        if (price == 0f) {
            topView.visibility = View.GONE
        } else {
            topView.visibility = View.VISIBLE
            tvAmount.text = String.format(Locale.US, "%.2f %s", price, currency)
        }
    }


}
