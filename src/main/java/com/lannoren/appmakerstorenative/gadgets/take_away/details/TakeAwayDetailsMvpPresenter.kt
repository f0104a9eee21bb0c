/*
 * Contract between a details view and its presenter. The view is attached and detached through
 * attachView and detachView, and user actions arrive as calls. getCurrentItem is the only call
 * that returns a value.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.details

import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem

interface TakeAwayDetailsMvpPresenter {
    fun attachView(mvpView: TakeAwayDetailsView)
    fun detachView()
    fun viewIsReady()
    /**
     * Both the saved item and the returned value of getCurrentItem are nullable, so
     * implementations must handle having no item.
     */
    fun restoreState(category: RealmTakeAwayItem?, returnToRootArg: Boolean)
    fun onCategoryPickerPressed()
    fun onCategoryChooserPicked(item: RealmTakeAwayItem?)
    fun onSwipeNext(isNext: Boolean)
    fun onSharePressed()
    fun onRemoveButtonPressed()
    fun onButtonAddToCartMainPressed()
    fun onButtonAddToCartPressed()
    fun onButtonEditPricePressed()
    fun onCustomPriceSet(price: Float)
    fun getCurrentItem(): RealmTakeAwayItem?
}
