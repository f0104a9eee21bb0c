/*
 * Runs the take-away gadget screen: it chooses which category level to show, feeds paged product
 * lists to the view and applies cart add/remove actions. viewIsReady first attaches a live cart
 * listener. It then either loads the category by parentId or checks the local level, and descends
 * automatically through levels that hold a single category before calling initUI. Cart changes are
 * written locally through CartController first and reversed when the request fails or the server
 * reports no change. mTakeAwayCategory is the state most methods read and several network
 * callbacks replace, and neighbour navigation climbs through its rootItem links.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.main

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.base.BaseGadgetMvpPresenter
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartResponse
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.network.ErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.RequestListener
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayAddRemoveCartFastRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayCategoryRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayGadgetItemsRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayNextCategoryRequest
import com.lannoren.appmakerstorenative.data.realm.RealmCart
import com.lannoren.appmakerstorenative.data.realm.RealmGadgetItem
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayGadgetItemWrapper
import com.lannoren.appmakerstorenative.managers.CartController
import com.lannoren.appmakerstorenative.utils.EndlessRecyclerViewScrollListener
import io.realm.RealmResults
import kotlin.math.abs

class TakeAwayMainPresenter : BaseGadgetMvpPresenter<TakeAwayMainView>(), TakeAwayMainMvpPresenter {

    /**
     * Live Realm result of cart rows, kept so its change listener can be removed in detachView.
     */
    private var mCartResults: RealmResults<RealmCart>? = null
    /**
     * Category shown at this level, or null for the gadget root; auto-descent, fetchCurrentItem
     * and neighbour navigation overwrite it.
     */
    private var mTakeAwayCategory: RealmTakeAwayItem? = null
    /**
     * When true, the picker button returns to the root level instead of opening the chooser; it is
     * passed on to every child fragment opened from here.
     */
    private var mCategoryPickerModeReturnToRoot: Boolean = false
    /**
     * Only set by searchQuery, so the last query stays in effect for every later page request.
     */
    private var mSearchQuery: String? = null
    /**
     * Time in milliseconds of the last accepted add/remove tap, used for throttling.
     */
    private var mLastRequestTime: Long = 0

    companion object {
        /**
         * Minimum gap in milliseconds between two accepted add/remove taps.
         */
        const val SEND_RESPONSE_THRESHOLD = 500
    }

    /**
     * viewIsReady reads the category set here, so if this runs later, viewIsReady works from a
     * null (root) category.
     */
    override fun restoreState(category: RealmTakeAwayItem?, isCategoryPickerModeReturnToRoot: Boolean) {
        mTakeAwayCategory = category
        checkCategoryPickerMode(category, isCategoryPickerModeReturnToRoot)
    }

    override fun viewIsReady() {
        initCartListener()
        view?.adjustCategoryPicker()
        view?.setActionBarTitle(mTakeAwayCategory)
        // A missing category with a positive parentId means the category object must be loaded
        // from the server before the level can be chosen.
        if (mTakeAwayCategory == null && parentId > 0) {
            fetchCurrentItem(parentId)
        } else {
            checkForCategoryWithOneItem()
        }
    }

    private fun initCartListener() {
        // The listener calls onCartUpdated on each cart change; the direct call below gives the
        // view the starting state.
        mCartResults = view?.realmInstance?.where(RealmCart::class.java)?.findAll()
        mCartResults?.addChangeListener { _ -> view?.onCartUpdated() }
        view?.onCartUpdated()
    }

    private fun checkCategoryPickerMode(category: RealmTakeAwayItem?, isCategoryPickerModeReturnToRoot: Boolean) {
        if (category == null) {
            // Without a realm the previous mode is kept
            val realm = view?.realmInstance
            if (realm != null) {
                // At the root, return-to-root mode is on when the gadget stores at most one
                // category: a count of 0 or 1 gives true, 2 gives false.
                mCategoryPickerModeReturnToRoot = realm.where(RealmGadgetItem::class.java)
                    .equalTo("gadgetId", gadgetId)
                    .equalTo("type", "category")
                    .count() <= 1
            }
        } else {
            mCategoryPickerModeReturnToRoot = isCategoryPickerModeReturnToRoot
        }
    }

    override fun onCategoryPickerPressed() {
        if (mCategoryPickerModeReturnToRoot) {
            view?.openRootLevel()
        } else {
            view?.showCategoryChooser(mTakeAwayCategory)
        }
    }

    override fun onCategoryChooserPicked(category: RealmTakeAwayItem?) {
        // A null pick is ignored; the chosen category replaces the current one without adding it
        // to the back stack.
        if (category != null) {
            view?.loadChildFragment(category, appendCurrentCategoryToBackStack = false,
                categoryPickerModeReturnToRoot = mCategoryPickerModeReturnToRoot)
        }
    }

    /**
     * At the root, singleOrNull yields null for zero or several stored items, which shows the
     * level as is; a single stored category is skipped by loading its children. Inside a category,
     * an itemsCount of 1 triggers the same descent. loadNestedLevel calls back here, so chains of
     * single-category levels are skipped in turn.
     */
    private fun checkForCategoryWithOneItem() {
        if (mTakeAwayCategory == null) {
            val category: RealmGadgetItem? = view?.realmInstance?.where(RealmGadgetItem::class.java)
                ?.equalTo("gadgetId", gadgetId)
                ?.findAll()
                ?.singleOrNull()
            if (category == null || !category.isCategory) {
                initUI()
            } else {
                loadNestedLevel(categoryId = category.id)
            }
        } else {
            if (mTakeAwayCategory?.itemsCount == 1) {
                loadNestedLevel(categoryId = mTakeAwayCategory?.id)
            } else {
                initUI()
            }
        }
    }

    private fun initUI() {
        view?.initUI(mTakeAwayCategory, currentLevelContainsProducts())
        view?.setActionBarTitle(mTakeAwayCategory)
    }

    private fun currentLevelContainsProducts(): Boolean {
        if (mTakeAwayCategory == null) {
            // A null realm counts as zero rows, so the root is then treated as having no products.
            return (view?.realmInstance?.where(RealmGadgetItem::class.java)
                ?.equalTo("gadgetId", gadgetId)
                ?.equalTo("type", "item")
                ?.count() ?: 0) > 0
        } else {
            // productsCount must be non-null here, because !! throws otherwise.
            return mTakeAwayCategory?.productsCount!! > 0
        }
    }

    /**
     * Requests the first page of the given level with no search text. On failure only the progress
     * is stopped and initUI is not called.
     */
    private fun loadNestedLevel(categoryId: Long? = null) {
        view?.startProgress()
        view?.spiceManager?.execute(TakeAwayGadgetItemsRequest(gadgetId, categoryId,
            EndlessRecyclerViewScrollListener.STARTING_PAGE_INDEX, null, null),
            object : RequestListener<TakeAwayGadgetItemWrapper> {
                override fun onRequestFailure(spiceException: Throwable) {
                    view?.stopProgress(false)
                }

                override fun onRequestSuccess(data: TakeAwayGadgetItemWrapper?) {
                    if (!isViewAttached || data == null) return
                    view?.stopProgress(false)
                    val category: RealmTakeAwayItem? = data.items?.singleOrNull()
                    // Descends again only when the reply is one page holding exactly one item that
                    // is a category; rootItem links the new category to the one it replaces.
                    if (data.totalPagesCount == 1 && category != null && category.isCategory) {
                        category.rootItem = mTakeAwayCategory
                        mTakeAwayCategory = category
                        checkForCategoryWithOneItem()
                    } else {
                        initUI()
                    }
                }
            })
    }

    override fun onItemClicked(takeAwayItem: RealmTakeAwayItem) {
        // The rootItem link lets neighbour navigation climb back up from the opened child.
        takeAwayItem.rootItem = mTakeAwayCategory
        view?.loadChildFragment(takeAwayItem, appendCurrentCategoryToBackStack = true,
            categoryPickerModeReturnToRoot = mCategoryPickerModeReturnToRoot)
    }

    override fun onAddRemoveItemClicked(product: RealmTakeAwayItem, isAdded: Boolean) {
        val current = System.currentTimeMillis()
        // Taps closer than 500 ms to the last accepted one are dropped; abs also covers a clock
        // moving backwards. With a last time of 1000, a tap at 1300 is dropped and one at 1600 is
        // accepted.
        if (abs(mLastRequestTime - current) < SEND_RESPONSE_THRESHOLD) {
            return
        }
        // Recorded before the base quantity alert, so a tap that ends in a dismissed alert still
        // starts a new 500 ms window.
        mLastRequestTime = current

        // Removing when the cart count equals baseQty needs confirmation; the request is then sent
        // only from the alert callback.
        if (!isAdded && product.baseQty != null &&
                (CartController.getInstance().getTotalProductCount(view?.realmInstance, gadgetId, product.id)
                        == product.baseQty?.toInt())) {
            view?.showBaseQtyMinAmountAlert(product.baseQty) {
                sendAddRemoveRequest(product, isAdded)
            }
        } else {
            sendAddRemoveRequest(product, isAdded)
        }
    }

    private fun sendAddRemoveRequest(product: RealmTakeAwayItem, isAdded: Boolean) {
        // The cart is changed locally before the server replies, so the UI updates at once.
        CartController.getInstance().addProduct(view?.realmInstance, gadgetId, product, isAdded)
        view?.singleThreadSpiceManager?.execute(TakeAwayAddRemoveCartFastRequest(gadgetId, product.id, isAdded),
            object: RequestListener<TakeAwayAddToCartResponse> {
                override fun onRequestFailure(spiceException: Throwable) {
                    restoreProductCount()
                }

                override fun onRequestSuccess(data: TakeAwayAddToCartResponse?) {
                    if (!isViewAttached || data == null) return
                    // A reply reporting zero items changed in the requested direction undoes the
                    // local change; for an add it also shows the not-available message.
                    if (if (isAdded) data.itemsAdded == 0 else data.itemsRemoved == 0) {
                        restoreProductCount()
                    }
                    if (data.itemsAdded == 0 && isAdded) {
                        view?.showError(R.string.take_away_product_not_available_msg)
                    }
                }

                // Undoing applies the opposite action; it is skipped once the view is detached.
                private fun restoreProductCount() {
                    if (isViewAttached) {
                        CartController.getInstance().addProduct(view?.realmInstance, gadgetId, product, !isAdded)
                    }
                }
            })
    }

    override fun onAdapterInitialized(page: Int) {
        fetchProducts(page, clearCollection = true)
    }

    override fun onLoadMore(page: Int) {
        fetchProducts(page, clearCollection = false)
    }

    override fun searchQuery(query: String) {
        mSearchQuery = query
        fetchProducts(EndlessRecyclerViewScrollListener.STARTING_PAGE_INDEX, clearCollection = true)
    }

    private fun fetchProducts(page: Int, clearCollection: Boolean) {
        // Page 0 is not requested: the view gets the category with no items as one complete page.
        // Higher pages go to the server with the current category and search text.
        if (page == 0) {
            view?.processGadgetItemsResponse(mTakeAwayCategory, null, totalPagesCount = 1, currentPage = 1,
                clearCollection = clearCollection)
        } else {
            view?.showBottomProgress(true)
            view?.spiceManager?.execute(TakeAwayGadgetItemsRequest(gadgetId, mTakeAwayCategory?.id,
                page, mSearchQuery, null),
                object : RequestListener<TakeAwayGadgetItemWrapper> {
                    override fun onRequestFailure(spiceException: Throwable) {
                        view?.showBottomProgress(false)
                    }

                    override fun onRequestSuccess(data: TakeAwayGadgetItemWrapper?) {
                        // The bottom progress is hidden before the attachment check.
                        view?.showBottomProgress(false)
                        if (!isViewAttached || data == null) return
                        view?.processGadgetItemsResponse(mTakeAwayCategory, data.items, data.totalPagesCount,
                                currentPage = page, clearCollection = clearCollection)
                    }
                })
        }
    }

    /**
     * On success the loaded category becomes current and the auto-descent check runs; a null
     * result falls into that check's root branch.
     */
    private fun fetchCurrentItem(itemId: Long) {
        view?.startProgress()
        val request = TakeAwayCategoryRequest(gadgetId, itemId)
        view?.spiceManager?.execute(request, object : ErrorRequestListener<RealmTakeAwayItem> {

            override fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) {
                view?.stopProgress(false)
                val errorMsg = errorResponse.error?.message
                // Server errors without a message are not shown to the user.
                if (errorMsg != null) {
                    view?.showError(errorMsg)
                }
            }

            override fun onNoNetwork() {
                view?.stopProgress(false)
                view?.showError(R.string.error_no_connection)
            }

            override fun onRequestSuccess(category: RealmTakeAwayItem?) {
                view?.stopProgress(false)
                mTakeAwayCategory = category
                checkForCategoryWithOneItem()
            }
        })
    }

    override fun openNeighbor(isNext: Boolean) {
        // Without a current category there is no neighbour to look for.
        val categoryId = mTakeAwayCategory?.id ?: return
        view?.spiceManager?.execute(TakeAwayNextCategoryRequest(gadgetId, categoryId, isNext),
            object : ErrorRequestListener<RealmTakeAwayItem> {
                override fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) {
                    if (!isViewAttached) return
                    // No neighbor on this level: look for one on the parent level
                    if (statusCode == 404) {
                        openNeighborCategory(isNext, mTakeAwayCategory)
                    }
                }

                // Without a network the navigation is dropped silently.
                override fun onNoNetwork() {
                }

                override fun onRequestSuccess(category: RealmTakeAwayItem?) {
                    if (!isViewAttached || category == null) return
                    // A sibling on the same level shares the current category's parent link.
                    category.rootItem = mTakeAwayCategory?.rootItem
                    updateCurrentItem(category, isNext)
                }
            })
    }

    /**
     * Climbs one level per 404. For C under B under A with no next sibling of C, the neighbour of
     * C's parentId is requested, and a hit gets rootItem A. A further 404 repeats this with B, and
     * the climb stops at a null category or null parentId.
     */
    private fun openNeighborCategory(isNext: Boolean, parentCategory: RealmTakeAwayItem?) {
        parentCategory ?: return
        // A category without a parentId has no parent level to search, so nothing happens.
        val parentCategoryId = parentCategory.parentId ?: return
        view?.spiceManager?.execute(TakeAwayNextCategoryRequest(gadgetId, parentCategoryId, isNext),
            object : ErrorRequestListener<RealmTakeAwayItem> {
                override fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) {
                    if (!isViewAttached) return
                    if (statusCode == 404) {
                        openNeighborCategory(isNext, parentCategory.rootItem)
                    }
                }

                override fun onNoNetwork() {
                }

                override fun onRequestSuccess(category: RealmTakeAwayItem?) {
                    if (!isViewAttached || category == null) return
                    // A neighbour found one level up is a sibling of the parent, so it shares the
                    // parent's own parent.
                    category.rootItem = parentCategory.rootItem?.rootItem
                    updateCurrentItem(category, isNext)
                }
            })
    }

    override fun getCurrentCategory(): RealmTakeAwayItem? {
        return mTakeAwayCategory
    }

    /**
     * Replaces the current item, tells the view which direction was taken and rebuilds the level
     * for it.
     */
    private fun updateCurrentItem(newCategoryOrProduct: RealmTakeAwayItem, next: Boolean) {
        mTakeAwayCategory = newCategoryOrProduct
        view?.initCurrentItem(newCategoryOrProduct, next)
        initUI()
    }

    override fun detachView() {
        // Listeners are removed before the base detach so later cart changes no longer call into
        // the view.
        mCartResults?.removeAllChangeListeners()
        super.detachView()
    }
}
