/*
 * Shows the user's saved delivery locations in a list and opens an editor for adding or changing
 * one. Once the view exists, onViewCreated builds the adapter and then fetches the locations,
 * because the fetch reads the adapter's item count. The fetched list goes straight into the
 * adapter. Results from the editor come back through onActivityResult and are passed to the
 * adapter. The adapter lives in a field, so it survives view recreation and keeps any items it
 * already holds.
 */
package com.lannoren.appmakerstorenative.fragments

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.DeliveryLocationsAdapter
import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.DeliveryLocationsRequest
import com.lannoren.appmakerstorenative.view.ActionBarUtils

class MyDeliveryLocationsFragment : BaseAppFragment(), View.OnClickListener {

    private var btnCreateLocation: Button? = null
    private var mAdapter: DeliveryLocationsAdapter? = null
    private var rvDeliveryLocations: RecyclerView? = null
    private var flProgressContainer: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_my_delivery_locations, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        btnCreateLocation = view.findViewById(R.id.btnCreateLocation) as Button
        // The progress overlay belongs to the hosting activity, not to this fragment's layout, so
        // it is looked up on the activity.
        flProgressContainer = activity!!.findViewById(android.R.id.progress)
        rvDeliveryLocations = view.findViewById(R.id.rvDeliveryLocations) as RecyclerView
        btnCreateLocation?.setOnClickListener(this)
        // This must run before fetchDeliveryLocations, which dereferences mAdapter with !!.
        initRecyclerView()
        fetchDeliveryLocations()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        ActionBarUtils.setTitle(activity, getString(R.string.my_delivery_addresses))
    }

    private fun initRecyclerView() {
        // Reused when the view is recreated, so items already loaded reappear at once while the
        // fetch refreshes them.
        if (mAdapter == null) {
            mAdapter = DeliveryLocationsAdapter(activity!!, this::startDeliveryLocationFragment)
            mAdapter?.showEditIcon = true
        }
        rvDeliveryLocations?.let { recyclerView ->
            recyclerView.addItemDecoration(DividerItemDecoration(activity!!, DividerItemDecoration.VERTICAL))
            recyclerView.itemAnimator = DefaultItemAnimator()
            recyclerView.layoutManager = LinearLayoutManager(activity)
            // Disabled so the list scrolls smoothly when it is placed inside a scrolling parent.
            recyclerView.isNestedScrollingEnabled = false
            recyclerView.adapter = mAdapter
        }
    }

    private fun startDeliveryLocationFragment(location: DeliveryLocation?) {
        // Request code 0 is the only one used, and a null location opens the editor in create
        // mode.
        DeliveryLocationFragment.startInActivityForResult(this, 0, location, false)
    }

    private fun fetchDeliveryLocations() {
        // The spinner shows only when the list is empty; on a refresh the existing rows stay
        // visible.
        if (mAdapter!!.itemCount == 0) {
            flProgressContainer?.visibility = View.VISIBLE
        }
        spiceManager.execute(DeliveryLocationsRequest(), object : BaseErrorRequestListener<DeliveryLocation.DeliveryLocationList>(activity) {
            // Runs on success and on failure alike, so the overlay never stays stuck on screen.
            override fun onRequestFinished(success: Boolean) {
                super.onRequestFinished(success)
                flProgressContainer?.visibility = View.GONE
            }

            override fun onRequestSuccess(deliveryLocations: DeliveryLocation.DeliveryLocationList?) {
                super.onRequestSuccess(deliveryLocations)
                mAdapter?.data = deliveryLocations
            }
        })
    }

    override fun onClick(view: View) {
        startDeliveryLocationFragment(null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result is forwarded whatever its requestCode, since this fragment launches only one
        // kind of request.
        mAdapter?.processActivityResult(resultCode, data)
    }

    companion object {
        fun newInstance(): MyDeliveryLocationsFragment {
            val args = Bundle()
            val fragment = MyDeliveryLocationsFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
