/*
 * Loads information items page by page over the network, passing location, search text, category
 * and page to InformationGadgetRequest and running it through the spice manager. Callbacks get the
 * loading state around the request, then the gadget info, then the items. The items replace the
 * adapter data when page is null and are appended otherwise. Location only arrives through
 * onLocationReady and affects later loads. destroy clears the context and callbacks so that late
 * responses are ignored.
 */
package com.lannoren.appmakerstorenative.gadgets.information.dataProvider

import android.app.Activity
import android.location.Location
import android.view.Menu
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.InformationGadgetRequest
import com.lannoren.appmakerstorenative.data.realm.RealmGadget

class NetworkDataProvider(var context: Activity?, val spiceManager: AppSpiceManager?,
                          gadgetId: Long, callbacks : DataProviderCallbacks?,
                          isLocationFilter: Boolean, isShowMore: Boolean)
    : BaseDataProvider(gadgetId, callbacks, isLocationFilter, isShowMore) {

    private var currentLocation: Location? = null

    override fun load(page: Int?) {
        callbacks?.startLoading(true)
        val query = if (hasSearchQuery()) filterString else null
        // At root level (0) the category_id entry becomes null.
        val categoryIdString = if (categoryId != 0L) categoryId else null

        // A null page means the first page, sent as "1". The page size is fixed at 20.
        val map = mapOf<String, String?>(
                        "latitude" to currentLocation?.latitude?.toString(),
                        "longitude" to currentLocation?.longitude?.toString(),
                        "search[text]" to query,
                        "per_page" to "20",
                        "page" to (page ?: 1).toString(),"category_id" to categoryIdString?.toString()
                )
        val request = InformationGadgetRequest(gadgetId,
                map as Map<String, String>)
        spiceManager?.execute(request, object : BaseErrorRequestListener<RealmGadget>(context) {

            override fun onRequestFinished(success: Boolean) {
                super.onRequestFinished(success)
                callbacks?.startLoading(false)
            }

            override fun onRequestSuccess(gadget: RealmGadget?) {
                super.onRequestSuccess(gadget)
                // context is nulled by destroy, so responses that arrive after destroy stop here.
                if (context == null || gadget == null) {
                    return
                }

                callbacks?.updateGadgetInfo(gadget)
                // Only a null page counts as a fresh load that replaces data. An explicit page,
                // even 1, appends.
                processGadgetData(gadget, page == null)
            }
        })
    }

    internal fun processGadgetData(gadget: RealmGadget, replaceResults: Boolean) {
        val informationItems = gadget.contentItems as List<RealmInformationItem>?
        if (replaceResults)
            callbacks?.setAdapterData(informationItems)
        else if (informationItems != null)
            callbacks?.addAdapterData(informationItems)
    }

    override fun onLocationReady(currentLocation: Location) {
        // Stored only. It takes effect on the next load call.
        this.currentLocation = currentLocation
    }

    override fun initMenu(menu: Menu) {
        // no menu items for network data
    }

    override fun destroy() {
        super.destroy()
        this.context = null
    }


}
