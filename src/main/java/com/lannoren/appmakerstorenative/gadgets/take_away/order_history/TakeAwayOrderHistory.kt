/*
 * Shows the user's take-away orders in three period tabs (week, month, all), optionally narrowed
 * to one take-away gadget picked from a spinner in the action bar. Selecting a tab loads that
 * period's orders over the network only when mPeriodsCache has no entry for it, then applyFilter
 * narrows the cached list by gadget id and setData sorts it and hands it to OrdersAdapter.
 * onCreate must build mGadgetsList before onActivityCreated, because the spinner, the adapter and
 * the details screen all read it. Tapping an order opens its details as a child fragment; tapping
 * its cart icon sends a reorder request whose result goes through the companion's openCart.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.order_history

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.support.v7.app.AlertDialog
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.OrdersAdapter
import com.lannoren.appmakerstorenative.adapters.SpinnerAdapter
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrdersResponse
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.OrderHistoryRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayReorderRequest
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayBaseFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.activity.TakeAwayActivity
import com.lannoren.appmakerstorenative.gadgets.take_away.main.BottomBarInteractionListener
import com.lannoren.appmakerstorenative.managers.CartController
import com.lannoren.appmakerstorenative.utils.AppThemeUtils
import com.lannoren.appmakerstorenative.utils.ListUtils
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.lannoren.appmakerstorenative.view.ThemedTabLayout

import java.util.ArrayList
import java.util.Collections

/**
 * Take Away Order History Fragment.
 */
class TakeAwayOrderHistory : TakeAwayBaseFragment(), TabLayout.OnTabSelectedListener {

    /**
     * Index of the selected tab; it doubles as the index into mPeriods and the key of
     * mPeriodsCache, and it is written to and restored from saved instance state.
     */
    private var mCurrentTabPosition: Int = 0
    private lateinit var mAdapter: OrdersAdapter
    /**
     * Built once in onCreate; its first entry has id 0, which applyFilter treats as no gadget
     * filter.
     */
    private lateinit var mGadgetsList: ArrayList<SpinnerAdapter.SpinnerItem>

    /**
     * Cache for downloaded data.
     * Holds data for 3 periods[week,month,all]
     */
    val mPeriodsCache: HashMap<Int, List<TakeAwayOrder>> = HashMap(3)

    // Query parameters
    private val mPeriods = arrayOf("week", "month", "all")
    /**
     * 0 means show orders of every gadget, matching the id of the first spinner entry.
     */
    private var mFilterGadgetId: Long = 0

