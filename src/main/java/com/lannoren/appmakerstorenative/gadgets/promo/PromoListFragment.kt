/*
 * Shows promo products stored in Realm as product rows grouped under their gadgets, and lets the
 * user add them to or remove them from the cart. The type argument chooses which list of the first
 * RealmPromoContent record is shown: newest, hot, discounted or promo. The limit flag chooses
 * between the top-level list and a list filtered to one gadget. onViewCreated wires everything in
 * order: arguments, tabs, adapter and layout, the Realm-backed data with its change listener, the
 * server cart sync and a cart listener that redraws the list. Submitting a search replaces the
 * Realm data with paged server results until the query is cleared.
 */
package com.lannoren.appmakerstorenative.gadgets.promo

import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.os.Bundle
import android.support.v4.util.LongSparseArray
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.data.entity.PromoCarts
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartResponse
import com.lannoren.appmakerstorenative.data.gadget_item.RealmPromoItem
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.RequestListener
import com.lannoren.appmakerstorenative.data.network.request.AllTakeAwayGadgetItemsRequest
import com.lannoren.appmakerstorenative.data.network.request.PromoShowCartItemsRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayAddRemoveCartFastRequest
import com.lannoren.appmakerstorenative.data.realm.PromoGadget
import com.lannoren.appmakerstorenative.data.realm.RealmCart
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.realm.RealmPromoContent
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayGadgetItemWrapper
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayMainFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.activity.TakeAwayActivity
import com.lannoren.appmakerstorenative.gadgets.take_away.details.TakeAwayDetailsFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.main.ViewModeController
import com.lannoren.appmakerstorenative.managers.CartController
import com.lannoren.appmakerstorenative.utils.EndlessRecyclerViewScrollListener
import com.lannoren.appmakerstorenative.utils.GadgetParamBundle
import com.lannoren.appmakerstorenative.utils.ListUtils
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.lannoren.appmakerstorenative.view.GridDividerItemDecoration

import io.realm.RealmChangeListener
import io.realm.RealmResults

import java.util.ArrayList
import java.util.Arrays

/**
 * Acts as the click listener for both the product adapter and the tab strip adapter, so every
 * product, "more", cart and tab tap is handled here.
 */
class PromoListFragment : BaseRealmGadgetFragment(), OnItemClickListener, PromoTabsAdapter.OnTabClickListener {

    /**
     * Holds one of the TYPE_* values. It picks the list taken from the promo record, whether tabs
     * and the search item appear, and the title.
     */
    private var mType: Int = 0
    /**
     * Kept as a field so its change listener stays registered and can be removed in onDestroyView.
     */
    private var mPromoGadgetResults: RealmResults<RealmPromoContent>? = null
    private var mCartResults: RealmResults<RealmCart>? = null
    private var mViewModeController: ViewModeController? = null
    private var mAdapter: PromoFragmentAdapter? = null
    /**
     * Read from arguments, so it is 0 when the key is absent. It is only used when mLimitItems is
     * false, to filter the adapter and to target the shop and cart actions.
     */
    private var mFilterGadgetId: Long = 0
    /**
     * Built lazily on the first submitted search. It maps a gadget id to a PromoGadget so that
     * server search results can be shown under their gadget.
     */
    private var mGadgetsArray: LongSparseArray<PromoGadget>? = null
    /**
     * While this is non-empty, the Realm change listener in setData does not overwrite the search
     * results.
     */
    private var mSearchQuery: String? = null
    private var mScrollListener: EndlessRecyclerViewScrollListener? = null
    /**
     * True for top-level and tab lists, which get a header, search and a type-based title. False
     * for a list filtered to one gadget, which gets shop and cart actions and the gadget title.
     */
    private var mLimitItems: Boolean = false
    /**
     * A submit runs a server search. Text changes only matter when the text becomes empty, which
     * restores the Realm data. Returning false leaves the SearchView's own handling in place.
     */
    private val mOnQueryTextListener: SearchView.OnQueryTextListener = object : SearchView.OnQueryTextListener {

        override fun onQueryTextSubmit(s: String): Boolean {
            searchQuery(s, true)
            return false
        }

        override fun onQueryTextChange(s: String): Boolean {
            searchQuery(s, false)
            return false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gadget_promo_tab, container, false)
    }

