/*
 * Shows one level of a take-away catalogue: an optional category header, a paged list or grid of
 * child items, promo tabs and a search field. onActivityCreated attaches the presenter and calls
 * viewIsReady, and the presenter then calls back into initCurrentItem, initUI,
 * processGadgetItemsResponse and showBottomProgress. The scroll listener asks the presenter for
 * further pages, and overscrolling past a list edge can open the neighbouring category. Search
 * text is debounced through a subject before it reaches the presenter. mScrollListener is shared
 * state: it is replaced for each new item or query, and its reverse mode decides which page loads
 * first and when the header appears.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.os.Bundle
import android.support.v7.app.AlertDialog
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
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.realm.TakeAwayTabsGadgetItems
import com.lannoren.appmakerstorenative.gadgets.GadgetParentFragment
import com.lannoren.appmakerstorenative.gadgets.promo.PromoTabsAdapter
import com.lannoren.appmakerstorenative.gadgets.take_away.activity.AutoScrollPositionsHolder
import com.lannoren.appmakerstorenative.gadgets.take_away.activity.TabsHolder
import com.lannoren.appmakerstorenative.gadgets.take_away.activity.TakeAwayActivity
import com.lannoren.appmakerstorenative.gadgets.take_away.chooser.ChooseCategoryActivity
import com.lannoren.appmakerstorenative.gadgets.take_away.details.TakeAwayDetailsFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.main.ActionBarController
import com.lannoren.appmakerstorenative.gadgets.take_away.main.BottomBarInteractionListener
import com.lannoren.appmakerstorenative.gadgets.take_away.main.OnItemClickListener
import com.lannoren.appmakerstorenative.gadgets.take_away.main.TakeAwayFragmentAdapter
import com.lannoren.appmakerstorenative.gadgets.take_away.main.TakeAwayMainMvpPresenter
import com.lannoren.appmakerstorenative.gadgets.take_away.main.TakeAwayMainPresenter
import com.lannoren.appmakerstorenative.gadgets.take_away.main.TakeAwayMainView
import com.lannoren.appmakerstorenative.gadgets.take_away.main.ViewModeController
import com.lannoren.appmakerstorenative.managers.CartController
import com.lannoren.appmakerstorenative.utils.EndlessRecyclerViewScrollListener
import com.lannoren.appmakerstorenative.utils.ListUtils
import com.lannoren.appmakerstorenative.view.GridDividerItemDecoration

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import kotlin.math.abs

import me.everything.android.ui.overscroll.IOverScrollState
import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator
import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter

class TakeAwayMainFragment : TakeAwayBaseFragment(),
    GadgetParentFragment,
    OnItemClickListener,
    TakeAwayActivity.TakeAwayUpdatesListener,
    PromoTabsAdapter.OnTabClickListener,
    TakeAwayMainView {

    /**
     * Created with the fragment, so it outlives view recreation. It is attached in
     * onActivityCreated and detached in onDestroyView.
     */
    private val mPresenter: TakeAwayMainMvpPresenter = TakeAwayMainPresenter()

    /**
     * Recreated by initScrollListener on create, in initCurrentItem and for each new search, which
     * resets its page count and reverse mode. setRecyclerViewLayoutManager binds whichever
     * instance is current to the RecyclerView.
     */
    private lateinit var mScrollListener: EndlessRecyclerViewScrollListener
    private var mAdapter: TakeAwayFragmentAdapter? = null
    /**
     * Armed while an edge drag passes SWIPE_THRESHOLD and consumed on bounce-back to open a
     * neighbouring category.
     */
    private var mActivateSwipe = false
    /**
     * Mirrors showBottomProgress. While true, an overscroll drag cannot arm mActivateSwipe.
     */
    private var mIsLoading = false
    /**
     * Last query passed to the presenter, or null before any search. onCreateOptionsMenu puts it
     * back into a rebuilt SearchView.
     */
    private var mSearchQuery: String? = null
    private var mTabsAdapter: PromoTabsAdapter? = null
    /**
     * Menu id of the chosen promo tab, compared with the TakeAwayActivity tab constants. It starts
     * at 0.
     */
    private var mSelectedTab: Int = 0
    /**
     * Set by initUI. It decides between grid and list when the view mode is auto.
     */
    private var mCurrentLevelContainsProducts: Boolean = false
    private lateinit var mViewModeController: ViewModeController

    /**
     * Receives every change to the search text. initSearchDisposable subscribes to it.
     */
    private val mSearchSubject: PublishSubject<String> = PublishSubject.create()

    private var actionBarController: ActionBarController? = null

    /**
     * Both callbacks return false, so the SearchView keeps its default handling. Only text changes
     * are forwarded.
     */
    private val mOnQueryTextListener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(s: String): Boolean = false

        override fun onQueryTextChange(s: String): Boolean {
            mSearchSubject.onNext(s)
            return false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // restoreState must run first so the presenter has its item. initScrollListener must run
        // before initUI and processGadgetItemsResponse read the lateinit listener.
        restoreState(savedInstanceState)
        initScrollListener()
        if (isRootLevel) initRootSubgadgets()
    }

    private fun restoreState(savedInstanceState: Bundle?) {
        // On first creation the item comes from the arguments. After recreation it comes from the
        // saved state, which onSaveInstanceState fills with the presenter's current category under
        // the same key. The return-to-root flag is always read from the arguments and defaults to
        // false.
        val item: RealmTakeAwayItem? = if (savedInstanceState == null) arguments?.getParcelable(ARG_PRODUCT) else savedInstanceState.getParcelable(ARG_PRODUCT)
        val returnToRootArg = arguments?.getBoolean(ARG_CAT_PICKER_RETURN_TO_ROOT, false) ?: false

        mPresenter.restoreState(item, returnToRootArg)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gadget_take_away_main, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Built here before the presenter is attached, because setRecyclerViewLayoutManager and
        // onCreateOptionsMenu read this lateinit field.
        mViewModeController = ViewModeController(gadgetId, true)

        // While isPoppingBackStack is true, neither the search pipeline is subscribed nor the
        // presenter attached.
        if(!isPoppingBackStack) {
            initSearchDisposable()

            mPresenter.attachView(this)
            mPresenter.viewIsReady()
        }
    }

    private fun initSearchDisposable() {
        // Typing "pizza" quickly yields one query 500 ms after the last key. distinctUntilChanged
        // drops an unchanged repeat. Results are observed on the main thread because searchQuery
        // touches views, and the disposable is handed to addDisposable.
        val searchDisposable = mSearchSubject
            .debounce(500, TimeUnit.MILLISECONDS)
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { s -> searchQuery(s) }

        addDisposable(searchDisposable)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(ARG_PRODUCT, mPresenter.getCurrentCategory())
    }

    override fun initCurrentItem(item: RealmTakeAwayItem, isNext: Boolean) {
        // Clearing the adapter data makes initUI see null and request a first page.
        mAdapter?.setAllTabData(null)

        initScrollListener()
        mScrollListener.totalPagesCount = item.totalPagesCount
        // isNext false puts the listener in reverse mode, so loading starts from the last page
        // instead of the first.
        mScrollListener.isReverseMode = !isNext
    }

    override fun initUI(item: RealmTakeAwayItem?, currentLevelContainsProducts: Boolean) {
        mCurrentLevelContainsProducts = currentLevelContainsProducts

        adjustSubgadgetsPanel(item)

        initRecyclerView()
        setRecyclerViewLayoutManager()

        val items = mAdapter?.getAllTabData()

        if (items == null) {
            // For example, in reverse mode with totalPagesCount 4 the first request is for page 4;
            // otherwise it is for STARTING_PAGE_INDEX.
            val pageIndex =
                if (mScrollListener.isReverseMode) mScrollListener.totalPagesCount else EndlessRecyclerViewScrollListener.STARTING_PAGE_INDEX

            mPresenter.onAdapterInitialized(pageIndex)
        }

        // In reverse mode the header is shown only once all items of the category are loaded
        if (mScrollListener.isReverseMode) {
            // For example, with itemsCount 30 and 10 items loaded the header stays hidden; it is
            // set once all 30 are present.
            if ((mAdapter?.getAllTabDataCount() ?: 0) < (item?.itemsCount ?: 0)) {
                setHeader(null)
            }
            else{
                setHeader(item)
            }
        } else {
            setHeader(item)
        }

        // Only when the adapter already held data, as on return to this level, is the remembered
        // position restored.
        if (items != null && item != null)
            autoScrollList(item.id)
    }

    private fun adjustSubgadgetsPanel(item: RealmTakeAwayItem?) {
        item?.let {
            initSubgadgets(item.subGadgetIds)
        }
    }

    private fun adjustSwipeRefreshLayout() {
        // Nothing is installed unless jumpToNextItemWhileScrolling is set. A negative offset on
        // bounce-back means the drag was on the end side, so it counts as "next".
        if (jumpToNextItemWhileScrolling) {
            val decor = VerticalOverScrollBounceEffectDecorator(
                RecyclerViewOverScrollDecorAdapter(
                    requireView().findViewById(
                        R.id.rvProducts
                    )
                )
            )
            // Overscrolling past the list edge opens the neighbouring category
            decor.setOverScrollUpdateListener { _, state, offset ->
                if(abs(offset) > SWIPE_THRESHOLD && (state == IOverScrollState.STATE_DRAG_START_SIDE || state == IOverScrollState.STATE_DRAG_END_SIDE)){
                    if(!mIsLoading) mActivateSwipe = true
                } else if(state == IOverScrollState.STATE_BOUNCE_BACK && mActivateSwipe) {
                    mActivateSwipe = false

                    val isNext = offset < 0
                    val reverse = mScrollListener.isReverseMode
                    val allDataLoaded = mScrollListener.isAllDataLoaded

                    // A neighbour opens only when the pulled edge is the real end of the data. In
                    // normal mode the top is complete at once and the bottom only after all pages
                    // load. In reverse mode the bottom is complete at once and the top only after
                    // all pages load.
                    if ((!isNext && !reverse) || (!isNext && reverse && allDataLoaded) || (isNext && reverse) || (isNext && !reverse && allDataLoaded)) {
                        mPresenter.openNeighbor(isNext)
                    }
                }
            }
        }
    }

    override fun adjustCategoryPicker() {
        val listener = View.OnClickListener { mPresenter.onCategoryPickerPressed() }
        // Forwards taps on the title to the presenter's category picker. setActionBarTitle does
        // nothing until this has run.
        actionBarController = ActionBarController(supportActivity, realmGadget?.title, listener)
    }

    override fun setActionBarTitle(item: RealmTakeAwayItem?) {
        // The presenter may call this while the fragment is detached, so the title is only set
        // when added.
        if(isAdded) {
            actionBarController?.setActionBarTitle(item?.rootItem?.name, item?.name)
        }
    }

    override fun showCategoryChooser(item: RealmTakeAwayItem?) {
        ChooseCategoryActivity.start(this, item, gadgetId)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only an OK result from the category chooser that carries data reaches the presenter.
        if (requestCode == ChooseCategoryActivity.CATEGORY_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            data?.let {
                val item = data.getParcelableExtra<RealmTakeAwayItem>(ChooseCategoryActivity.CATEGORY_ARG)
                mPresenter.onCategoryChooserPicked(item)
            }
        }
    }

    private fun autoScrollList(itemId: Long) {
        // AutoScrollPositionsHolder gives the id of the item remembered for this category, or
        // null, in which case nothing scrolls. A found index is shifted by the header rows, e.g.
        // index 5 with one header gives position 6. If the id is missing, reverse mode goes to the
        // first row after the headers and normal mode to the last row.
        val positionId = AutoScrollPositionsHolder.getIdForCategory(itemId)
        val adapter = mAdapter

        if (positionId != null && adapter != null) {
            val list = adapter.getAllTabData()
            val index = list?.indexOfFirst { it.id == positionId } ?: -1

            if (index >= 0) {
                val position = index + adapter.getHeadersCount()
                postListScrolling(position)
            } else {
                if (mScrollListener.isReverseMode) postListScrolling(adapter.getHeadersCount())
                else postListScrolling(adapter.itemCount - 1)
            }
        }
    }

    private fun initRecyclerView() {
        // The adapter is built once per fragment and kept across view recreation, then re-attached
        // to each new RecyclerView. Its display flags come from the base fragment.
        if (mAdapter == null) {
            mAdapter = TakeAwayFragmentAdapter(this, currency, ::getCountInCart)
            mAdapter?.setHasStableIds(true)
            mAdapter?.applyFFG = applyFFG
            mAdapter?.hideQty = hideQty
            mAdapter?.allowPurchaseWithZeroPrice = allowPurchaseWithZeroPrice
            mAdapter?.showCategoryPhoto = showCategoryPhoto
            mAdapter?.onItemClickListener = this
        }

        requireView().findViewById<RecyclerView>(R.id.rvProducts).adapter = mAdapter

        // Runs after the adapter is attached so the tab data and the selected tab apply to it.
        onTabItemsUpdated()
    }

    /**
     * Passed to the adapter as a function reference so each row can show its cart count.
     */
    private fun getCountInCart(itemId: Long): Int {
        return CartController.getInstance()
            .getTotalProductCount(realm, gadgetId, itemId)
    }

    /**
     * Compares the old and new header to notify row 0 as inserted, removed or changed. Going from
     * null to null, or keeping the same item, sends no notification. The listener's headersCount
     * is kept in step with the adapter.
     */
    private fun setHeader(value: RealmTakeAwayItem?) {
        val field: RealmTakeAwayItem? = mAdapter?.headerViewItem
        val fieldWasEmpty: Boolean = field == null
        mAdapter?.headerViewItem = value
        mScrollListener.headersCount = mAdapter?.getHeadersCount() ?: 0
        val valueIsEmpty: Boolean = value == null

        if (field != value) {
            if (fieldWasEmpty && !valueIsEmpty) {
                mAdapter?.notifyItemInserted(0)
            } else if (!fieldWasEmpty && valueIsEmpty) {
                mAdapter?.notifyItemRemoved(0)
            } else if (!fieldWasEmpty && !valueIsEmpty) {
                mAdapter?.notifyItemChanged(0)
            }
        }
    }

    override fun processGadgetItemsResponse(headerItem: RealmTakeAwayItem?, items: List<RealmTakeAwayItem>?, totalPagesCount: Int, page: Int, replaceResults: Boolean) {
        val adapterData = mAdapter?.getAllTabData()

        // On the first response the layout manager is set up, because the adapter had no data
        // before.
        if (adapterData == null) setRecyclerViewLayoutManager()

        mScrollListener.totalPagesCount = totalPagesCount

        mAdapter?.let {
            // With no data yet, or with replaceResults, the list is replaced. Otherwise items are
            // added, and the reverse flag is passed to the adapter.
            if (adapterData == null || replaceResults)
                it.setAllTabData(items)
            else {
                items?.let {
                    mAdapter?.addAllTabData(items, mScrollListener.isReverseMode)
                }
            }

            // Reverse loading starts at page totalPagesCount (see initUI), so that page scrolls to
            // the bottom. The starting page, which arrives last, brings the header.
            if (mScrollListener.isReverseMode) {
                if (page == EndlessRecyclerViewScrollListener.STARTING_PAGE_INDEX)
                    setHeader(headerItem)
                if (page == totalPagesCount) postListScrolling(it.itemCount - 1)
            }
        }
    }

    private fun postListScrolling(position: Int) {
        // The scroll is posted so it runs after the RecyclerView has laid out the new items or
        // layout manager.
        requireView().findViewById<RecyclerView>(R.id.rvProducts).post { requireView().findViewById<RecyclerView>(R.id.rvProducts).scrollToPosition(position) }
    }

    override fun showBottomProgress(show: Boolean) {
        if (!isAdded) return

        mIsLoading = show
        requireView().findViewById<RelativeLayout>(R.id.rlProgress).visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater!!.inflate(R.menu.take_away_menu, menu)

        val searchItem = menu!!.findItem(R.id.search)
        val searchView = searchItem.actionView as SearchView

        // After an earlier search, the rebuilt menu reopens the search field with its text.
        // setQuery does not submit.
        if (!TextUtils.isEmpty(mSearchQuery)) {
            searchItem.expandActionView()
            searchView.setQuery(mSearchQuery, false)
        }

        searchView.setOnQueryTextListener(mOnQueryTextListener)

        val viewModeMenuItem = menu.findItem(R.id.take_away_view_mode)
        mViewModeController.setActionBarIcon(viewModeMenuItem)
    }

    private fun searchQuery(s: String) {
        // A rebuilt menu restores the search text, which is not a new query.
        if (!isAdded || s == mSearchQuery.orEmpty()) return

        // A new query gets a fresh scroll listener so paging starts over before the presenter runs
        // the search.
        mSearchQuery = s

        initScrollListener()
        mPresenter.searchQuery(s)
    }

    private fun initScrollListener() {
        // The requested page goes to the presenter, and its results return through
        // processGadgetItemsResponse.
        mScrollListener = object : EndlessRecyclerViewScrollListener() {

            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                mPresenter.onLoadMore(page)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The super result is returned even after the view mode is switched.
        when (item!!.itemId) {
            R.id.take_away_view_mode -> switchViewMode(item)
        }
        return super.onOptionsItemSelected(item)
    }

    private fun switchViewMode(item: MenuItem) {
        // GridLayoutManager extends LinearLayoutManager, so the first visible row is kept in both
        // modes and restored after the layout manager is swapped.
        var firstVisiblePosition = 0
        val layoutManager = requireView().findViewById<RecyclerView>(R.id.rvProducts).layoutManager
        if (layoutManager is LinearLayoutManager) {
            firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
        }

        mViewModeController.toggle()
        setRecyclerViewLayoutManager()
        mViewModeController.setActionBarIcon(item)

        requireView().findViewById<RecyclerView>(R.id.rvProducts).scrollToPosition(firstVisiblePosition)
    }

    private fun setRecyclerViewLayoutManager() {
        mAdapter?.let {
            var currentViewMode = mViewModeController.currentMode
            // Auto mode becomes a grid when this level holds products and a list otherwise.
            if (currentViewMode == ViewModeController.VIEW_TYPE_AUTO) {
                currentViewMode = if (mCurrentLevelContainsProducts)
                    ViewModeController.VIEW_TYPE_GRID
                else
                    ViewModeController.VIEW_TYPE_LIST
            }

            val rvProducts = requireView().findViewById<RecyclerView>(R.id.rvProducts)

            // The layout manager is replaced only when none is set or the mode changed. Rebinding
            // the scroll listener and setting up the overscroll run on every call.
            if (rvProducts.layoutManager == null || mAdapter == null || mAdapter?.currentMode != currentViewMode) {
                mAdapter?.currentMode = currentViewMode

                if (currentViewMode == ViewModeController.VIEW_TYPE_GRID) {
                    val isLand = resources.getBoolean(R.bool.isLand)
                    // Landscape uses 3 columns and portrait 2. The header row spans all of them,
                    // and every other row takes one column.
                    val spanCount = if (isLand) 3 else 2

                    val gridLayoutManager = GridLayoutManager(activity, spanCount)
                    gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                        override fun getSpanSize(position: Int): Int {
                            return when (mAdapter?.getItemViewType(position)) {
                                TakeAwayFragmentAdapter.VIEW_TYPE_HEADER -> spanCount
                                else -> 1
                            }
                        }
                    }
                    requireView().findViewById<RecyclerView>(R.id.rvProducts).layoutManager = gridLayoutManager
                } else {
                    requireView().findViewById<RecyclerView>(R.id.rvProducts).layoutManager = LinearLayoutManager(activity)
                }

                initRecyclerViewDecorations()
            }

            mScrollListener.setLayoutManager(requireView().findViewById<RecyclerView>(R.id.rvProducts).layoutManager)
            requireView().findViewById<RecyclerView>(R.id.rvProducts).setOnScrollListener(mScrollListener)

            adjustSwipeRefreshLayout()
        }
    }

    private fun initRecyclerViewDecorations() {
        val adapter = mAdapter

        // Grid mode adds one transparent divider sized default_margin_tiny as spacing, only if the
        // list has no decoration. Other modes remove the decoration at index 0.
        if (adapter != null && adapter.currentMode == ViewModeController.VIEW_TYPE_GRID) {
            if (requireView().findViewById<RecyclerView>(R.id.rvProducts).itemDecorationCount == 0) {
                val itemDecoration = GridDividerItemDecoration(activity!!, 0)
                val dividerDrawable = ShapeDrawable()
                val paint = dividerDrawable.paint
                paint.color = Color.TRANSPARENT
                dividerDrawable.intrinsicWidth = resources.getDimensionPixelSize(R.dimen.default_margin_tiny)
                itemDecoration.setDrawable(dividerDrawable)
                requireView().findViewById<RecyclerView>(R.id.rvProducts).addItemDecoration(itemDecoration)
            }
        } else {
            if (requireView().findViewById<RecyclerView>(R.id.rvProducts).itemDecorationCount > 0)
                requireView().findViewById<RecyclerView>(R.id.rvProducts).removeItemDecorationAt(0)
        }
    }

    override fun onTabItemsUpdated() {
        mAdapter?.let {
            // Tab data for this gadget may be null. In that case the tab layout is not rebuilt,
            // and only its visibility is set again.
            val tabsGadgetItems = TabsHolder.tabsMap[gadgetId]

            adjustTabLayout(tabsGadgetItems)

            it.takeAwayTabsGadgetItems = tabsGadgetItems
            it.showTab(mSelectedTab)
        }
    }

    private fun adjustTabLayout(tabsGadgetItems: TakeAwayTabsGadgetItems?) {
        tabsGadgetItems?.let {
            val rvTabs = requireView().findViewById<RecyclerView>(R.id.rvTabs)

            rvTabs.isNestedScrollingEnabled = false
            rvTabs.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)

            val tabItems = ArrayList<Int>()

            // The "all" tab is always present. The new, hot and sale tabs appear only when their
            // lists are non-empty.
            tabItems.add(TakeAwayActivity.TAB_ALL)
            if (!ListUtils.isEmpty(tabsGadgetItems.newestItems)) tabItems.add(TakeAwayActivity.TAB_NEW)
            if (!ListUtils.isEmpty(tabsGadgetItems.hotItems)) tabItems.add(TakeAwayActivity.TAB_HOT)
            if (!ListUtils.isEmpty(tabsGadgetItems.discountedItems)) tabItems.add(TakeAwayActivity.TAB_SALE)

            mTabsAdapter = PromoTabsAdapter(activity!!, tabItems).apply {
                currentTab = mSelectedTab
                onTabClickListener = this@TakeAwayMainFragment
            }

            requireView().findViewById<RecyclerView>(R.id.rvTabs).adapter = mTabsAdapter
        }

        val count = mTabsAdapter?.itemCount ?: 0
        // The tab row is shown only with more than one tab, e.g. a lone "all" tab is hidden.
        val tabVisible = count > 1

        requireView().findViewById<RecyclerView>(R.id.rvTabs).visibility = if (tabVisible) View.VISIBLE else View.GONE
    }

    override fun onTabClicked(menuId: Int) {
        // Taps before the adapter exists, or on the current tab, are ignored. Otherwise the list
        // returns to the top before the tab's items are shown.
        if (mAdapter == null || mSelectedTab == menuId) return

        mSelectedTab = menuId
        requireView().findViewById<RecyclerView>(R.id.rvProducts).scrollToPosition(0)
        mAdapter?.showTab(menuId)
    }

    override fun onItemClicked(item: RealmTakeAwayItem) {
        mPresenter.onItemClicked(item)
    }

    override fun onAddRemoveItemClicked(product: RealmTakeAwayItem, isAdded: Boolean) {
        mPresenter.onAddRemoveItemClicked(product, isAdded)
    }

    /**
     * okUnit runs only when the positive button is pressed. Cancel just closes the dialog.
     */
    override fun showBaseQtyMinAmountAlert(qty: Int, okUnit: () -> Unit) {
        AlertDialog.Builder(activity!!)
            .setMessage(context!!.getString(R.string.warning_cart_minimum_amount_of_product, qty))
            .setPositiveButton(android.R.string.ok) { _, _ -> okUnit() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> }
            .show()
    }

    override fun onDestroyView() {
        // The presenter is detached before the view goes, so later presenter callbacks do not
        // reach a destroyed view.
        mPresenter.detachView()
        super.onDestroyView()
    }

    override fun loadChildFragment(item: RealmTakeAwayItem, addToBackStack: Boolean, returnToRoot: Boolean) {
        openChildFragment(item, addToBackStack, returnToRoot)
    }

    override fun onCartUpdated() {
        // A cart change can alter the counts shown in any row, so every row is redrawn.
        mAdapter?.notifyDataSetChanged()
    }

    override fun openRootLevel() {
        // The request is dropped unless the hosting activity implements
        // BottomBarInteractionListener.
        if (activity is BottomBarInteractionListener) {
            (activity as BottomBarInteractionListener).openFragmentById(R.id.btnProducts)
        }
    }

    override fun getChildFragmentClass(isItem: Boolean): Class<out TakeAwayBaseFragment?> {
        // Items open the details fragment. Anything else opens another instance of this class.
        return if (isItem) TakeAwayDetailsFragment::class.java else TakeAwayMainFragment::class.java
    }

    companion object {

        const val ARG_PRODUCT = "arg_product"
        const val ARG_CAT_PICKER_RETURN_TO_ROOT = "arg_cat_picker_return_to_root"

        /**
         * The distance in overscroll offset units that a drag must pass before release can open a
         * neighbour.
         */
        const val SWIPE_THRESHOLD = 50

        fun TakeAwayBaseFragment.openChildFragment(item: RealmTakeAwayItem, addToBackStack: Boolean, returnToRoot: Boolean) {
            // Only the types "item" and "category" open anything. The arguments carry the gadget
            // id, the item and the return-to-root flag, and restoreState reads the latter two.
            val childFragment = when (item.type) {
                "item" -> TakeAwayDetailsFragment.newInstance()
                "category" -> TakeAwayMainFragment.newInstance()
                else -> null
            }

            if (childFragment != null) {
                val args = Bundle()
                args.putLong("gadget_id", gadgetId)
                args.putParcelable(ARG_PRODUCT, item)
                args.putBoolean(ARG_CAT_PICKER_RETURN_TO_ROOT, returnToRoot)

                childFragment.arguments = args

                this.openChildFragment(childFragment, addToBackStack)
            }
        }

        fun newInstance() = TakeAwayMainFragment()
    }
}
