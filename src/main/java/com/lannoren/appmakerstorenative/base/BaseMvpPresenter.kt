package com.lannoren.appmakerstorenative.base

/**
 * Holds the view between attachView and detachView; presenters reach it through the nullable
 * view, so work finishing after detach touches nothing.
 */
abstract class BaseMvpPresenter<V> {

    var view: V? = null
        /**
         * Only attachView and detachView set it, so overrides must call super.
         */
        private set

    val isViewAttached: Boolean
        get() = view != null

    open fun attachView(mvpView: V) {
        view = mvpView
    }

    open fun detachView() {
        view = null
    }
}
