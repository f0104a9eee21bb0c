/*
 * Presenter contract that attachView binds to a TakeAwayActivityView and detachView unbinds.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.activity

interface TakeAwayActivityMvpPresenter {
    fun attachView(mvpView: TakeAwayActivityView)
    fun detachView()
    fun viewIsReady()
    fun onMainFragmentLoaded()
}
