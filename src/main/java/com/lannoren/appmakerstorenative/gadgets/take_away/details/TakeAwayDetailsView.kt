/*
 * Declares the calls that the take-away item details screen must accept from its logic. These
 * cover showing the current item, updating the cart badge, sharing, moving between nested item
 * fragments, the category chooser, custom-price editing and the minimum-quantity alert. The screen
 * also exposes the selected subproducts and priced size, plus a single-thread AppSpiceManager.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.details

import com.lannoren.appmakerstorenative.base.GadgetMvpView
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager

import java.util.ArrayList

interface TakeAwayDetailsView : GadgetMvpView {
    fun onCurrentItemReady(item: RealmTakeAwayItem)
    fun updateBadge(qty: Int, qtyInPack: Int?)
    fun shareUrl(url: String)
    fun loadChildFragment(item: RealmTakeAwayItem, addToBackStack: Boolean, returnToRoot: Boolean)
    fun openRootLevel()
    fun adjustCategoryPicker()
    fun setActionBarTitle(item: RealmTakeAwayItem?)
    fun showCategoryChooser(item: RealmTakeAwayItem?)
    fun openCart()
    fun enableEditCustomPriceButton(enable:Boolean)
    fun showCustomPriceDialog(item: RealmTakeAwayItem)
    fun initCustomPriceViews(enable: Boolean)
    fun getSubproductsIds(): ArrayList<Int>
    fun getSelectedPricedSize(): Long?
    val singleThreadSpiceManager: AppSpiceManager
    fun showBaseQtyMinAmountAlert(qty: Int, okUnit: () -> Unit)
}
