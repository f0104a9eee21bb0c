/*
 * Loads the take-away gadget's data for TakeAwayActivityView and keeps the cart badge up to date.
 * attachView registers a Realm listener on all carts that recounts this gadget's items for the
 * badge and runs it once right away; detachView removes it. viewIsReady applies the gadget's
 * bottom bar settings from Realm and requests the tab items, storing them in TabsHolder.tabsMap
 * before asking the view to refresh. onMainFragmentLoaded fetches the cart from the server and
 * hands it to CartController. Request failures are ignored.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.activity

import com.lannoren.appmakerstorenative.base.BaseGadgetMvpPresenter
import com.lannoren.appmakerstorenative.data.network.RequestListener
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayShowCartItemsRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayTabsItemsRequest
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.realm.RealmCart
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.realm.TakeAwayTabsGadgetItems
import com.lannoren.appmakerstorenative.managers.CartController
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults

class TakeAwayActivityPresenter : BaseGadgetMvpPresenter<TakeAwayActivityView>(), TakeAwayActivityMvpPresenter {

    private var mCartResults: RealmResults<RealmCart>? = null
    /**
     * Fires on any RealmCart change, not only this gadget's. The count is limited to gadgetId by
     * CartController, and nothing happens while no Realm is available.
     */
    private val mCartListener = RealmChangeListener<RealmResults<RealmCart>> {
        val realm: Realm? = view?.realmInstance
        if (realm != null) {
            val itemsCount: Int = CartController.getInstance().getTotalCount(realm, gadgetId)
            view?.updateBottomBarBadge(itemsCount)
        }
    }

    override fun attachView(mvpView: TakeAwayActivityView) {
        super.attachView(mvpView)
        initCartListener()
    }

    override fun viewIsReady() {
        checkBottomBarSettings()
        fetchTabsItems()
    }

    private fun fetchTabsItems() {
        // Uses the view's spiceManager, whereas fetchCart uses singleThreadSpiceManager. A failure
        // or null result leaves the tabs unchanged.
        view?.spiceManager?.execute(TakeAwayTabsItemsRequest(gadgetId), object : RequestListener<TakeAwayTabsGadgetItems> {
            override fun onRequestFailure(throwable: Throwable) {
            }

            override fun onRequestSuccess(takeAwayTabsGadgetItems: TakeAwayTabsGadgetItems?) {
                takeAwayTabsGadgetItems?.let {
                    // Shared map keyed by gadget id, so fragments can read their tab items when
                    // populateTabsItems notifies them.
                    TabsHolder.tabsMap[gadgetId] = it
                    view?.populateTabsItems()
                }
            }
        })
    }

    private fun checkBottomBarSettings() {
        // If no gadget with this id is stored, initGadget is not called and the bar keeps its
        // default state.
        val gadget: RealmGadget? = view?.realmInstance?.where(RealmGadget::class.java)?.equalTo("id", gadgetId)?.findFirst()
        gadget?.let { view?.initGadget(it) }
    }

    override fun onMainFragmentLoaded() {
        view?.let {
            fetchCart(it.realmInstance, it.gadgetId)
        }
    }

    private fun initCartListener() {
        val realm = view?.realmInstance
        mCartResults = realm?.where(RealmCart::class.java)?.findAll()
        mCartResults?.addChangeListener(mCartListener)
        // Called directly once so the badge is correct before the first change.
        mCartListener.onChange(mCartResults!!)
    }

    /**
     * The realm is captured when the request is made and used later in the success callback.
     */
    private fun fetchCart(realm: Realm?, gadgetId: Long) {
        view?.singleThreadSpiceManager?.execute(TakeAwayShowCartItemsRequest(gadgetId), object : RequestListener<TakeAwayOrder> {
            override fun onRequestFailure(throwable: Throwable) {
            }

            override fun onRequestSuccess(order: TakeAwayOrder?) {
                CartController.getInstance().updateCart(order, realm, gadgetId)
            }
        })
    }

    override fun detachView() {
        mCartResults?.removeAllChangeListeners()
        super.detachView()
    }
}
