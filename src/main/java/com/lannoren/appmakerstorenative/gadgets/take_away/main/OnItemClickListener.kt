/*
 * Callbacks for a tapped item and for an add or remove tap, where the flag tells which of the two
 * it is.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.main

import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem

interface OnItemClickListener {
    fun onItemClicked(item: RealmTakeAwayItem)
    fun onAddRemoveItemClicked(product: RealmTakeAwayItem, isAdded: Boolean)
}
