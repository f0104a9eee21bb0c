/*
 * Contract of a presenter for placing a TakeAwayOrder. The order arrives through
 * initOrderFromArgs. Later calls bring delivery, discount, option and authorization changes, or
 * button taps.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.process_order

import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.realm.Discount

interface TakeAwayProcessOrderMvpPresenter {
    fun attachView(mvpView: TakeAwayProcessOrderView)
    fun detachView()
    fun viewIsReady()
    fun initOrderFromArgs(order: TakeAwayOrder)
    /**
     * The delivery price is a plain Float, while the type and location may be null.
     */
    fun onDeliverySelected(deliveryPrice: Float, deliveryType: String?, deliveryLocation: DeliveryLocation?)
    fun onUserAuthorized()
    fun onContinueButtonPressed()
    fun onDiscountSelected(discount: Discount?)
    fun onOptionsValuesChanged()
    fun onChooseDeliveryPressed()
    fun onChooseDiscountPressed()
}
