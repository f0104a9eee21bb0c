/*
 * View contract the cart presenter drives: it supplies a single-thread spice manager and shows the
 * dialog for removing unavailable products. It fills and refreshes the cart adapter; the refresh
 * after a removal also takes the removed row's index. It shows totals, taxes and the badge count,
 * and opens order processing with a TakeAwayOrder.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.cart

import com.lannoren.appmakerstorenative.base.GadgetMvpView
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager
import com.lannoren.appmakerstorenative.gadgets.take_away.cart.CartAdapter.CartCallback
import com.lannoren.appmakerstorenative.gadgets.take_away.cart.CartAdapter.CartItem

interface TakeAwayCartView : GadgetMvpView {
    val singleThreadSpiceManager: AppSpiceManager
    fun showUnavailableProductsRemovalDialog()
    fun initAdapter(cartItems: List<CartItem>, callback: CartCallback)
    fun setTotalAmount(totalWithTax: Double)
    fun setTaxes(taxTitle: String?, taxPercent: Float, taxAmount: Double)
    fun setBottomBarBadgeCount(totalItemsCount: Int)
    fun updateAdapterData(cartItems: List<CartItem>)
    fun updateAdapterDataAfterRemoval(cartItems: List<CartItem>, index: Int)
    fun openProcessOrderFragment(order: TakeAwayOrder)
}
