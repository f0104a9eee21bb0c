/*
 * Contract of a presenter for a list of RealmTakeAwayItem entries. It is attached to a
 * TakeAwayMainView and receives taps, search text, neighbor moves and page numbers. It reports the
 * current category, which can be null.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.main

import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem

interface TakeAwayMainMvpPresenter {
    fun attachView(mvpView: TakeAwayMainView)
    fun detachView()
    fun viewIsReady()
    fun restoreState(category: RealmTakeAwayItem?, isCategoryPickerModeReturnToRoot: Boolean)
    fun onCategoryPickerPressed()
    fun onCategoryChooserPicked(category: RealmTakeAwayItem?)
    fun onItemClicked(takeAwayItem: RealmTakeAwayItem)
    fun onAddRemoveItemClicked(product: RealmTakeAwayItem, isAdded: Boolean)
    fun onAdapterInitialized(page: Int)
    fun onLoadMore(page: Int)
    fun searchQuery(query: String)
    fun openNeighbor(isNext: Boolean)
    fun getCurrentCategory(): RealmTakeAwayItem?
}