    /**
     * Starts with an id-0 entry using the "all" label, then adds one entry (id and title) for each
     * stored RealmGadget whose key is "take_away", in query order.
     */
    private fun getGadgetsList(): ArrayList<SpinnerAdapter.SpinnerItem> {
        val items = ArrayList<SpinnerAdapter.SpinnerItem>()
        val string = getString(R.string.item_all)
        items.add(SpinnerAdapter.SpinnerItem(0, string))

        val query = realm.where(RealmGadget::class.java)
        val takeAwayGadgets = query.equalTo("key", "take_away").findAll()
        for (item in takeAwayGadgets) {
            items.add(SpinnerAdapter.SpinnerItem(item.id, item.title))
        }
        return items
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        mGadgetsList = getGadgetsList()
        // Restoring the tab here lets initTabs reselect the same period after the fragment is
        // recreated.
        if (savedInstanceState != null) {
            mCurrentTabPosition = savedInstanceState.getInt(ARG_TAB_POSITION)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Returns no view while the back stack is popping; onActivityCreated checks the same flag,
        // which matters because the init methods dereference view with !!.
        return if (isPoppingBackStack) {
            null
        } else {
            inflater.inflate(R.layout.fragment_gadget_take_away_order_history,
                container, false)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (!isPoppingBackStack) {
            initActionBar()
            initRecyclerView()
            initTabs()
        }
    }

    /**
     * Tabs are added with setSelected false so that none is selected yet; the listener is attached
     * before the saved tab is selected, so that selection reaches onTabSelected and loads the
     * data.
     */
    private fun initTabs() {
        view!!.findViewById<ThemedTabLayout>(R.id.tabLayout).addTab(view!!.findViewById<ThemedTabLayout>(R.id.tabLayout)
            .newTab().setText(R.string.item_week), false)
        view!!.findViewById<ThemedTabLayout>(R.id.tabLayout).addTab(view!!.findViewById<ThemedTabLayout>(R.id.tabLayout)
            .newTab().setText(R.string.item_month), false)
        view!!.findViewById<ThemedTabLayout>(R.id.tabLayout).addTab(view!!.findViewById<ThemedTabLayout>(R.id.tabLayout)
            .newTab().setText(R.string.item_all), false)
        view!!.findViewById<ThemedTabLayout>(R.id.tabLayout).addOnTabSelectedListener(this)
        // An out-of-range saved position gives null here, and the ?. then selects nothing.
        val tabToSelect = view!!.findViewById<ThemedTabLayout>(R.id.tabLayout).getTabAt(mCurrentTabPosition)
        tabToSelect?.select()
    }

    /**
     * Sets the title first; if the activity has no support action bar it returns early and no
     * gadget filter spinner is shown.
     */
    private fun initActionBar() {
        ActionBarUtils.setTitle(activity, getString(R.string.order_history_title))
        val actionBar = supportActivity.supportActionBar ?: return
        val spinnerFilter = Spinner(activity)
        spinnerFilter.gravity = Gravity.RIGHT
        val spinnerAdapter = SpinnerAdapter(activity)
        spinnerAdapter.setData(mGadgetsList)
        spinnerFilter.adapter = spinnerAdapter
        actionBar.setCustomView(spinnerFilter, ActionBar.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT))
        actionBar.setDisplayShowCustomEnabled(true)
        spinnerFilter.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?,
                                        position: Int, id: Long) {
                // Only a change of id sets the new filter and re-runs applyFilter; choosing the
                // same id again leaves the list as it is.
                if (id != mFilterGadgetId) {
                    mFilterGadgetId = id
                    applyFilter()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
    }

    private fun initRecyclerView() {
        // The adapter survives view recreation and is only created the first time; each new
        // RecyclerView gets it reattached along with a fresh layout manager and divider.
        if (!::mAdapter.isInitialized) {
            mAdapter = OrdersAdapter(activity, mGadgetsList, currency)
            mAdapter.applyFFG = applyFFG
            mAdapter.setOnItemClickListener(mOnItemClickListener)
        }

        view!!.findViewById<RecyclerView>(R.id.rvOrders).adapter = mAdapter
        view!!.findViewById<RecyclerView>(R.id.rvOrders).layoutManager = LinearLayoutManager(activity)
        view!!.findViewById<RecyclerView>(R.id.rvOrders).addItemDecoration(
            DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
    }

    private val mOnItemClickListener = object : OrdersAdapter.OnItemClickListener {
        override fun onClick(item: TakeAwayOrder) {
            openOrderDetails(item)
        }

        override fun onCartClick(item: TakeAwayOrder) {
            reorderRequest(item)
        }

    }

    /**
     * Passes the current gadget filter and the gadget list so the details screen works with the
     * same selection.
     */
    private fun openOrderDetails(item: TakeAwayOrder) {
        val fragment = TakeAwayOrderDetails.newInstance(
            gadgetId, item, currency, mFilterGadgetId, mGadgetsList)
        openChildFragment(fragment, true)
    }

    private fun reorderRequest(item: TakeAwayOrder) {
        // Save count of deleted products
        val deletedProductsCount = getDeletedProductsCount(item)

        // Progress is stopped in onRequestFinished whatever the outcome; the success branch checks
        // isAdded because the fragment may have been detached while the request ran.
        startProgress()
        val reorderRequest = TakeAwayReorderRequest(gadgetId, item.id)
        mSingleThreadSpiceManager.execute(reorderRequest, object : BaseErrorRequestListener<TakeAwayOrder>(activity) {
            override fun onRequestFinished(success: Boolean) {
                super.onRequestFinished(success)
                // Passes false here, whereas setData passes whether the shown list is empty.
                this@TakeAwayOrderHistory.stopProgress(false)
            }

            override fun onRequestSuccess(takeAwayOrder: TakeAwayOrder?) {
                super.onRequestSuccess(takeAwayOrder)
                if (this@TakeAwayOrderHistory.isAdded) {
                    openCart(this@TakeAwayOrderHistory, takeAwayOrder, deletedProductsCount)
                }
            }
        })
    }

    /**
     * The tab position is captured when the request starts, so the response is cached under the
     * tab that asked for it even if the user has switched tabs; applyFilter then shows whatever
     * the current tab has cached, possibly nothing.
     */
    private fun fetchOrders() {
        startProgress()
        val position = mCurrentTabPosition
        val period = mPeriods[position]
        spiceManager.execute<TakeAwayOrdersResponse>(OrderHistoryRequest(period), object : BaseErrorRequestListener<TakeAwayOrdersResponse>(activity) {
            override fun onRequestFinished(success: Boolean) {
                super.onRequestFinished(success)
                this@TakeAwayOrderHistory.stopProgress(false)
            }

            override fun onRequestSuccess(response: TakeAwayOrdersResponse?) {
                super.onRequestSuccess(response)
                if (response != null && this@TakeAwayOrderHistory.isAdded) {
                    // An empty list is cached as well, so onTabSelected will not fetch that period
                    // again.
                    this@TakeAwayOrderHistory.mPeriodsCache[position] = response.orders
                    applyFilter()
                }
            }

        })
    }

    /**
     * Does nothing before the adapter exists. A null or empty list clears the adapter; otherwise
     * the list is sorted in place by TakeAwayOrder's natural order, which with no gadget filter is
     * the cached list itself, while a filtered list is a new list made by filter.
     */
    private fun setData(orders: List<TakeAwayOrder>?) {
        if (!::mAdapter.isInitialized) {
            return
        }
        val emptyData = ListUtils.isEmpty(orders)
        stopProgress(emptyData)

        if (emptyData) {
            mAdapter.setData(null, mFilterGadgetId)
        } else {
            Collections.sort(orders!!)
            mAdapter.setData(orders, mFilterGadgetId)
        }
    }

    /**
     * Example: if the current tab caches orders whose widgets are [5, 7] and [9], a filter of 7
     * shows only the first order and a filter of 0 shows both; with nothing cached, orders is null
     * and the list is cleared.
     */
    internal fun applyFilter() {
        val orders = mPeriodsCache[mCurrentTabPosition]
        if (mFilterGadgetId == 0L) {
            // Set loaded data as it is
            setData(orders)
        } else {
            // Get filtered data
            val destination = orders?.filter { it.widgets.contains(mFilterGadgetId) }
            setData(destination)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(ARG_TAB_POSITION, mCurrentTabPosition)
    }

    /**
     * Fetches only when this period has no cached entry; otherwise it reapplies the gadget filter
     * to the cached orders.
     */
    override fun onTabSelected(tab: TabLayout.Tab) {
        mCurrentTabPosition = tab.position
        if (mPeriodsCache[mCurrentTabPosition] == null) {
            fetchOrders()
        } else {
            applyFilter()
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
    }

    override fun onTabReselected(tab: TabLayout.Tab) {
    }

    override fun onDestroy() {
        // The view may already be gone at this point, so the lookup uses ?. and the listener is
        // removed only when the tab layout is found.
        val tabLayout = view?.findViewById<ThemedTabLayout>(R.id.tabLayout)
        if (tabLayout != null) {
            tabLayout.removeOnTabSelectedListener(this)
        }
        super.onDestroy()
    }

    companion object {

        val GADGETS_LIST_ARG = "gadgets_list_arg"
        val ARG_TAB_POSITION = "arg_tab_position"
        val FILTER_ACTION = "filter_action"
        val FILTER_GADGET_ARG = "filter_gadget_arg"

        /**
         * Status values matched by getStatus and getBackgroundForStatus.
         */
        val STATUS_NEW = "new"
        val STATUS_APPROVED = "approved"
        val STATUS_DENIED = "denied"
        val STATUS_DELIVERED = "delivered"

        fun newInstance(): TakeAwayOrderHistory {
            return TakeAwayOrderHistory()
        }

        /**
         * A null order or one with no items shows an error. Otherwise the cart gadget is the
         * current gadget if the order lists it, else the order's first widget: with gadgetId 4,
         * widgets [2, 4] give 4 and count as the current cart, while [2, 3] give 2. If the order
         * lists no widgets, nothing happens at all, not even a message.
         */
        fun openCart(fragment: TakeAwayBaseFragment, takeAwayOrder: TakeAwayOrder?, deletedItemsCount: Int) {
            if (ListUtils.isEmpty(takeAwayOrder?.items)) {
                fragment.showError(
                    if (fragment.applyFFG) R.string.error_unable_add_products_to_cart_ffg else R.string.error_unable_add_products_to_cart
                )
            } else {
                // Determine that cart is tied to current gadget
                // We need to open cart gadget in such cases
                val tiedGadgetId: Long? = takeAwayOrder?.widgets?.firstOrNull { it == fragment.gadgetId }
                        ?: // take another one
                        takeAwayOrder?.widgets?.firstOrNull()

                // The cart is updated with the fragment's own gadgetId even when the tied gadget
                // is a different one.
                if (tiedGadgetId != null) {
                    val isTiedToCurrentCart = tiedGadgetId == fragment.gadgetId
                    // Update cart
                    CartController.getInstance().updateCart(takeAwayOrder, fragment.realm, fragment.gadgetId)

                    var message = fragment.getString(
                        if (fragment.applyFFG) R.string.take_away_add_to_cart_success_ffg else R.string.take_away_add_to_cart_success
                    )

                    // Example: with 2 deleted items the message becomes the success text, then
                    // ".\n", then the unavailable-products notice.
                    if (deletedItemsCount > 0) {
                        message += ".\n"
                        message += fragment.getString(R.string.some_products_are_not_available_anymore)
                    }

                    val positiveText = if (fragment.applyFFG) R.string.take_away_view_cart_ffg else R.string.take_away_view_cart
                    val context: Context = fragment.activity as Context
                    AlertDialog.Builder(context).setMessage(message).setPositiveButton(positiveText, { dialog, which ->
                        if (isTiedToCurrentCart) {
                            // If is current cart just open cart from bottom bar
                            val listener = fragment.activity
                            // If the activity does not implement BottomBarInteractionListener, the
                            // positive button just closes the dialog.
                            if (listener is BottomBarInteractionListener) {
                                listener.openFragmentById(R.id.btnCart)
                            }
                        } else {
                            // Else open TakeAwayActivity with cart fragment
                            TakeAwayActivity.startFromCart(fragment.activity as Context, tiedGadgetId)
                        }

                    }).setNeutralButton(android.R.string.ok, { dialog, which ->

                    }).show()
                }
            }
        }

        /**
         * Any status other than approved, delivered or denied, including new, gets the new-status
         * color.
         */
        fun getBackgroundForStatus(context: Context, status: String): Drawable {
            val statusColor = ContextCompat.getColor(context,
                when (status) {
                    STATUS_APPROVED -> R.color.ams_status_approved
                    STATUS_DELIVERED -> R.color.ams_status_delivered
                    STATUS_DENIED -> R.color.ams_status_denied
                    else -> R.color.ams_status_new
                }
            )
            return AppThemeUtils.getColoredBadge(context, statusColor)
        }

        /**
         * Known statuses are mapped to localized labels; any other value is returned unchanged.
         */
        fun getStatus(context: Context, orderStatus: String): String {
            var status = orderStatus
            when (orderStatus) {
                STATUS_NEW -> status = context.getString(R.string.order_status_new)
                STATUS_APPROVED -> status = context.getString(R.string.order_status_approved)
                STATUS_DELIVERED -> status = context.getString(R.string.order_status_delivered)
                STATUS_DENIED -> status = context.getString(R.string.order_status_denied)
            }
            return status
        }

        fun getDeletedProductsCount(order: TakeAwayOrder?): Int {
            // Counts the items whose product has a non-null deletedAt; a null order or null item
            // list gives 0.
            return order?.items?.count { it.product?.deletedAt != null } ?: 0
        }
    }
}
