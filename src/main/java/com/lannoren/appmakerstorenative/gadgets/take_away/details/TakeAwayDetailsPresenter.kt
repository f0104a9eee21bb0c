/*
 * Drives a take-away product detail screen by resolving the current item, showing it and keeping
 * the cart badge and custom-price button in step with the local cart. If restoreState set an item
 * before viewIsReady, that item is shown at once; otherwise a positive parentId starts a fetch. A
 * swipe moves to the prev/next item through links that background fetches fill in ahead of time.
 * When the server answers 404 for a neighbor, the search climbs rootItem links to an adjacent
 * category and descends to one of its products. Add and remove change the local cart through
 * CartController first, then roll back if the request fails or the server reports no change.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.details

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.base.BaseGadgetMvpPresenter
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartEntity
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartResponse
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.network.ErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.RequestListener
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayAddRemoveCartFastRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayAddToCartRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayGadgetItemsRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayItemRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayNextCategoryRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayNextItemRequest
import com.lannoren.appmakerstorenative.data.realm.RealmCart
import com.lannoren.appmakerstorenative.data.realm.RealmGadgetItem
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayGadgetItemWrapper
import com.lannoren.appmakerstorenative.gadgets.take_away.activity.AutoScrollPositionsHolder
import com.lannoren.appmakerstorenative.managers.CartController
import com.lannoren.appmakerstorenative.utils.EndlessRecyclerViewScrollListener
import com.lannoren.appmakerstorenative.utils.ListUtils

import io.realm.RealmResults

class TakeAwayDetailsPresenter : BaseGadgetMvpPresenter<TakeAwayDetailsView>(), TakeAwayDetailsMvpPresenter {
    /**
     * Item on screen; anchor for neighbor links, cart counts, sharing and the custom price.
     */
    private var mTakeAwayItem: RealmTakeAwayItem? = null
    /**
     * True makes the picker button return to the root level instead of opening the category
     * chooser.
     */
    private var mCategoryPickerModeReturnToRoot: Boolean = false
    /**
     * Time in ms of the last accepted add/remove press; starts at 0, so the first press always
     * passes the throttle.
     */
    private var mLastRequestTime: Long = 0
    private var allowCustomPrices: Boolean = false
    private var applyFFG: Boolean = false
    /**
     * Held so detachView can remove the change listener registered on this async query.
     */
    private var mCartResults: RealmResults<RealmCart>? = null

    override fun viewIsReady() {
        // Settings are read before onCurrentItemReady because the custom price views depend on
        // allowCustomPrices.
        initGadgetSettings()
        view?.adjustCategoryPicker()

        // With no restored item and no positive parentId, onCurrentItemReady returns at once and
        // nothing is shown.
        if (mTakeAwayItem == null && parentId > 0) {
            fetchCurrentItem(parentId)
        } else {
            onCurrentItemReady()
        }

        initCartListener()
    }

    /**
     * With null settings both flags stay false: custom prices are off and the non-FFG max-quantity
     * message is used.
     */
    private fun initGadgetSettings() {
        val takeAwayGadgetSettings = gadgetSettings
        if (takeAwayGadgetSettings != null) {
            applyFFG = takeAwayGadgetSettings.isApplyFFG
            allowCustomPrices = takeAwayGadgetSettings.isAllowCustomPrices
        }
    }

    private fun checkCustomPriceBtnState() {
        if (allowCustomPrices) {
            // Editing the price is allowed only while the product is absent from the cart, e.g. 0
            // added enables, 2 added disables; with custom prices off the button is left as it is.
            view?.enableEditCustomPriceButton(addedQuantity == 0)
        }
    }

    override fun restoreState(category: RealmTakeAwayItem?, returnToRootArg: Boolean) {
        mTakeAwayItem = category
        checkCategoryPickerMode(mTakeAwayItem, returnToRootArg)
    }

    /**
     * Without a restored category, the picker returns to root when the gadget stores at most one
     * category in Realm, e.g. count 1 gives true and count 3 gives false, so the chooser is
     * offered. Without a realm instance the flag keeps its previous value.
     */
    private fun checkCategoryPickerMode(category: RealmTakeAwayItem?, returnToRootArg: Boolean) {
        if (category == null) {
            val realm = view?.realmInstance
            if (realm != null) {
                mCategoryPickerModeReturnToRoot = realm
                        .where(RealmGadgetItem::class.java)
                        .equalTo("gadgetId", gadgetId)
                        .equalTo("type", "category")
                        .count() <= 1
            }
        } else {
            mCategoryPickerModeReturnToRoot = returnToRootArg
        }
    }

    override fun onCategoryPickerPressed() {
        if (mCategoryPickerModeReturnToRoot) {
            view?.openRootLevel()
        } else {
            view?.showCategoryChooser(mTakeAwayItem)
        }
    }

    private fun initCartListener() {
        // The change listener runs once the async results load and again after each cart change,
        // refreshing the badge and price button.
        mCartResults = view?.realmInstance?.where<RealmCart>(RealmCart::class.java)?.findAllAsync()
        mCartResults?.addChangeListener { onCartUpdated() }
    }

    private fun onCartUpdated() {
        updateBadge()
        checkCustomPriceBtnState()
    }

    override fun onCategoryChooserPicked(item: RealmTakeAwayItem?) {
        if (item != null) {
            // A category with products opens on its first product; one without products opens
            // directly as a child fragment.
            if (item.productsCount > 0) {
                view?.startProgress()
                // Page size 1 from the starting page, so the response holds at most the category's
                // first product.
                view?.spiceManager?.execute(TakeAwayGadgetItemsRequest(
                        gadgetId,
                        item.id,
                        1,
                        EndlessRecyclerViewScrollListener.STARTING_PAGE_INDEX, "items"),
                        object : RequestListener<TakeAwayGadgetItemWrapper> {
                            override fun onRequestFailure(spiceException: Throwable) {
                                view?.stopProgress(false)
                            }

                            override fun onRequestSuccess(takeAwayGadgetItemWrapper: TakeAwayGadgetItemWrapper?) {
                                view?.stopProgress(false)
                                var realmTakeAwayItem = takeAwayGadgetItemWrapper?.items?.firstOrNull()
                                // A null or empty response only hides the progress indicator.
                                if (takeAwayGadgetItemWrapper == null || realmTakeAwayItem == null) return
                                if (isViewAttached) {
                                    // The picked category's first product takes the picked
                                    // category as its rootItem, so swiping past its ends can climb
                                    // the category tree.
                                    realmTakeAwayItem.rootItem = item
                                    openChildFragment(realmTakeAwayItem)
                                }
                            }
                        })
            } else {
                openChildFragment(item)
            }
        }
    }

    private fun openChildFragment(item: RealmTakeAwayItem) {
        view?.loadChildFragment(item, false, mCategoryPickerModeReturnToRoot)
    }

    private fun onCurrentItemReady() {
        // Order matters: the view gets the item first, then cart-derived state, then neighbors are
        // prefetched for swiping.
        if (mTakeAwayItem == null) return

        view?.onCurrentItemReady(mTakeAwayItem!!)
        view?.setActionBarTitle(mTakeAwayItem!!)
        onCartUpdated()
        initCustomPriceViews()
        startCaching()
    }

    private fun updateCurrentItem(takeAwayGadgetItem: RealmTakeAwayItem) {
        mTakeAwayItem = takeAwayGadgetItem
        // Records the parent id and item id in AutoScrollPositionsHolder before the item is shown.
        AutoScrollPositionsHolder.addCategoryId( takeAwayGadgetItem.parentId, takeAwayGadgetItem.id)
        onCurrentItemReady()
    }

    /**
     * update=false is the background prefetch from startCaching and only links neighbors;
     * update=true comes from a swipe and also shows the result. Failures other than 404 and a
     * missing network are ignored.
     */
    private fun fetchNeighborItem(initialItem: RealmTakeAwayItem, isNext: Boolean, update: Boolean) {
        view?.spiceManager?.execute(TakeAwayNextItemRequest(gadgetId, initialItem.id, isNext),
                object : ErrorRequestListener<RealmTakeAwayItem> {
            override fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) {
                if (isViewAttached && statusCode == 404) {
                    if (update) {
                        // A 404 means no neighbor in this direction inside the category, so a
                        // swipe falls through to the adjacent category search.
                        openNeighborCategory(isNext, mTakeAwayItem)
                    }
                }
            }

            override fun onRequestSuccess(neighborItem: RealmTakeAwayItem?) {
                if (isViewAttached && neighborItem != null) {
                    setCachedItem(initialItem, neighborItem, isNext)

                    if (update) {
                        // The neighbor inherits the current rootItem, keeping the chain that
                        // openNeighborCategory climbs.
                        neighborItem.rootItem = mTakeAwayItem?.rootItem
                        updateCurrentItem(neighborItem)
                    }
                }
            }

            override fun onNoNetwork() {
            }
        })
    }

    private fun openNeighborCategory(isNext: Boolean, parentCategory: RealmTakeAwayItem?) {
        // A category without a parentId has no parent level to search, so nothing happens.
        val parentCategoryId = parentCategory?.parentId
        // First called with the current product, whose parentId is its category. Example: product
        // P in category C with rootItem C asks for the category next to C; on 404 it recurses with
        // C and asks next to C's parent B, and so on until a rootItem or parentId is null.
        if (parentCategory != null && parentCategoryId != null) {
            view?.spiceManager?.execute(TakeAwayNextCategoryRequest(gadgetId, parentCategoryId, isNext), object : ErrorRequestListener<RealmTakeAwayItem> {
                override fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) {
                    if (!isViewAttached || statusCode != 404) return
                    // No neighbor category on this level: move one level up
                    openNeighborCategory(isNext, parentCategory.rootItem)
                }

                override fun onRequestSuccess(item: RealmTakeAwayItem?) {
                    if (!isViewAttached || item == null) return
                    // The found category is descended into until a product is reached.
                    openNeighborCategoryFirstItem(isNext, item)
                }

                override fun onNoNetwork() {
                }
            })
        }
    }

    override fun onSwipeNext(isNext: Boolean) {
        // isNext is true for a forward swipe, false for backward.
        openNeighbor(isNext)
    }

    private fun openNeighbor(isNext: Boolean) {
        if (mTakeAwayItem == null) return

        // A cached neighbor is shown without a request; otherwise it is fetched and shown on
        // success.
        val neighbor = getCachedItem(isNext)
        if (neighbor == null) {
            fetchNeighborItem(mTakeAwayItem!!, isNext, true)
        } else {
            neighbor.rootItem = mTakeAwayItem?.rootItem
            updateCurrentItem(neighbor)
        }
    }

    /**
     * Descends into categoryItem one item at a time. With products it requests a single product:
     * forward from the starting page, backward at page productsCount, e.g. page 12 for a
     * 12-product category. With only subcategories it fetches one and recurses. If both counts are
     * zero nothing happens.
     */
    private fun openNeighborCategoryFirstItem(isNext: Boolean, categoryItem: RealmTakeAwayItem) {
        if (categoryItem.productsCount > 0) {
            val i = if (isNext) EndlessRecyclerViewScrollListener.STARTING_PAGE_INDEX else categoryItem.productsCount
            view?.startProgress()
            view?.spiceManager?.execute(TakeAwayGadgetItemsRequest(
                    gadgetId,
                    categoryItem.id,
                    1,
                    i, "items"),
                    object : RequestListener<TakeAwayGadgetItemWrapper> {
                        override fun onRequestFailure(spiceException: Throwable) {
                            view?.stopProgress(false)
                        }

                        override fun onRequestSuccess(takeAwayGadgetItemWrapper: TakeAwayGadgetItemWrapper?) {
                            view?.stopProgress(false)
                            if (!isViewAttached || takeAwayGadgetItemWrapper == null || ListUtils.isEmpty(takeAwayGadgetItemWrapper.items))
                                return
                            val item = takeAwayGadgetItemWrapper.items!![0]
                            // The category becomes the product's rootItem, so later swipes past it
                            // can climb from here.
                            item.rootItem = categoryItem
                            updateCurrentItem(item)

                        }
                    })
        } else if (categoryItem.itemsCount > 0) {
            val i = if (isNext) EndlessRecyclerViewScrollListener.STARTING_PAGE_INDEX else categoryItem.itemsCount
            view?.startProgress()
            view?.spiceManager?.execute(TakeAwayGadgetItemsRequest(
                    gadgetId,
                    categoryItem.id,
                    1,
                    i, "categories"),
                    object : RequestListener<TakeAwayGadgetItemWrapper> {
                        override fun onRequestFailure(spiceException: Throwable) {
                            view?.stopProgress(false)
                        }

                        override fun onRequestSuccess(takeAwayGadgetItemWrapper: TakeAwayGadgetItemWrapper?) {
                            view?.stopProgress(false)
                            if (!isViewAttached || takeAwayGadgetItemWrapper == null || ListUtils.isEmpty(takeAwayGadgetItemWrapper.items))
                                return
                            val item = takeAwayGadgetItemWrapper.items!![0]
                            // The subcategory's rootItem is its parent, extending the chain before
                            // recursing one level down.
                            item.rootItem = categoryItem
                            openNeighborCategoryFirstItem(isNext, item)

                        }
                    })
        }
    }

    /**
     * Links both ways, so swiping back finds the first item cached: forward from A to B sets
     * A.nextItem = B and B.prevItem = A.
     */
    private fun setCachedItem(item: RealmTakeAwayItem, neighborItem: RealmTakeAwayItem, isNext: Boolean) {
        if (isNext) {
            neighborItem.prevItem = item
            item.nextItem = neighborItem
        } else {
            neighborItem.nextItem = item
            item.prevItem = neighborItem
        }
    }

    private fun getCachedItem(isNext: Boolean): RealmTakeAwayItem? {
        var item: RealmTakeAwayItem? = null
        if (isNext) {
            if (mTakeAwayItem != null) item = mTakeAwayItem!!.nextItem
        } else {
            if (mTakeAwayItem != null) item = mTakeAwayItem!!.prevItem
        }
        return item
    }

    private fun startCaching() {
        // Only missing links are fetched, so swiping to a neighbor usually needs no request.
        val item = mTakeAwayItem ?: return

        if (item.prevItem == null) {
            fetchNeighborItem(item, false, false)
        }
        if (item.nextItem == null) {
            fetchNeighborItem(item, true, false)
        }
    }

    private fun fetchCurrentItem(itemId: Long) {
        view?.startProgress()
        val request = TakeAwayItemRequest(gadgetId, itemId)
        view?.spiceManager?.execute(request, object : ErrorRequestListener<RealmTakeAwayItem> {
            override fun onRequestFailure(statusCode: Int, error: ErrorResponse) {
                view?.stopProgress(false)

                // A failure without an error message only hides the progress indicator.
                error.error?.message?.let {
                    view?.showError(it)
                }
            }

            override fun onNoNetwork() {
                view?.stopProgress(false)
                view?.showError(R.string.error_no_connection)
            }

            override fun onRequestSuccess(takeAwayGadgetItem: RealmTakeAwayItem?) {
                view?.stopProgress(false)
                // A null result is stored as is, and onCurrentItemReady then does nothing.
                mTakeAwayItem = takeAwayGadgetItem
                onCurrentItemReady()
            }
        })
    }

    override fun onSharePressed() {
        // Nothing is shared when there is no current item; the link carries gadgetId and the item
        // id.
        mTakeAwayItem?.id?.let {
            val shareUrl = "http://apps.mobile-builder.example/appm/YOUR_APP_ID/#!/take_away/$gadgetId/item/$it"
            view?.shareUrl(shareUrl)
        }
    }

    override fun onRemoveButtonPressed() {
        // Presses within SEND_RESPONSE_THRESHOLD ms of the last accepted one are dropped.
        if (removeOrAddAvailable()) {
            checkBaseQtyAndRemove()
        }
    }

    /**
     * When the cart holds exactly baseQty, an alert asks first and its callback removes. Example:
     * baseQty 3 with 3 added shows the alert, 4 added removes at once. Nothing happens when the
     * product is not in the cart.
     */
    private fun checkBaseQtyAndRemove() {
        val product = mTakeAwayItem
        val addedQuantity = addedQuantity
        if (addedQuantity <= 0 || product == null) return

        if (product.baseQty != null && addedQuantity == product.baseQty) {
            view?.showBaseQtyMinAmountAlert(product.baseQty!!, {removeItemFromCart()})
        } else {
            removeItemFromCart()
        }
    }

    override fun onButtonAddToCartMainPressed() {
        // The main button adds only the first unit; after that it opens the cart.
        if (addedQuantity == 0) {
            addItemToCart()
        } else {
            view?.openCart()
        }
    }

    override fun onButtonAddToCartPressed() {
        addItemToCart()
    }

    /**
     * Checks run in order: remaining stock, per-order maximum, then the custom price. Example: 5
     * remaining with 5 added shows the not-available error. The first unit of a custom-priceable
     * product with no price yet opens the price dialog instead of adding; onCustomPriceSet here
     * only stores the price.
     */
    private fun addItemToCart() {
        val product = mTakeAwayItem ?: return

        val addedQuantity = addedQuantity
        if (!product.isRemainingQuantityNotLimited && addedQuantity >= product.remainingQuantityForCalculations) {
            view?.showError(R.string.take_away_such_quantity_is_not_available)
        } else {
            val maxQuantity = product.maxQuantityPerOrderForCalc
            // maxQuantityPerOrder being non-null enables the check, but the limit compared against
            // is maxQuantityPerOrderForCalc.
            if (product.maxQuantityPerOrder != null && addedQuantity >= maxQuantity) {
                val errRes = if (applyFFG)
                    R.string.error_reached_max_quantity_per_order_ffg
                else
                    R.string.error_reached_max_quantity_per_order
                view?.showError(errRes)
            } else {
                if (addedQuantity == 0
                        && customPriceCanBeSet(product)
                        && product.customPrice == null) {
                    view?.showCustomPriceDialog(product)
                } else {
                    // The local cart is incremented before the request, so the badge updates
                    // immediately; failures undo it.
                    addProductToCartController(product, true)

                    val request = TakeAwayAddToCartRequest(gadgetId, this.generateRequestEntity())
                    view?.singleThreadSpiceManager?.execute(request, object : RequestListener<TakeAwayAddToCartResponse> {
                        override fun onRequestFailure(spiceException: Throwable) {
                            // The rollback is skipped once the view has detached.
                            if (isViewAttached) addProductToCartController(product, false)
                        }

                        override fun onRequestSuccess(takeAwayAddToCartResponse: TakeAwayAddToCartResponse?) {
                            processTakeAwayCartResponse(takeAwayAddToCartResponse, product)
                        }
                    })
                }
            }
        }
    }

    private fun processTakeAwayCartResponse(takeAwayAddToCartResponse: TakeAwayAddToCartResponse?, product: RealmTakeAwayItem?) {
        // Fewer than one item added means the server refused, so the local increment is undone; a
        // null response keeps it.
        if (isViewAttached && takeAwayAddToCartResponse != null && takeAwayAddToCartResponse.itemsAdded < 1) {
            addProductToCartController(product, false)
            view?.showError(R.string.take_away_product_not_available_msg)
        }
    }

    /**
     * Each request adds one unit with the view's selected subproducts and priced size; a custom
     * price is sent only when allowed and may be null.
     */
    private fun generateRequestEntity(): TakeAwayAddToCartEntity {
        val requestEntity = TakeAwayAddToCartEntity()

        val item = requestEntity.item
        item.subProductIds = ArrayList<Long>()
        item.subProductIds = view?.getSubproductsIds()
        item.pricedSizeId = view?.getSelectedPricedSize()

        val product = mTakeAwayItem
        if (product != null) {
            item.productId = product.id
            if (allowCustomPrices) {
                item.customPrice = product.customPrice
            }
        }

        item.quantity = 1
        return requestEntity
    }

    /**
     * Mirrors the add path: local decrement first, re-added when the request fails or the server
     * removed nothing.
     */
    private fun removeItemFromCart() {
        val product = mTakeAwayItem
        addProductToCartController(product, false)
        view?.singleThreadSpiceManager?.execute(TakeAwayAddRemoveCartFastRequest(gadgetId, product!!.id, false),
                object : RequestListener<TakeAwayAddToCartResponse> {
            override fun onRequestFailure(spiceException: Throwable) {
                addProductToCartController(product, true)
            }

            override fun onRequestSuccess(takeAwayAddToCartResponse: TakeAwayAddToCartResponse?) {
                if (isViewAttached && takeAwayAddToCartResponse != null && takeAwayAddToCartResponse.itemsRemoved == 0) {
                    addProductToCartController(product, true)
                }
            }
        })
    }

    private fun addProductToCartController(product: RealmTakeAwayItem?, add: Boolean) {
        // The add flag picks between adding and removing the product in CartController for this
        // gadget.
        CartController.getInstance().addProduct(view?.realmInstance, gadgetId, product, add)
    }

    // Throttles add/remove requests to one per SEND_RESPONSE_THRESHOLD ms
    private fun removeOrAddAvailable(): Boolean {
        // Example with the 500 ms threshold: last 1000, now 1400 gives 400 and is rejected without
        // moving the timestamp; now 1500 is accepted and becomes the new last time. Math.abs also
        // lets a press through if the clock moved back far enough.
        val currentTime = System.currentTimeMillis()
        var available = false

        if (mTakeAwayItem != null) {
            if (Math.abs(mLastRequestTime - currentTime) >= SEND_RESPONSE_THRESHOLD) {
                mLastRequestTime = currentTime
                available = true
            }
        }

        return available
    }

    /**
     * Counts this product in the cart; with no current item it falls back to parentId, the id
     * fetched on start.
     */
    private val addedQuantity: Int
        get() {
            val product = mTakeAwayItem
            val productID = product?.id ?: parentId
            val cartController = CartController.getInstance()
            return cartController.getTotalProductCount(view?.realmInstance, gadgetId, productID)
        }

    override fun onButtonEditPricePressed() {
        mTakeAwayItem?.let {
            view?.showCustomPriceDialog(it)
        }
    }

    /**
     * Stored on the item and sent with the next add request when custom prices are allowed.
     */
    override fun onCustomPriceSet(price: Float) {
        mTakeAwayItem?.customPrice = price
    }

    /**
     * Custom prices apply only to plain products, with no subproducts and no priced sizes.
     */
    private fun customPriceCanBeSet(item: RealmTakeAwayItem?): Boolean {
        return allowCustomPrices &&
                ListUtils.isEmpty(item?.subproducts) &&
                ListUtils.isEmpty(item?.pricedSizes)
    }

    private fun initCustomPriceViews() {
        if (customPriceCanBeSet(mTakeAwayItem)) {
            view?.initCustomPriceViews(true)
            checkCustomPriceBtnState()
        } else {
            view?.initCustomPriceViews(false)
        }
    }

    private fun updateBadge() {
        // packQty is set only for packs of more than one, e.g. quantityInPack 6 with 2 added gives
        // 12; quantityInPack 1 gives null.
        val product = mTakeAwayItem ?: return

        val quantity = addedQuantity
        val packQty = if (product.quantityInPack > 1) product.quantityInPack * quantity else null
        view?.updateBadge(quantity, packQty)
    }

    override fun getCurrentItem(): RealmTakeAwayItem? {
        return mTakeAwayItem
    }

    override fun detachView() {
        // Listeners are removed before the base detach so later cart changes no longer call into
        // this presenter.
        mCartResults?.removeAllChangeListeners()
        super.detachView()
    }

    companion object {
        /**
         * Minimum gap in ms between accepted add/remove presses.
         */
        const val SEND_RESPONSE_THRESHOLD = 500
    }
}