    /**
     * The order matters. mType must be read before tabs and data use it, and the view mode
     * controller must exist before setRecyclerViewLayoutManager dereferences it. The adapter must
     * exist before setData, or the first data set would be dropped by the safe calls.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        extractArgs()
        setHasOptionsMenu(true)
        mViewModeController = ViewModeController(gadgetId, false)
        initTabs()
        initRecyclerView()
        setData()
        fetchCartItems()
        initCartListener()
    }

    /**
     * Missing keys read as 0 or false. A fragment created without filter keys therefore has
     * mFilterGadgetId 0.
     */
    private fun extractArgs() {
        mType = arguments!!.getInt(TYPE_ARG)
        mLimitItems = arguments!!.getBoolean(LIMIT_ITEMS_ARG)
        mFilterGadgetId = arguments!!.getLong(FILTER_GADGET_ID_ARG)
    }

    /**
     * checkTabsVisibility also sets the strip's visibility, so the strip is configured only for
     * the promo type with no active search. The tabs are newest, discounted and hot, in that
     * order.
     */
    private fun initTabs() {
        if (checkTabsVisibility()) {
            view!!.findViewById<RecyclerView>(R.id.rvTabs).isNestedScrollingEnabled = false
            view!!.findViewById<RecyclerView>(R.id.rvTabs).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            val items = Arrays.asList(TYPE_NEWEST, TYPE_DISCOUNTED, TYPE_HOT)
            val adapter = PromoTabsAdapter(activity!!, items)
            adapter.onTabClickListener = this
            view!!.findViewById<RecyclerView>(R.id.rvTabs).adapter = adapter
        }
    }

    /**
     * Each tab opens a child list limited to that type, built from this fragment's own arguments.
     */
    override fun onTabClicked(tabType: Int) {
        openChildFragment(newInstance(arguments!!, tabType, true), true)
    }

