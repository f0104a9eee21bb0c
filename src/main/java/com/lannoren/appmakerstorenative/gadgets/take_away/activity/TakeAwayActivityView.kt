/*
 * View contract the take-away presenter drives: it supplies a single-thread spice manager and
 * takes updates for the badge count, tab items, gadget and progress.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.activity

import com.lannoren.appmakerstorenative.base.GadgetMvpView
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager
import com.lannoren.appmakerstorenative.data.realm.RealmGadget

interface TakeAwayActivityView : GadgetMvpView {
    val singleThreadSpiceManager: AppSpiceManager
    fun updateBottomBarBadge(count: Int)
    fun populateTabsItems()
    fun initGadget(gadget: RealmGadget)
    fun showProgress(loading: Boolean)
}
