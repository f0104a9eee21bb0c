/*
 * Cart presenter contract: binding to the view, pause, and three continue choices the cart screen
 * reports.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.cart

interface TakeAwayCartMvpPresenter {
    fun attachView(mvpView: TakeAwayCartView)
    fun detachView()
    fun viewIsReady()
    fun onPause()
    fun onContinuePressed()
    fun onDeleteAndContinuePressed()
    fun onContinueWithoutDeletePressed()
}
