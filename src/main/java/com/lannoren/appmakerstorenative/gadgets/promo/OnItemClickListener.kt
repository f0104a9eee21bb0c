/*
 * Callbacks for taps in the promo list: some pass a product, some a shop gadget, and one passes
 * both, where adding tells adding from removing.
 */
package com.lannoren.appmakerstorenative.gadgets.promo

import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.realm.PromoGadget

interface OnItemClickListener {
    fun onItemClicked(product: RealmTakeAwayItem)
    fun onMoreClicked(gadget: PromoGadget)
    fun onCartClicked(gadget: PromoGadget)
    fun onAddRemoveItemClicked(gadget: PromoGadget, product: RealmTakeAwayItem, adding: Boolean)
}
