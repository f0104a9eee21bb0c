/*
 * Shows the take-away cart as a passive view that a presenter drives. The fragment inflates the
 * layout, attaches itself to the presenter, sets up the product list and only then calls
 * viewIsReady. The presenter answers through the TakeAwayCartView methods: it builds the adapter,
 * fills in the total, tax and badge count, shows the unavailable-products dialog or opens the
 * order-processing screen. Button and dialog presses go back to the presenter. Setup is skipped
 * while the back stack is being popped, and the presenter is detached in onDestroyView.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.cart

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayBaseFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.cart.CartAdapter.CartCallback
import com.lannoren.appmakerstorenative.gadgets.take_away.cart.CartAdapter.CartItem
import com.lannoren.appmakerstorenative.gadgets.take_away.process_order.TakeAwayProcessOrderFragment
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.lannoren.appmakerstorenative.view.ThemedButton

import java.util.Locale

class TakeAwayCartFragment : TakeAwayBaseFragment(), View.OnClickListener, TakeAwayCartView {

    private var mCartAdapter: CartAdapter? = null
    /**
     * Created with the fragment. It is attached in onViewCreated and detached in onDestroyView,
     * and the view!! calls in the view callbacks depend on it calling back only between those two
     * points.
     */
    private val mPresenter: TakeAwayCartMvpPresenter = TakeAwayCartPresenter()

    companion object {
        fun newInstance() = TakeAwayCartFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        //no view is created while the back stack is being popped
        if (isPoppingBackStack) return null
        return inflater.inflate(R.layout.fragment_gadget_take_away_cart, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs before the popping check, so the options menu is enabled even when the rest of
        // the setup is skipped.
        setHasOptionsMenu(true)
        if (isPoppingBackStack) return
        // Attaching has to come before viewIsReady on the last line, because the presenter then
        // calls back into methods such as initAdapter. Those need the layout manager that
        // initRecyclerView installs.
        mPresenter.attachView(this)
        initRecyclerView()
        view.findViewById<ThemedButton>(R.id.btnContinue).setOnClickListener(this)
        // The applyFFG flag picks between two wordings, and the same switch is used for the title
        // and the total label.
        view.findViewById<TextView>(android.R.id.empty).setText(if (applyFFG) R.string.take_away_cart_empty_ffg else R.string.take_away_cart_empty)
        mPresenter.viewIsReady()
    }

    private fun initRecyclerView() {
        view!!.findViewById<RecyclerView>(R.id.rvProducts).let {
            it.layoutManager = LinearLayoutManager(activity)
            it.itemAnimator= DefaultItemAnimator()
            it.isNestedScrollingEnabled = false
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (isPoppingBackStack) return
        initActionBar()
    }

    private fun initActionBar() {
        (activity as? AppCompatActivity)?.let { activity ->
            activity.supportActionBar?.let {
                // The custom action-bar view is turned off so that the plain title set below is
                // shown.
                it.setDisplayShowCustomEnabled(false)
            }
        }
        ActionBarUtils.setTitle(activity,  getString(if (applyFFG) R.string.take_away_cart_ffg else R.string.take_away_cart))
    }

    override fun startProgress() {
        super.startProgress()
        // Hides the bottom bar with the total and the Continue button while loading is in
        // progress.
        view!!.findViewById<LinearLayout>(R.id.llBottomContainer).visibility = View.GONE
    }

    override fun stopProgress(isEmptyData: Boolean) {
        // Progress can end after the fragment is detached, and without this guard the view!! below
        // would throw.
        if (isAdded == false) return
        super.stopProgress(isEmptyData)
        // An empty cart keeps the bottom bar hidden, so Continue cannot be pressed.
        view!!.findViewById<LinearLayout>(R.id.llBottomContainer).visibility = if (isEmptyData) View.GONE else View.VISIBLE
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnContinue -> mPresenter.onContinuePressed()
        }
    }

    override fun showUnavailableProductsRemovalDialog() {
        // Offers three choices. The neutral button only closes the dialog, which leaves the user
        // in the cart to remove items by hand.
        AlertDialog.Builder(activity!!)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(R.string.alert_need_to_delete_unavailable_products)
                .setPositiveButton(R.string.button_delete_and_continue) { dialog, which ->
                    mPresenter.onDeleteAndContinuePressed()
                }
                .setNegativeButton(R.string.button_continue_without_deleting) { dialog, which ->
                    mPresenter.onContinueWithoutDeletePressed()
                }
                .setNeutralButton(R.string.button_delete_manually) { dialog, which ->
                    //nothing
                }
                .show()
    }

    override fun initAdapter(cartItems: List<CartItem>, callback: CartCallback) {
        // A new adapter replaces any earlier one on each call. It gets its data first and its
        // callback second.
        mCartAdapter = CartAdapter(activity!!, realm)
        view!!.findViewById<RecyclerView>(R.id.rvProducts).adapter = mCartAdapter
        mCartAdapter?.setData(cartItems)
        mCartAdapter?.setCartCallback(callback)
    }

    override fun onPause() {
        super.onPause()
        mPresenter.onPause()
    }

    override fun setTotalAmount(totalWithTax: Double) {
        // Locale.US always gives a dot as the decimal separator, so 12.5 becomes "12.50" followed
        // by a space and the currency.
        val priceStr = String.format(Locale.US, "%.2f %s", totalWithTax, currency)
        val totalPriceWithText = getString(if (applyFFG) R.string.take_away_total_ffg else R.string.take_away_total, priceStr)
        view!!.findViewById<TextView>(R.id.tvTotal).text = totalPriceWithText
    }

    override fun setTaxes(taxTitle: String?, taxPercent: Float, taxAmount: Double) {
        // A null or blank title falls back to the default "including tax" label.
        val shownTaxTitle = if (taxTitle.isNullOrBlank())
            getString(R.string.take_away_including_tax_label)
        else
            taxTitle!!
        val taxPriceWithText = String.format(Locale.US, "%.2f %s", taxAmount, currency)
        // taxPercent is a Float, so a rate of 20 is printed as "20.0%".
        val finalText = "$shownTaxTitle $taxPercent%: $taxPriceWithText"

        view!!.findViewById<TextView>(R.id.tvTax).apply {
            // The tax line becomes visible only once the presenter has supplied taxes.
            visibility = View.VISIBLE
            text = finalText
        }
    }

    /**
     * The badge belongs to the activity layout. A count of zero or below hides it, and nothing
     * happens if the activity has no tvCount.
     */
    override fun setBottomBarBadgeCount(totalItemsCount: Int) {
        (activity?.findViewById<TextView>(R.id.tvCount))?.let { tvCount ->
            if (totalItemsCount > 0) {
                tvCount.text = totalItemsCount.toString()
                tvCount.visibility = View.VISIBLE
            } else {
                tvCount.visibility = View.GONE
            }
        }
    }

    override fun updateAdapterData(cartItems: List<CartItem>) {
        mCartAdapter?.setData(cartItems)
    }

    override fun updateAdapterDataAfterRemoval(cartItems: List<CartItem>, index: Int) {
        // The position of the removed item is passed along with the new list.
        mCartAdapter?.setDataAfterRemoval(cartItems, index)
    }

    override fun openProcessOrderFragment(order: TakeAwayOrder) {
        // This fragment's arguments are forwarded together with the order, so arguments must be
        // set here.
        val fr = TakeAwayProcessOrderFragment.newInstance(arguments!!, order)
        // The fragment is replaced and the transaction added to the back stack, so pressing back
        // returns to the cart.
        activity!!.supportFragmentManager.beginTransaction()
            .replace(R.id.container, fr, TakeAwayProcessOrderFragment.TAG_FRAGMENT_PROCESS_ORDER)
            .addToBackStack(null)
            .commit()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        var result = true
        // The home (up) arrow behaves like the back button. Every other item goes to the default
        // handling.
        if (item != null && item.itemId == android.R.id.home) {
            activity?.onBackPressed()
        } else {
            result = super.onOptionsItemSelected(item)
        }
        return result
    }

    override fun onDestroyView() {
        // Detaching before super stops the presenter from reaching the view once it is torn down.
        mPresenter.detachView()
        super.onDestroyView()
    }

}