    /**
     * Any change to RealmCart rows, including those written by CartController here, redraws the
     * whole product list.
     */
    private fun initCartListener() {
        mCartResults = realm.where(RealmCart::class.java).findAll()
        mCartResults?.addChangeListener(object : RealmChangeListener<RealmResults<RealmCart>> {
            override fun onChange(cartResults: RealmResults<RealmCart>) {
                mAdapter?.notifyDataSetChanged()
            }
        })
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Redraws the list every time the fragment resumes, on top of the Realm listener.
     */
    override fun onResume() {
        super.onResume()
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * The adapter is given the Realm instance and this fragment's gadgetId. The layout manager is
     * chosen after the adapter is attached so the span lookup can query view types.
     */
    private fun initRecyclerView() {
        mAdapter = PromoFragmentAdapter(activity!!, realm, gadgetId)
        mAdapter?.onItemClickListener = this
        view!!.findViewById<RecyclerView>(R.id.rvProducts).adapter = mAdapter
        setRecyclerViewLayoutManager()
    }

    /**
     * Progress starts here and stops only in setRecyclerViewData. If no promo record exists yet,
     * the spinner stays until the listener delivers one.
     */
    private fun setData() {
        startProgress()
        mPromoGadgetResults = realm.where(RealmPromoContent::class.java).findAll()
        setData(mPromoGadgetResults)
        mPromoGadgetResults!!.addChangeListener(object : RealmChangeListener<RealmResults<RealmPromoContent>> {
            override fun onChange(contentResults: RealmResults<RealmPromoContent>) {
                if (TextUtils.isEmpty(mSearchQuery)) {
                    setData(contentResults)
                }
            }
        })
    }

    /**
     * The title is set here rather than in onViewCreated. It uses arguments and realmGadget, both
     * of which are available by this point.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setTitle()
    }

    /**
     * Limited lists take the title from the type: the gadget title for promo, or a tab string for
     * the others. Filtered lists use the gadget title passed in the arguments.
     */
    private fun setTitle() {
        if (mLimitItems) {
            if(mType == TYPE_PROMO){
                val gadget = realmGadget
                if(gadget != null) {
                    ActionBarUtils.setTitle(activity, gadget.title)
                }
            }else{
                var titleRes = 0
                if (mType == TYPE_DISCOUNTED) {
                    titleRes = R.string.take_away_tab_sale
                } else if (mType == TYPE_HOT) {
                    titleRes = R.string.take_away_tab_hot
                } else if (mType == TYPE_NEWEST) {
                    titleRes = R.string.take_away_tab_new
                }

                ActionBarUtils.setTitle(activity, getString(titleRes))
            }
        } else {
            ActionBarUtils.setTitle(activity, arguments!!.getString(FILTER_GADGET_TITLE_ARG))
        }
    }

    /**
     * Only the first RealmPromoContent record is used. For example, mType 2 (TYPE_HOT) passes its
     * hot list. An empty result set or an unknown type leaves the adapter untouched.
     */
    private fun setData(contentResults: RealmResults<RealmPromoContent>?) {
        if (!contentResults!!.isEmpty()) {
            val gadget = contentResults.get(0)
            if (mType == TYPE_DISCOUNTED) {
                setRecyclerViewData(gadget?.discounted)
            } else if (mType == TYPE_HOT) {
                setRecyclerViewData(gadget?.hot)
            } else if (mType == TYPE_NEWEST) {
                setRecyclerViewData(gadget?.newest)
            } else if (mType == TYPE_PROMO) {
                // For the promo type, the header is assigned before the data so that it is in
                // place when the adapter receives the new list.
                setRecyclerViewHeader()
                setRecyclerViewData(gadget?.promo)
            }
        }
    }

    /**
     * This both decides and applies visibility. searchQuery calls it again so the tabs hide while
     * a query is active and return when the query is cleared.
     */
    private fun checkTabsVisibility(): Boolean {
        val visible = mType == TYPE_PROMO && TextUtils.isEmpty(mSearchQuery)
        view!!.findViewById<RecyclerView>(R.id.rvTabs).visibility = if (visible) View.VISIBLE else View.GONE
        return visible
    }

    /**
     * Only limited lists get a header: the first RealmPromoItem whose gadgetId matches this
     * fragment. copyFromRealm gives the adapter a detached copy. With no match, the header is set
     * to null.
     */
    private fun setRecyclerViewHeader() {
        if (mLimitItems) {
            var headerItem:RealmPromoItem? = realm.where(RealmPromoItem::class.java).equalTo("gadgetId", gadgetId).findFirst()
            if(headerItem != null){
                headerItem = realm.copyFromRealm(headerItem)
            }
            mAdapter?.headerViewItem = headerItem
        }
    }

    /**
     * The empty flag passed to stopProgress lets the base class react to an empty list. Filtered
     * lists hand the adapter mFilterGadgetId so it keeps only that gadget.
     */
    private fun setRecyclerViewData(gadgets: List<PromoGadget>?) {
        stopProgress(ListUtils.isEmpty(gadgets))
        if (mLimitItems) {
            mAdapter?.setData(gadgets)
        } else {
            mAdapter?.setData(gadgets, mFilterGadgetId)
        }
    }

    /**
     * The view-mode icon is set from the current mode. Shop and cart appear only in filtered
     * lists, where mFilterGadgetId is set. Search appears only in the top-level promo list.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater!!.inflate(R.menu.promo_list, menu)

        val viewModeMenuItem = menu!!.findItem(R.id.view_mode)
        mViewModeController?.setActionBarIcon(viewModeMenuItem)

        if (!mLimitItems) {
            menu.findItem(R.id.shop).isVisible = true
            menu.findItem(R.id.cart).isVisible = true
        }

        if (mType == TYPE_PROMO && mLimitItems) {
            val menuItem = menu.findItem(R.id.search)
            (menuItem.actionView as SearchView).setOnQueryTextListener(mOnQueryTextListener)
            menuItem.isVisible = true
        }
    }

    /**
     * The cart and shop items exist only in filtered lists, so mFilterGadgetId refers to the
     * gadget shown.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.view_mode -> {
                switchViewMode(item)
                return true
            }
            R.id.cart -> {
                TakeAwayActivity.startFromCart(activity!!, mFilterGadgetId)
                return true
            }
            R.id.shop -> {
                openTakeAway(mFilterGadgetId)
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * The first visible position is read before the layout manager is replaced and restored
     * afterwards. GridLayoutManager extends LinearLayoutManager, so the position is read in both
     * modes.
     */
    private fun switchViewMode(item: MenuItem) {
        val layoutManager = view!!.findViewById<RecyclerView>(R.id.rvProducts).layoutManager
        var firstVisibleItemPosition = 0
        if (layoutManager is LinearLayoutManager) {
            firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
        }
        mViewModeController?.toggle()
        setRecyclerViewLayoutManager()
        mViewModeController?.setActionBarIcon(item)
        view!!.findViewById<RecyclerView>(R.id.rvProducts).layoutManager.scrollToPosition(firstVisibleItemPosition)
    }

    /**
     * In grid mode, header and group-header rows span the full width and products take one cell.
     * For example, in landscape a header spans 3 columns and products sit 3 per row.
     */
    private fun setRecyclerViewLayoutManager() {
        val viewMode = mViewModeController!!.currentMode
        mAdapter?.currentMode = viewMode
        if (viewMode == ViewModeController.VIEW_TYPE_GRID) {
            val spanCount = if (resources.getBoolean(R.bool.isLand)) 3 else 2
            val gridLayoutManager = GridLayoutManager(activity, spanCount)
            gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    val viewType = mAdapter?.getItemViewType(position)
                    return if (viewType != null && viewType == PromoFragmentAdapter.VIEW_TYPE_HEADER || viewType != null && viewType == PromoFragmentAdapter.VIEW_TYPE_GROUP_HEADER)
                        spanCount
                    else
                        1
                }
            }
            view!!.findViewById<RecyclerView>(R.id.rvProducts).layoutManager = gridLayoutManager
        } else {
            view!!.findViewById<RecyclerView>(R.id.rvProducts).layoutManager = LinearLayoutManager(activity)
        }
        initRecyclerViewDecorations()
    }

