/*
 * Shows the discounts passed in as arguments and returns the tapped one to the host activity as
 * its result. newInstance stores the list under ARG_DISCOUNTS, onViewCreated reads it back into a
 * DiscountSpinnerAdapter, and onListItemClick puts the chosen Discount under ARG_DISCOUNT, sets
 * RESULT_OK and finishes the activity.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.process_order

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ListFragment
import android.view.View
import android.widget.ListView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.DiscountSpinnerAdapter
import com.lannoren.appmakerstorenative.data.realm.Discount
import com.lannoren.appmakerstorenative.view.ActionBarUtils

class TakeAwayDiscountChooserFragment : ListFragment() {

    companion object {
        val REQUEST_CODE = 12
        val ARG_DISCOUNT = "arg_discount"
        val ARG_DISCOUNTS = "arg_discounts"

        fun newInstance(discounts: ArrayList<Discount>) = TakeAwayDiscountChooserFragment().apply {
            arguments = Bundle().apply {
                putParcelableArrayList(ARG_DISCOUNTS, discounts)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ActionBarUtils.setTitle(activity, getString(R.string.additional_discount))

        val adapter = DiscountSpinnerAdapter(activity!!)
        // The fragment must be built through newInstance, because the non-null assertion on the
        // next line throws if the list argument is absent.
        val discounts = arguments?.getParcelableArrayList<Discount>(ARG_DISCOUNTS)
        adapter.setData(discounts!!)
        listAdapter = adapter
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        // The cast holds because the adapter was filled with Discount objects in onViewCreated.
        val item = listAdapter.getItem(position) as Discount

        val data = Intent()
        data.putExtra(ARG_DISCOUNT, item)
        activity?.setResult(Activity.RESULT_OK, data)
        activity?.finish()
    }
}
