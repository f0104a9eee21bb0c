/*
 * Hosts the take-away gadget's screens and switches between the products, cart and history
 * fragments from a bottom bar, while a presenter does the data loading. onCreate starts the
 * single-thread spice manager, builds the bottom bar and attaches the presenter. On a fresh start
 * it loads the bundle fragment and then either selects the cart button or asks the presenter to
 * fetch the cart. It then calls viewIsReady. The presenter calls back with badge counts, gadget
 * settings and tab data, and tab updates are passed on to every added fragment that implements
 * TakeAwayUpdatesListener.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import com.lannoren.appmakerstorenative.AMSApplication
import com.lannoren.appmakerstorenative.BaseGadgetActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.realm.RealmLong
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayMainFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.cart.TakeAwayCartFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.main.BottomBarController
import com.lannoren.appmakerstorenative.gadgets.take_away.main.BottomBarInteractionListener
import com.lannoren.appmakerstorenative.gadgets.take_away.order_history.TakeAwayOrderHistory
import com.lannoren.appmakerstorenative.gadgets.take_away.process_order.TakeAwayDeliveryChooserFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.process_order.TakeAwayProcessOrderFragment

/**
 * Container activity for the take-away gadget's fragments.
 */
class TakeAwayActivity : BaseGadgetActivity(), BottomBarInteractionListener,
        TakeAwayDeliveryChooserFragment.DeliveryChooserListener, TakeAwayActivityView {

    companion object {
        const val TAB_ALL = 0
        const val TAB_NEW = 1
        const val TAB_HOT = 2
        const val TAB_SALE = 3

        /**
         * Intent extra that onCreate reads to decide whether the bar starts on the cart or the
         * presenter fetches the cart.
         */
        private const val ARG_OPEN_CART = "open_cart_arg"

        fun getStartIntent(context: Context, fragmentName: String, bundle: Bundle): Intent {
            return BaseGadgetActivity.getStartIntent(context, fragmentName, bundle, TakeAwayActivity::class.java)
        }

        /**
         * Opens the activity with the cart as its initial fragment. The gadget id goes under the
         * same "gadget_id" key that openFragment uses, and ARG_OPEN_CART makes onCreate skip
         * onMainFragmentLoaded.
         */
        fun startFromCart(context: Context, gadgetId: Long) {
            val args = Bundle()
            args.putLong("gadget_id", gadgetId)
            val intent = TakeAwayActivity.getStartIntent(
                    context,
                    TakeAwayCartFragment::class.java.name,
                    args)
            intent.putExtra(ARG_OPEN_CART, true)
            context.startActivity(intent)
        }
    }

    /**
     * The presenter stores new tab items and then calls populateTabsItems, which calls this on
     * each added fragment that implements it.
     */
    interface TakeAwayUpdatesListener {
        fun onTabItemsUpdated()
    }

    private var mBottomBarController: BottomBarController? = null
    private var progressView: View? = null

    private val mPresenter: TakeAwayActivityMvpPresenter = TakeAwayActivityPresenter()

    /**
     * Started in onCreate and stopped in onDestroy. The presenter sends its cart requests through
     * it via singleThreadSpiceManager.
     */
    val mSingleThreadSpiceManager = AppSpiceManager(true)

    override val singleThreadSpiceManager: AppSpiceManager
        get() = mSingleThreadSpiceManager

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView so that it affects the
        // inflated layout.
        applyTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_take_away)

        initToolbar()
        initBaseUI()

        // Must be started before the presenter calls below send requests through it.
        mSingleThreadSpiceManager.start(AMSApplication.get(this).apiComponent.api)

        progressView = findViewById(android.R.id.progress)
        // Every bottom bar click goes to openFragmentById with the clicked view's id.
        mBottomBarController = BottomBarController(this, View.OnClickListener { openFragmentById(it.id) })
        mBottomBarController?.onCreate(savedInstanceState)
        mPresenter.attachView(this)
        // Skipped on recreation, where the bar controller has restored its state from
        // savedInstanceState.
        if (savedInstanceState == null) {
            val openCart = intent?.getBooleanExtra(ARG_OPEN_CART, false) ?: false
            loadBundleFragment()
            if (openCart) {
                mBottomBarController?.setSelection(R.id.btnCart)
            } else {
                mPresenter.onMainFragmentLoaded()
            }

        }
        // Runs on every creation, including recreation, so the bar settings and tab items are
        // reloaded each time.
        mPresenter.viewIsReady()
    }

    override fun updateBottomBarBadge(count: Int) {
        mBottomBarController?.updateBadgeCount(count)
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        mBottomBarController?.onSaveInstanceState(outState!!)
    }

    override fun populateTabsItems() {
        // Only fragments currently added are notified.
        supportFragmentManager.fragments?.filter {
            it.isAdded
        }?.forEach {
            if (it is TakeAwayUpdatesListener) it.onTabItemsUpdated()
        }
    }

    override fun initGadget(gadget: RealmGadget) {
        val settings = gadget.settings
        val showBottomBar = gadget.showBottomBar
        // The bar is visible if either flag is true, and null settings count as false. For
        // example, showBottomBar false with zero-price purchases allowed still shows the bar.
        mBottomBarController?.setVisible(showBottomBar || settings?.isAllowPurchaseWithZeroPrice == true)
        mBottomBarController?.applyFFG(settings?.isApplyFFG == true)
    }

    /**
     * Ids other than the three buttons only hide progress and update the selection.
     */
    override fun openFragmentById(resId: Int) {
        showProgress(false)
        mBottomBarController?.setSelection(resId)
        when (resId) {
            R.id.btnProducts -> openFragment(TakeAwayMainFragment.newInstance())
            R.id.btnCart -> openFragment(TakeAwayCartFragment())
            R.id.btnHistory -> openFragment(TakeAwayOrderHistory.newInstance())
        }
    }

    override fun onGadgetChildSelected(fragment: Fragment, addToBackStack: Boolean, subGadgetIds: List<RealmLong>?) {
        // A fragment opened without the back stack becomes the new root, so all existing entries
        // are popped first.
        if (!addToBackStack) {
            clearBackStack()
        }
        super.onGadgetChildSelected(fragment, addToBackStack, subGadgetIds)
    }

    /**
     * Pops entries synchronously until none remain, with the popping flag set for the whole loop.
     * The do-while makes at least one pop call even when the stack is empty.
     */
    private fun clearBackStack() {
        setPoppingBackStack(true)
        do {
            supportFragmentManager.popBackStackImmediate()
        } while (supportFragmentManager.backStackEntryCount > 0)
        setPoppingBackStack(false)
    }

    /**
     * Each bar fragment receives the current mGadgetId and is opened as a new root.
     */
    private fun openFragment(fragment: Fragment) {
        val args = Bundle()
        args.putLong("gadget_id", mGadgetId)
        fragment.arguments = args
        onGadgetChildSelected(fragment, false, null)
    }

    /**
     * The result goes to the process-order fragment found by its tag, only when it is added and
     * implements the listener. Otherwise it is dropped.
     */
    override fun onDeliveryChosen(intent: Intent?) {
        val deliveryFragment: Fragment? = supportFragmentManager.findFragmentByTag(TakeAwayProcessOrderFragment.TAG_FRAGMENT_PROCESS_ORDER)
        if (deliveryFragment != null && deliveryFragment.isAdded && deliveryFragment is TakeAwayDeliveryChooserFragment.DeliveryChooserListener)
            deliveryFragment.onDeliveryChosen(intent)
    }

    override fun showProgress(loading: Boolean) {
        progressView?.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /**
     * Stops requests and detaches the presenter, which removes its Realm listeners, before the
     * base class tears down.
     */
    override fun onDestroy() {
        mSingleThreadSpiceManager.shouldStop()
        mPresenter.detachView()
        super.onDestroy()
    }
}
