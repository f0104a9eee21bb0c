/*
 * Shows the take-away cart: it loads the order from the server, turns it into a flat list of
 * adapter rows, keeps totals and taxes current, and sends removals and quantity updates back. When
 * the view is ready, settings are read, then the cart is fetched, and processCartResponse stores
 * the order in mTakeAwayOrder and builds mCartItems from it. The adapter callbacks change both
 * structures and then call calcAndSetTotal, which also saves the order through CartController.
 * Quantities are pushed in updateOrder, either quietly on pause or before opening order
 * processing.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.cart

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.base.BaseGadgetMvpPresenter
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.data.entity.OrderItem
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.entity.TakeAwayUpdateCartEntity
import com.lannoren.appmakerstorenative.data.network.ErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.RequestListener
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayRemoveItemFromCartRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayShowCartItemsRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayUpdateCartItemsRequest
import com.lannoren.appmakerstorenative.gadgets.take_away.cart.CartAdapter.CartCallback
import com.lannoren.appmakerstorenative.gadgets.take_away.cart.CartAdapter.CartItem
import com.lannoren.appmakerstorenative.managers.CartController
import com.lannoren.appmakerstorenative.utils.CustomAppVerifier
import com.lannoren.appmakerstorenative.utils.ListUtils

class TakeAwayCartPresenter() : BaseGadgetMvpPresenter<TakeAwayCartView>(),
    TakeAwayCartMvpPresenter {

    /**
     * Flat row list handed to the adapter: each product row is followed by its subproduct rows,
     * and header rows appear only in the split layout. Removals change this list and pass it back
     * to the view.
     */
    private var mCartItems: MutableList<CartItem>? = null
    /**
     * Order model last received from the server. Totals, the unavailable-items check and the
     * update request all read it, so row removals must also be applied here.
     */
    private var mTakeAwayOrder: TakeAwayOrder? = null
    private var mAllowUnavailable: Boolean = false
    private var mUpdatedCartLogic = false

    /**
     * Set by viewIsReady and cleared once the user continues to order processing, so a pause
     * during that navigation does not send a second silent update.
     */
    private var mAutoUpdateCart = false

    override fun viewIsReady() {
        mAutoUpdateCart = true
        initSettings()
        fetchCartItems()
    }

    /**
     * If there are no gadget settings, both flags keep their false defaults, which selects the
     * single-list layout.
     */
    private fun initSettings() {
        val gadgetSettings = gadgetSettings
        if (gadgetSettings != null) {
            mAllowUnavailable = gadgetSettings.isAllowUnavailable
            mUpdatedCartLogic = gadgetSettings.isUpdatedCartLogic
        }
    }

    /**
     * On failure or no network the progress stops with true, the same value used for an empty
     * cart. Success is handled only while the view is attached, and the order is saved through
     * CartController before it is shown.
     */
    private fun fetchCartItems() {
        view?.startProgress()
        view?.singleThreadSpiceManager?.execute(TakeAwayShowCartItemsRequest(gadgetId),
            object : ErrorRequestListener<TakeAwayOrder> {
                override fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) {
                    view?.showError(errorResponse.error.message)
                    view?.stopProgress(true)
                }

                override fun onRequestSuccess(result: TakeAwayOrder?) {
                    if (isViewAttached) {
                        CartController.getInstance().updateCart(result, view?.realmInstance, gadgetId)
                        processCartResponse(result)
                    }
                }

                override fun onNoNetwork() {
                    view?.stopProgress(true)
                    view?.showError(R.string.error_no_connection)
                }
            })
    }

    /**
     * A null order or an order with no items ends the progress as empty and returns. It leaves
     * mTakeAwayOrder as it was.
     */
    private fun processCartResponse(takeAwayOrder: TakeAwayOrder?) {

        if (takeAwayOrder == null || ListUtils.isEmpty(takeAwayOrder.items)) {
            view?.stopProgress(true)
            return
        }

        mTakeAwayOrder = takeAwayOrder
        mCartItems = convertOrderToCartItems(takeAwayOrder)
        view?.initAdapter(
            mCartItems!!,
            object : CartCallback {
                override fun recalculate() {
                    calcAndSetTotal()
                }

                override fun onRemoveAllUnavailable() {
                    removeAllUnavailable()
                }

                // The order of steps matters: rows leave the adapter list first, then removeItem
                // updates mTakeAwayOrder. The header check runs last because
                // isUnavailableProductsInCart reads that updated model.
                override fun onCartItemRemoved(cartItem: CartItem) {

                    removeCartItemFromAdapter(cartItem)

                    removeItem(cartItem)

                    if (!isUnavailableProductsInCart) {
                        removeHeaders()
                    }
                }

                private fun removeCartItemFromAdapter(itemToRemove: CartItem) {
                    val orderItem = itemToRemove.orderItem
                    if (itemToRemove.isProduct && orderItem != null) {
                        // a product is removed together with all of its child rows
                        val iterator = mCartItems!!.iterator()
                        var i = 0
                        var removedCount = 0
                        while (iterator.hasNext()) {
                            val current = iterator.next()
                            if (current.orderItemId == orderItem.itemId) {
                                iterator.remove()
                                // i counts positions in the list before removal, and subtracting
                                // removedCount gives the current position. For rows [A, A1, A2,
                                // B], removing A reports index 0 three times.
                                view?.updateAdapterDataAfterRemoval(mCartItems!!, i - removedCount)
                                removedCount++
                            }
                            i++
                        }
                    } else {
                        // Subproduct and header rows are removed one at a time by position.
                        val itemIndex = mCartItems!!.indexOf(itemToRemove)
                        mCartItems!!.remove(itemToRemove)
                        view?.updateAdapterDataAfterRemoval(mCartItems!!, itemIndex)
                    }
                }

                private fun removeHeaders() {
                    val iterator = mCartItems!!.iterator()
                    var needToUpdateAdapter = false
                    while (iterator.hasNext()) {
                        val item = iterator.next()
                        // types 3 and 4 are the available / unavailable section headers
                        if (item.type == CartAdapter.TYPE_AVAILABLE_HEADER || item.type == CartAdapter.TYPE_UNAVAILABLE_HEADER) {
                            needToUpdateAdapter = true
                            iterator.remove()
                        }
                    }
                    // The adapter is refreshed only if a header was actually dropped.
                    if (needToUpdateAdapter) {
                        view?.updateAdapterData(mCartItems!!)
                    }
                }
            })

        calcAndSetTotal()
        view?.stopProgress(mCartItems!!.isEmpty())
    }

    /**
     * In the split layout, unavailable rows come first under their header, then the available rows
     * under theirs. The capacity of +2 leaves room for both headers. If nothing is unavailable, no
     * headers are added.
     */
    private fun convertOrderToCartItems(takeAwayOrder: TakeAwayOrder): MutableList<CartItem> {

        val cartItems: MutableList<CartItem>

        // The flat layout is used unless the updated-cart setting is on and CustomAppVerifier's
        // check also passes.
        if (!mUpdatedCartLogic || !CustomAppVerifier.isWeGou()) {

            cartItems = getAllOrdersWithTrimmedQuantity(takeAwayOrder.items)

        } else {

            val availableOrders = getFilteredOrders(takeAwayOrder.items, true)
            val unavailableOrders = getFilteredOrders(takeAwayOrder.items, false)

            if (unavailableOrders.isEmpty()) {
                cartItems = availableOrders
            } else {
                cartItems = ArrayList(availableOrders.size + unavailableOrders.size + 2)
                cartItems.add(CartAdapter.CartItem(CartAdapter.TYPE_UNAVAILABLE_HEADER, null, null, 0L, false))

                cartItems.addAll(unavailableOrders)

                if (!availableOrders.isEmpty()) {
                    cartItems.add(CartAdapter.CartItem(CartAdapter.TYPE_AVAILABLE_HEADER, null, null, 0L, false))
                    cartItems.addAll(availableOrders)
                }
            }
        }
        return cartItems
    }

    /**
     * Subproduct rows copy the parent's itemId as orderItemId and take the parent's availability
     * and added-widget id, so they can be grouped and removed with the parent.
     */
    private fun getFilteredOrders(orderItems: List<OrderItem>, available: Boolean): MutableList<CartItem> {
        val cartItems: MutableList<CartItem> = ArrayList()
        orderItems.filter { it.available == available }
            .forEach { item ->
                val product = item.product
                val productAddedWidgetId = product?.addedWidgetId
                cartItems.add(CartItem(CartAdapter.TYPE_PRODUCT, item, productAddedWidgetId, item.itemId, item.available))

                val children = item.subProducts
                if (children != null) {
                    for (child in children) {
                        cartItems.add(CartItem(CartAdapter.TYPE_SUBPRODUCT, child, productAddedWidgetId, item.itemId, item.available))
                    }
                }
            }

        return cartItems
    }

    /**
     * Changes the order's own item list through the iterator. Unavailable products and products
     * with no stock left are dropped from mTakeAwayOrder and removed on the server. Over-limit
     * quantities are lowered to the limit, so 5 against a maximum of 3 becomes 3.
     */
    private fun getAllOrdersWithTrimmedQuantity(orderItems: MutableList<OrderItem>): MutableList<CartItem> {
        val cartItems = ArrayList<CartItem>()
        val ordersIterator = orderItems.iterator()
        while (ordersIterator.hasNext()) {
            val item = ordersIterator.next()
            // Items without a product skip every check and keep a null widget id.
            var productAddedWidgetId: Long? = null

            val product = item.product
            if (product != null) {
                productAddedWidgetId = product.addedWidgetId
                if (!item.available) {
                    startRemoveRequest(item)
                    ordersIterator.remove()
                    continue
                }
                if (!product.isQuantityNotLimited) {
                    val maxAvailableQuantity = product.maxAvailableQuantity
                    if (maxAvailableQuantity == 0) {
                        startRemoveRequest(item)
                        ordersIterator.remove()
                        continue
                    }
                    if (maxAvailableQuantity < Int.MAX_VALUE && item.quantity > maxAvailableQuantity) {
                        item.quantity = maxAvailableQuantity
                    }
                }
            }

            cartItems.add(CartAdapter.CartItem(CartAdapter.TYPE_PRODUCT, item, productAddedWidgetId, item.itemId, item.available))
            val children = item.subProducts
            if (children != null) {
                for (child in children) {
                    cartItems.add(CartAdapter.CartItem(CartAdapter.TYPE_SUBPRODUCT, child, productAddedWidgetId, item.itemId, item.available))
                }
            }
        }
        return cartItems
    }

    /**
     * Removes every unavailable row, headers included, because headers are created unavailable.
     * Only rows that carry an order item lead to model and server removal.
     */
    private fun removeAllUnavailable() {
        val iterator = mCartItems!!.iterator()
        while (iterator.hasNext()) {
            val cartItem = iterator.next()
            if (!cartItem.isAvailable) {
                iterator.remove()
                if (cartItem.orderItem != null) {
                    removeItem(cartItem)
                }
            }
        }
        view?.updateAdapterData(mCartItems!!)
    }

    /**
     * Products leave both the order and the CartController store. A subproduct is found under its
     * parent by orderItemId and removed from the parent's subProducts. Either way a server removal
     * follows.
     */
    private fun removeItem(cartItem: CartItem) {
        val item = cartItem.orderItem ?: return
        val isProduct = cartItem.isProduct
        if (isProduct) {
            mTakeAwayOrder?.items?.remove(item)
            CartController.getInstance().removeProduct(view?.realmInstance, gadgetId, item.product)
        } else {
            mTakeAwayOrder?.items?.firstOrNull { it.itemId == cartItem.orderItemId }?.subProducts?.remove(item)
        }
        startRemoveRequest(item)
        // Removing the last product switches the view to its empty state.
        if (isProduct && mTakeAwayOrder?.items?.isEmpty() == true) {
            view?.stopProgress(true)
        }
    }

    /**
     * The listener overrides nothing, so the result of the removal is not handled here.
     */
    private fun startRemoveRequest(item: OrderItem) {
        val removeRequest = TakeAwayRemoveItemFromCartRequest(gadgetId, item.itemType, item.itemId)
        view?.singleThreadSpiceManager?.execute(removeRequest, object : RequestListener<Void> {})
    }

    /**
     * Count total order sum with additional included taxes and without
     */
    private fun calcAndSetTotal() {
        // The badge counts only product quantities. The total adds product price times quantity
        // plus subproduct price times quantity.
        var total = 0.0
        mTakeAwayOrder?.let {
            var totalItemsCount = 0
            it.items.forEach { item ->
                totalItemsCount += item.quantity
                total += item.price * item.getQuantity()
                item.subProducts?.forEach { childItem ->
                    total += childItem.price * childItem.quantity
                }
            }
            view?.setBottomBarBadgeCount(totalItemsCount)

            var taxAmount = 0.0
            val taxPercent = it.taxPercent
            // If tax is excluded, it is added on top: 100 at 10% gives tax 10 and total 110. If
            // tax is included, it is taken out of the gross: 110 at 10% gives 110*10/110 = 10, and
            // the total stays 110.
            if (taxPercent > 0) {
                taxAmount = when (it.taxIsIncluded) {
                    false -> total * (taxPercent / 100)
                    else -> total * taxPercent / (100 + taxPercent)
                }
                view?.setTaxes(it.taxTitle, taxPercent, taxAmount)
            }
            if (!it.taxIsIncluded) {
                total += total * (it.taxPercent / 100)
            }
            view?.setTotalAmount(total)

            // The recalculated order is saved on every call, including after each removal.
            CartController.getInstance().updateCart(it, view?.realmInstance, gadgetId)
        }
    }

    override fun onPause() {

        if (mAutoUpdateCart) {
            updateOrder(false)
        }
    }

    override fun onContinuePressed() {
        // Only top-level items are checked. Unavailable items lead to a choice dialog when the
        // settings allow unavailable items, and to an error otherwise.
        if (isUnavailableProductsInCart) {
            showUnavailableProductsRemovalDialog()
        } else {
            updateOrder(true)
        }
    }

    private fun showUnavailableProductsRemovalDialog() {
        if (mAllowUnavailable) {
            view?.showUnavailableProductsRemovalDialog()
        } else {
            view?.showError(R.string.alert_need_to_delete_unavailable_products)
        }
    }

    override fun onDeleteAndContinuePressed() {
        removeAllUnavailable()
        // If the cart is empty after the removals, it shows the empty state and no update is sent.
        if (mCartItems!!.isEmpty()) {
            view?.stopProgress(true)
        } else {
            updateOrder(true)
        }
    }

    override fun onContinueWithoutDeletePressed() {
        updateOrder(true)
    }

    // Sends the current cart quantities to the server
    private fun updateOrder(goToProcessOrder: Boolean) {
        // Nothing is sent before an order has loaded. Background updates fail silently, and errors
        // are shown only when the user is continuing to order processing.
        if (mTakeAwayOrder != null) {
            if (goToProcessOrder) {
                mAutoUpdateCart = false

                view?.startProgress()
            }
            view?.singleThreadSpiceManager?.execute(TakeAwayUpdateCartItemsRequest(gadgetId, generateCartEntity()),
                object : ErrorRequestListener<Void> {
                    override fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) {
                        view?.stopProgress(false)
                        if (goToProcessOrder) {
                            view?.showError(errorResponse.error.message)
                        }
                    }

                    override fun onRequestSuccess(ignore: Void?) {
                        view?.stopProgress(false)
                        if (goToProcessOrder && isViewAttached) {
                            view?.openProcessOrderFragment(mTakeAwayOrder!!)
                        }
                    }

                    override fun onNoNetwork() {
                        view?.stopProgress(false)
                    }
                })
        }
    }

    /**
     * True if any top-level item is unavailable. Subproducts are not checked.
     */
    private val isUnavailableProductsInCart: Boolean
        get() = mTakeAwayOrder?.items?.any { !it.available } ?: false

    /**
     * Builds the request from available items only, keyed by the item id as a string. Items with a
     * size go into sizes, other items go into products, and the subproducts of available items go
     * into subProducts. Each map is created only when its first entry is added, so a category with
     * no entries stays unset.
     */
    private fun generateCartEntity(): TakeAwayUpdateCartEntity {
        val updateCartEntity = TakeAwayUpdateCartEntity()
        val quantitiesEntity = updateCartEntity.cart

        mTakeAwayOrder!!.items.forEach { orderItem ->
            if (orderItem.available) {
                if (orderItem.size != null) {
                    if (quantitiesEntity.quantities.sizes == null) {
                        quantitiesEntity.quantities.sizes = LinkedHashMap(mTakeAwayOrder!!.items.size)
                    }
                    quantitiesEntity.quantities.sizes.put(orderItem.itemId.toString(), orderItem.quantity)
                } else {
                    if (quantitiesEntity.quantities.products == null) {
                        quantitiesEntity.quantities.products = LinkedHashMap(mTakeAwayOrder!!.items.size)
                    }
                    quantitiesEntity.quantities.products.put(orderItem.itemId.toString(), orderItem.quantity)
                }
                orderItem.subProducts?.forEach { subProduct ->
                    if (quantitiesEntity.quantities.subProducts == null) {
                        quantitiesEntity.quantities.subProducts = LinkedHashMap()
                    }
                    quantitiesEntity.quantities.subProducts.put(subProduct.itemId.toString(), subProduct.quantity)
                }
            }
        }
        return updateCartEntity
    }
}
