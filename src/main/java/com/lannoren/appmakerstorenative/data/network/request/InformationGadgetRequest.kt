/*
 * Loads a single gadget by its id from the shared API service, passing along any optional query
 * parameters, and yields null whenever no service is available.
 */
package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.network.LannorenApi
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest
import com.lannoren.appmakerstorenative.data.realm.RealmGadget

class InformationGadgetRequest(val gadgetId: Long, val queryParams: Map<String, String>?) : BaseRetrofitRequest<RealmGadget?>() {

    override fun loadDataFromNetwork(): RealmGadget? {
        val service: LannorenApi? = service
        return service?.getGadget(gadgetId, queryParams)
    }
}
