/*
 * Contract that a screen showing RealmTakeAwayItem lists fulfils for its presenter, on top of
 * GadgetMvpView. It supplies a single-thread spice manager and takes item pages, progress, alerts,
 * cart updates and navigation orders.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.main

import com.lannoren.appmakerstorenative.base.GadgetMvpView
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager

interface TakeAwayMainView : GadgetMvpView {
    val singleThreadSpiceManager: AppSpiceManager
    fun initCurrentItem(item: RealmTakeAwayItem, isNext: Boolean)
    fun initUI(item: RealmTakeAwayItem?, currentLevelContainsProducts: Boolean)
    fun adjustCategoryPicker()
    fun setActionBarTitle(item: RealmTakeAwayItem?)
    fun showCategoryChooser(item: RealmTakeAwayItem?)
    /**
     * The header item and the item list are both nullable, so implementations must handle a page
     * that arrives with neither.
     */
    fun processGadgetItemsResponse(headerItem: RealmTakeAwayItem?, items: List<RealmTakeAwayItem>?, totalPagesCount: Int, currentPage: Int, clearCollection: Boolean)
    fun showBottomProgress(show: Boolean)
    fun showBaseQtyMinAmountAlert(qty: Int, okUnit: () -> Unit)
    fun loadChildFragment(item: RealmTakeAwayItem, appendCurrentCategoryToBackStack: Boolean, categoryPickerModeReturnToRoot: Boolean)
    fun onCartUpdated()
    fun openRootLevel()
}
