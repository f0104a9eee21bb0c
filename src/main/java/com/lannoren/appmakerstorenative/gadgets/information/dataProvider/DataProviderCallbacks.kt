/*
 * The calls a data provider makes into the information screen: switching the loading state,
 * updating the gadget, and replacing or appending the list items.
 */
package com.lannoren.appmakerstorenative.gadgets.information.dataProvider

import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem
import com.lannoren.appmakerstorenative.data.realm.RealmGadget

/**
 * What a data provider reports to the information screen.
 */
interface DataProviderCallbacks {
    fun startLoading(start: Boolean)

    fun updateGadgetInfo(gadget: RealmGadget)

    fun setAdapterData(data: List<RealmInformationItem>?)

    fun addAdapterData(data: List<RealmInformationItem>)
}