    /**
     * In grid mode, a transparent divider as wide as default_margin_tiny acts as spacing. It is
     * added only when no decoration exists, so repeated toggles do not stack dividers. List mode
     * removes the decoration at index 0.
     */
    private fun initRecyclerViewDecorations() {
        if (mViewModeController != null && mViewModeController!!.currentMode == ViewModeController.VIEW_TYPE_GRID) {
            if (view!!.findViewById<RecyclerView>(R.id.rvProducts).itemDecorationCount == 0) {
                val itemDecoration = GridDividerItemDecoration(activity!!, LinearLayoutManager.HORIZONTAL)
                val dividerDrawable = ShapeDrawable()
                dividerDrawable.paint.color = Color.TRANSPARENT
                dividerDrawable.intrinsicWidth = resources.getDimensionPixelSize(R.dimen.default_margin_tiny)
                itemDecoration.setDrawable(dividerDrawable)
                view!!.findViewById<RecyclerView>(R.id.rvProducts).addItemDecoration(itemDecoration)
            }
        } else {
            if (view!!.findViewById<RecyclerView>(R.id.rvProducts).itemDecorationCount > 0) {
                view!!.findViewById<RecyclerView>(R.id.rvProducts).removeItemDecorationAt(0)
            }
        }
    }

    /**
     * Opens the product details screen, using the product's own widget id as the gadget id.
     */
    override fun onItemClicked(product: RealmTakeAwayItem) {
        val args = Bundle()
        args.putLong("gadget_id", product.addedWidgetId)
        args.putLong("param_id", product.id)
        startActivity(TakeAwayActivity.getStartIntent(activity!!, TakeAwayDetailsFragment::class.java.name, args))
    }

    /**
     * "More" opens a child list of the same type, filtered to the tapped gadget and titled with
     * its name.
     */
    override fun onMoreClicked(gadget: PromoGadget) {
        val args = arguments
        openChildFragment(newInstance(args!!, mType, gadget.title, gadget.id), true)
    }

    /**
     * Opens the cart of the tapped gadget, not of this fragment's gadget.
     */
    override fun onCartClicked(gadget: PromoGadget) {
        TakeAwayActivity.startFromCart(activity!!, gadget.id)
    }

    private fun openTakeAway(gadgetId: Long) {
        val args = Bundle()
        args.putLong("gadget_id", gadgetId)
        startActivity(TakeAwayActivity.getStartIntent(activity!!, TakeAwayMainFragment::class.java.name, args))
    }

    /**
     * The local cart change is applied first so the UI updates at once. The server request then
     * confirms it. For example, when adding, if the server reports itemsAdded 0, the product is
     * removed again locally and a "not available" toast is shown. When removing with itemsRemoved
     * 0, the product is re-added. A failed request also reverts the change.
     */
    override fun onAddRemoveItemClicked(gadget: PromoGadget, product: RealmTakeAwayItem, adding: Boolean) {
        CartController.getInstance().addProduct(realm, gadgetId, product, adding)
        mAdapter?.notifyDataSetChanged()
        spiceManager.execute(TakeAwayAddRemoveCartFastRequest(gadget.id, product.id, adding),
                object : RequestListener<TakeAwayAddToCartResponse> {
                    override fun onRequestSuccess(result: TakeAwayAddToCartResponse?) {
                        // The isAdded check keeps a late response from touching a detached
                        // fragment. A null result changes nothing.
                        if (isAdded && result != null) {
                            val error = if (adding) result.itemsAdded == 0 else result.itemsRemoved == 0
                            if (error) {
                                restoreProductCount()
                            }
                            if (result.itemsAdded == 0 && adding) {
                                Toaster.showShort(activity, R.string.take_away_product_not_available_msg)
                            }
                        }
                    }

                    override fun onRequestFailure(throwable: Throwable) {
                        restoreProductCount()
                    }

                    // Reverts the local cart change made before the request
                    private fun restoreProductCount() {
                        if (mAdapter != null) {
                            CartController.getInstance().addProduct(realm, gadgetId, product, !adding)
                            mAdapter?.notifyDataSetChanged()
                        }
                    }
                })
    }

    /**
     * The query is always stored, even unsubmitted text. A non-empty unsubmitted query fetches
     * nothing but still pauses Realm updates. Only a submit starts the search, beginning at the
     * first page.
     */
    private fun searchQuery(query: String, submit: Boolean) {
        mSearchQuery = query
        if (mAdapter != null) {
            if (TextUtils.isEmpty(query)) {
                checkTabsVisibility()
                setData(mPromoGadgetResults)
            } else if (submit) {
                checkTabsVisibility()
                initGadgetsArray()
                initScrollListener()
                searchProducts(EndlessRecyclerViewScrollListener.STARTING_PAGE_INDEX)
            }
        }
    }

    /**
     * Built once per fragment from every take_away RealmGadget. Settings are copied out of Realm
     * so the map holds detached objects.
     */
    private fun initGadgetsArray() {
        if (mGadgetsArray == null) {
            mGadgetsArray = LongSparseArray<PromoGadget>()
            val gadgets = realm.where(RealmGadget::class.java).equalTo("key", "take_away").findAll()
            for (realmGadget in gadgets) {
                val promoGadget = PromoGadget()
                promoGadget.id = realmGadget.id
                promoGadget.title = realmGadget.title
                promoGadget.currencySymbol = realmGadget.currencySymbol
                promoGadget.settings = realm.copyFromRealm(realmGadget.settings)
                mGadgetsArray!!.put(realmGadget.id, promoGadget)
            }
        }
    }

    /**
     * A new listener on each submit restarts page counting for the new query. setOnScrollListener
     * replaces the listener set by an earlier call.
     */
    private fun initScrollListener() {
        mScrollListener = object : EndlessRecyclerViewScrollListener() {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                searchProducts(page)
            }
        }
        mScrollListener?.setLayoutManager(view!!.findViewById<RecyclerView>(R.id.rvProducts).layoutManager)
        view!!.findViewById<RecyclerView>(R.id.rvProducts).setOnScrollListener(mScrollListener)
    }

    /**
     * A request for the starting page replaces the list, and later pages are appended. The
     * progress overlay is hidden on both outcomes, using safe calls because the view may be gone
     * when the response arrives.
     */
    private fun searchProducts(page: Int) {
        val needClearResults = page == EndlessRecyclerViewScrollListener.STARTING_PAGE_INDEX
        view!!.findViewById<RelativeLayout>(R.id.rlProgress).visibility = View.VISIBLE
        spiceManager.execute(AllTakeAwayGadgetItemsRequest(page, mSearchQuery), object : RequestListener<TakeAwayGadgetItemWrapper> {

            override fun onRequestSuccess(result: TakeAwayGadgetItemWrapper?) {
                view?.findViewById<RelativeLayout>(R.id.rlProgress)?.visibility = View.GONE
                processGadgetItemsResponse(result, needClearResults)
            }

            override fun onRequestFailure(throwable: Throwable) {
                view?.findViewById<RelativeLayout>(R.id.rlProgress)?.visibility = View.GONE
            }
        })
    }

    /**
     * totalPagesCount tells the scroll listener when to stop loading. Items whose addedWidgetId is
     * not in mGadgetsArray are dropped. For example, a page of 10 items with 2 from unknown
     * gadgets adds 8 rows.
     */
    private fun processGadgetItemsResponse(wrapper: TakeAwayGadgetItemWrapper?, replaceResults: Boolean) {
        if (mAdapter != null && wrapper != null) {
            mScrollListener?.totalPagesCount = wrapper.totalPagesCount
            if (wrapper.items != null) {
                val adapterData = ArrayList<ListItem>()
                for (gadgetItem in wrapper.items!!) {
                    val gadget = if(mGadgetsArray == null) null else mGadgetsArray!!.get(gadgetItem.addedWidgetId)
                    if (gadget != null) {
                        adapterData.add(ListItem(gadgetItem, gadget))
                    }
                }
                if (replaceResults) {
                    mAdapter!!.setListData(adapterData)
                } else {
                    mAdapter!!.addListData(adapterData)
                }
            }
        }
    }

    /**
     * Fetches the server's carts for this gadget into Realm via CartController. An empty result or
     * a failure leaves the local cart as it is, and failures are not reported to the user.
     */
    private fun fetchCartItems() {
        spiceManager.execute(PromoShowCartItemsRequest(gadgetId), object : BaseErrorRequestListener<PromoCarts>(activity) {

            override fun onRequestSuccess(result: PromoCarts?) {
                if (result != null && !ListUtils.isEmpty(result.carts)) {
                    CartController.getInstance().updatePromoCart(result.carts, realm, gadgetId)
                    mAdapter?.notifyDataSetChanged()
                }
            }

            override fun onRequestFailure(statusCode: Int, error: ErrorResponse) {

            }
        })
    }

    /**
     * Listeners are removed before the view is destroyed so that later Realm changes cannot redraw
     * a released list.
     */
    override fun onDestroyView() {
        mPromoGadgetResults?.removeAllChangeListeners()
        mCartResults?.removeAllChangeListeners()
        super.onDestroyView()
    }

    /**
     * The TYPE values are stored in the arguments under TYPE_ARG. The *_ARG keys are shared by
     * both factory methods and extractArgs.
     */
    companion object {

        val TYPE_NEWEST = 1
        val TYPE_HOT = 2
        val TYPE_DISCOUNTED = 3
        val TYPE_PROMO = 4

        val TYPE_ARG = "type_arg"
        val LIMIT_ITEMS_ARG = "limit_items_arg"
        val FILTER_GADGET_ID_ARG = "filter_gadget_id_arg"
        val FILTER_GADGET_TITLE_ARG = "filter_gadget_title_arg"

        /**
         * parentId is reset to 0 on the parameter bundle, and the type and limit flag are stored
         * in that same bundle, which becomes the fragment's arguments.
         */
        fun newInstance(initArgs: Bundle, type: Int, limitItems: Boolean): PromoListFragment {
            val fragment = PromoListFragment()
            val paramBundle = GadgetParamBundle(initArgs)
            paramBundle.parentId = 0
            paramBundle.bundle.putInt(TYPE_ARG, type)
            paramBundle.bundle.putBoolean(LIMIT_ITEMS_ARG, limitItems)
            fragment.arguments = paramBundle.bundle
            return fragment
        }

        /**
         * The filter title and id are written into the passed bundle itself, and the result is
         * always a non-limited list.
         */
        fun newInstance(initArgs: Bundle, type: Int, filterGadgetTitle: String, filterGadgetId: Long): PromoListFragment {
            initArgs.putString(FILTER_GADGET_TITLE_ARG, filterGadgetTitle)
            initArgs.putLong(FILTER_GADGET_ID_ARG, filterGadgetId)
            return newInstance(initArgs, type, false)
        }
    }
}
