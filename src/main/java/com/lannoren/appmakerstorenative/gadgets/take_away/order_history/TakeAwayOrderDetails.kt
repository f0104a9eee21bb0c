/*
 * Shows one take-away order as a vertical list of rows in llPricesContainer, and lets the user
 * order the same items again. newInstance packs the order, currency, filter id and gadget list
 * into arguments. onViewCreated unpacks them, then sets up the action bar, the status label, the
 * floating button and the rows. Each ViewBuilder.addToContainer call appends one row, so the order
 * of the add* calls is the order shown on screen. addPrices counts products whose widget id
 * matches the gadget list, and onClick sends a reorder request only when that count is above zero.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.order_history

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.os.Parcelable
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.SpinnerAdapter
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest
import com.lannoren.appmakerstorenative.data.network.RequestListener
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayReorderRequest
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayBaseFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.process_order.PaymentSolution
import com.lannoren.appmakerstorenative.utils.AppContentSettings
import com.lannoren.appmakerstorenative.utils.ListUtils
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.bumptech.glide.Glide

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class TakeAwayOrderDetails : TakeAwayBaseFragment(), View.OnClickListener {

    companion object {

        private val ORDER_ARG = "order_arg"
        private val CURRENCY_ARG = "currency_arg"

        /**
         * Puts every value into the fragment's arguments so they can be read again in
         * onViewCreated. gadgetsList may be null. In that case no product gets a gadget name, the
         * reorder count stays zero, and a click only shows the not-available error.
         */
        fun newInstance(gadgetId: Long, order: TakeAwayOrder, currency: String, gadgetFilterId: Long,
                        gadgetsList: ArrayList<SpinnerAdapter.SpinnerItem>?): Fragment {
            val args = Bundle()
            args.putLong("gadget_id", gadgetId)
            args.putString(CURRENCY_ARG, currency)
            args.putParcelable(ORDER_ARG, order)
            args.putLong(TakeAwayOrderHistory.FILTER_GADGET_ARG, gadgetFilterId)
            args.putParcelableArrayList(TakeAwayOrderHistory.GADGETS_LIST_ARG, gadgetsList)
            val fragment = TakeAwayOrderDetails()
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var mOrder: TakeAwayOrder
    private var mNumberOfActualWidgets: Int = 0
    private var mGadgetFilterId: Long = 0
    private var mGadgetsList: List<SpinnerAdapter.SpinnerItem>? = null

    /**
     * Built from the order id and item count, for example id 42 with 3 items gives "Ord #42 (3)".
     * A null item list counts as 0.
     */
    private // take away #ID (items count)
    val actionBarTitle: String
        get() {
            val itemsCount = if (mOrder.items != null) mOrder.items!!.size else 0
            return String.format("Ord #%s (%s)", mOrder.id, itemsCount)
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Returning null while the back stack is popping means no layout is inflated. The
        // framework then does not call onViewCreated, so nothing below runs.
        return if (isPoppingBackStack) {
            null
        } else inflater.inflate(R.layout.fragment_gadget_take_away_order_details, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The order argument must be present. A missing value makes this cast throw before any
        // view is filled.
        mOrder = arguments!!.getParcelable<Parcelable>(ORDER_ARG) as TakeAwayOrder
        mGadgetsList = arguments!!.getParcelableArrayList(TakeAwayOrderHistory.GADGETS_LIST_ARG)
        mGadgetFilterId = arguments!!.getLong(TakeAwayOrderHistory.FILTER_GADGET_ARG, 0)
        // In applyFFG mode the header text and the floating button icon are swapped for their
        // alternate resources.
        if (applyFFG) {
            getView()!!.findViewById<TextView>(R.id.tvOrderDetails).setText(R.string.order_details_ffg)
            val fab = getView()!!.findViewById<FloatingActionButton>(R.id.fab)
            fab.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.ic_price))
        }
        initActionBar()
        setViews()
    }

    private fun setViews() {
        val status = view!!.findViewById<TextView>(R.id.tvStatus)
        // Status text and status background both come from TakeAwayOrderHistory helpers, so this
        // screen matches the history list.
        status.text = TakeAwayOrderHistory.getStatus(activity!!, mOrder.status)
        status.background = TakeAwayOrderHistory.getBackgroundForStatus(activity!!, mOrder.status)
        initFab()
        generateViews()
    }

    /**
     * Fixes the row order: date, payment solution and delivery type, then products, options,
     * fields, discount, tax and total from addPrices.
     */
    private fun generateViews() {
        addDate()
        addPaymentSolution()
        addDeliveryType()
        addPrices()
    }

    /**
     * Each custom option becomes its own name-and-price row. A single divider follows the group,
     * and only when the list is non-empty.
     */
    private fun addCustomOptions() {
        if (!ListUtils.isEmpty(mOrder.customOptions)) {
            for (option in mOrder.customOptions!!) {
                ViewBuilder()
                        .setName(option.optionName)
                        .setPrice(option.price)
                        .addToContainer()
            }
            addDividerView(false)
        }
    }

    /**
     * Fields with an empty value are skipped, and the rest are joined into one multi-line row. For
     * example, fields Floor=3 and Note="" give "Floor: 3\n". The full-width divider is added only
     * when at least one field had a value.
     */
    private fun addCustomFields() {
        if (!ListUtils.isEmpty(mOrder.customFields)) {
            val customFieldsValuesToString = StringBuilder()
            for (customField in mOrder.customFields!!) {
                if (!TextUtils.isEmpty(customField.value)) {
                    customFieldsValuesToString.append(customField.title).append(": ")
                            .append(customField.value).append("\n")
                }
            }

            if (customFieldsValuesToString.length > 0) {
                ViewBuilder()
                        .setName(customFieldsValuesToString.toString())
                        .addToContainer()
                addDividerView(true)
            }
        }
    }

    private fun addPaymentSolution() {
        if (mOrder.paymentSolution != null) {
            // When the payment type has no known name, both the row and its divider are skipped.
            val paymentSolutionName = PaymentSolution.getPaymentSolutionNameByType(activity!!, mOrder.paymentSolution!!)
            if (paymentSolutionName != null) {
                ViewBuilder()
                        .setName(R.string.take_away_payment_solution)
                        .setValue(paymentSolutionName)
                        .addToContainer()
                addDividerView(false)
            }
        }
    }

    private fun addDeliveryType() {
        // Only the exact strings "delivery" and "pick_up" produce a row; any other value adds
        // nothing. No divider follows this row.
        if ("delivery" == mOrder.deliveryType) {
            ViewBuilder()
                    .setName(getString(R.string.take_away_delivery_type))
                    .setValue(getString(R.string.take_away_delivery_name_delivery))
                    .addToContainer()
        } else if ("pick_up" == mOrder.deliveryType) {
            ViewBuilder()
                    .setName(getString(R.string.take_away_delivery_type))
                    .setValue(getString(R.string.take_away_delivery_name_pickup))
                    .addToContainer()
        }
    }

    private fun initActionBar() {
        // Everything is skipped when the activity has no support action bar. In that case only the
        // floating button triggers a reorder.
        val ab = supportActivity.supportActionBar
        if (ab != null) {
            ActionBarUtils.setTitle(activity, actionBarTitle)

            val customView = TextView(activity)
            customView.setText(if (applyFFG) R.string.order_history_buy_again_ffg else R.string.order_history_buy_again)
            customView.isAllCaps = true
            // Reads the theme's selectableItemBackground so the text view shows touch feedback
            // like a button. The typed array is recycled once the resource id is read.
            val attrs = intArrayOf(R.attr.selectableItemBackground)
            val typedArray = activity!!.obtainStyledAttributes(attrs)
            val backgroundResource = typedArray.getResourceId(0, 0)
            customView.setBackgroundResource(backgroundResource)
            typedArray.recycle()
            val padding = resources.getDimensionPixelSize(R.dimen.default_margin_small)
            customView.setPadding(padding, padding, padding, padding)
            customView.setTextColor(Color.RED)
            customView.gravity = Gravity.RIGHT

            ab.setCustomView(customView, ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT))
            ab.setDisplayShowCustomEnabled(true)
            // Shares the fragment's onClick with the floating button, so both go through the same
            // reorder check.
            customView.setOnClickListener(this)
        }
    }

    private fun initFab() {
        val fab = view!!.findViewById<FloatingActionButton>(R.id.fab)
        fab.setOnClickListener(this)

        val appContentSettings = AppContentSettings.getInstance()
        // The empty state set matches every state, and the first matching entry wins. So it must
        // come after the pressed state: pressed shows backgroundColor, and anything else shows
        // secondaryBackgroundColor.
        val states = arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf())
        val colors = intArrayOf(appContentSettings.backgroundColor, appContentSettings.secondaryBackgroundColor)
        fab.backgroundTintList = ColorStateList(states, colors)
    }

    /**
     * Returns the title of the first gadget entry with an equal id. It returns null when the id or
     * the list is null, or when nothing matches.
     */
    private fun getGadgetNameById(id: Long?): String? {
        if (id != null && mGadgetsList != null) {
            val item = mGadgetsList!!.firstOrNull { it.id == id }
            return item?.title
        }

        return null
    }

    private fun addDate() {
        try {
            // createdAt is parsed as RFC 3339, converted to epoch milliseconds and formatted in
            // the device locale. On a NumberFormatException the date row and its divider are left
            // out.
            val dateTime = com.google.api.client.util.DateTime.parseRfc3339(mOrder.createdAt)
            val date = Date(dateTime.value)
            val format = SimpleDateFormat("dd MMMM yyyy, HH:mm", Locale.getDefault())
            val dateFormatted = format.format(date)

            ViewBuilder()
                    .setName(R.string.date)
                    .setValue(dateFormatted)
                    .addToContainer()
            addDividerView(false)
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }

    }

    private fun addPrices() {
        // The counter is reset here because onClick relies on the value from the latest build of
        // the rows.
        mNumberOfActualWidgets = 0
        var totalProductsPrice = 0.0
        var totalProductsInitialPrice = 0.0
        val nameSb = StringBuilder()
        if (mOrder.items != null) {
            for (i in mOrder.items!!.indices) {
                val item = mOrder.items!![i]
                // Items without a product are skipped completely. They add no row and nothing to
                // either total.
                if (item.product != null) {
                    val product = item.product
                    // totalProductsPrice sums the charged price and totalProductsInitialPrice sums
                    // the initial price, each times quantity. The product row itself shows the
                    // initial amount, and the gap between the sums becomes the discount row.
                    totalProductsPrice += (item.price!! * item.getQuantity()).toDouble()
                    totalProductsInitialPrice += (item.initialPrice!! * item.getQuantity()).toDouble()
                    val gadgetName = getGadgetNameById(product!!.addedWidgetId)
                    if (gadgetName != null) {
                        mNumberOfActualWidgets++
                    }
                    // The builder is reused for every item, so it is cleared before each product
                    // name.
                    nameSb.delete(0, nameSb.length)
                    nameSb.append(product.name).append(" (").append(item.quantity)
                    // The pack size is added when a pack has more than one unit or the product
                    // forces it. For example, quantity 2 with 6 per pack gives "Cola (2x6)".
                    if (product.quantityInPack > 1 || product.isShowPacksForOne) {
                        nameSb.append("x").append(product.quantityInPack)
                    }
                    nameSb.append(")")
                    // barcode2 is shown in brackets only after a non-empty barcode1.
                    if (!TextUtils.isEmpty(product.barcode1)) {
                        nameSb.append("\n").append(product.barcode1)
                        if (!TextUtils.isEmpty(product.barcode2)) {
                            nameSb.append(" (").append(product.barcode2).append(")")
                        }
                    }
                    // A product with deletedAt set is drawn with strike-through text. An
                    // unavailable item shows the not-available label.
                    ViewBuilder()
                            .setGadgetName(gadgetName)
                            .setName(nameSb.toString())
                            .setImageUrl(product.originalPhoto)
                            .setRemoved(product.deletedAt != null)
                            .setAvailable(item.available)
                            .setPrice((item.initialPrice!! * item.getQuantity()).toDouble())
                            .addToContainer()
                    // Sub-product rows show price times quantity but are not added to the product
                    // totals used for the discount.
                    if (item.subProducts != null) {
                        for (subproduct in item.subProducts!!) {
                            ViewBuilder()
                                    .setName(subproduct.subProduct!!.name)
                                    .setPrice((subproduct.price!! * subproduct.quantity).toDouble())
                                    .addToContainer()
                        }
                    }
                }
            }
            // This divider is added whenever the item list exists, even if it is empty.
            addDividerView(false)
            //SHOW CUSTOM OPTIONS
            addCustomOptions()
            addCustomFields()

            // Example: a charged price of 8 against an initial price of 10, with quantity 2, gives
            // 16 - 20 = -4. That shows a red -4.00 row, and a zero or positive difference shows
            // nothing.
            val discount = totalProductsPrice - totalProductsInitialPrice
            if (discount < 0) {
                ViewBuilder()
                        .setName(if (applyFFG) R.string.order_details_discount_ffg else R.string.order_details_discount)
                        .setPrice(discount)
                        .setTextColor(Color.RED)
                        .addToContainer()
            }
            // Derives the tax share contained in totalPrice from taxPercent. Both must be
            // non-null, and the row appears only for a positive result.
            val tax = mOrder.totalPrice!! * (1f - 1f / (1f + mOrder.taxPercent!! / 100))
            if (tax > 0) {
                ViewBuilder()
                        .setName(getString(R.string.take_away_including_tax_label))
                        .setPrice(tax.toDouble())
                        .addToContainer()
            }
        }
        // The total row is always added, even when items is null, so totalPrice must be non-null.
        ViewBuilder()
                .setName(getString(if (applyFFG) R.string.order_details_total_ffg else R.string.order_details_total).toUpperCase())
                .setPrice(mOrder.totalPrice!!)
                .addToContainer()
    }

    private fun addDividerView(fullWidth: Boolean) {
        // Inflating against the container with attachToRoot false gives the divider LinearLayout
        // margin params without attaching it. It is then added explicitly at the end of the
        // container.
        val dividerView = LayoutInflater.from(activity).inflate(R.layout.divider_solid,
                view!!.findViewById<View>(R.id.llPricesContainer) as ViewGroup, false)
        val bigLeftMargin = resources.getDimensionPixelSize(R.dimen.order_details_left_margin)
        val defaultMargin = resources.getDimensionPixelSize(R.dimen.default_margin)
        val layoutParams = dividerView.layoutParams
        if (layoutParams is ViewGroup.MarginLayoutParams) {
            // A full-width divider starts at the default margin. Otherwise it starts at the larger
            // left margin, lining up with indented content.
            if (fullWidth) {
                layoutParams.setMargins(defaultMargin, defaultMargin, 0, defaultMargin)
            } else {
                layoutParams.setMargins(bigLeftMargin, defaultMargin, 0, defaultMargin)
            }
        }
        view!!.findViewById<LinearLayout>(R.id.llPricesContainer).addView(dividerView)
    }

    /**
     * Reached from both the floating button and the action bar text. It needs addPrices to have
     * run, which onViewCreated guarantees.
     */
    override fun onClick(v: View) {
        if (mNumberOfActualWidgets > 0) {
            reorderRequest()
        } else {
            Toaster.showError(activity, R.string.take_away_product_not_available_msg)
        }
    }

    private fun reorderRequest() {
        // Both callbacks stop the progress, so a failure leaves no spinner behind, though it shows
        // no message.
        startProgress()
        mSingleThreadSpiceManager.execute(TakeAwayReorderRequest(gadgetId, mOrder.id),
                object : RequestListener<TakeAwayOrder> {
                    override fun onRequestFailure(pThrowable: Throwable) {
                        stopProgress(false)
                    }

                    override fun onRequestSuccess(takeAwayOrder: TakeAwayOrder?) {
                        stopProgress(false)
                        // The callback can arrive after the fragment is detached, so the cart is
                        // opened only while it is still added. The cart gets the new order and the
                        // deleted-product count of the old one.
                        if (isAdded) {
                            TakeAwayOrderHistory.openCart(this@TakeAwayOrderDetails, takeAwayOrder, TakeAwayOrderHistory.getDeletedProductsCount(mOrder))
                        }

                    }
                })
    }

    /**
     * Use it to create container item with two fields: name and price (price will be shown in currency)
     */
    private inner class ViewBuilder {

        /**
         * name is the left text. value is shown on the right only when price is null.
         */
        private var name: String? = null
        private var value: String? = null
        private var gadgetName: String? = null
        /**
         * A non-null price takes precedence over value and is formatted as an amount with the
         * fragment's currency.
         */
        private var price: Double? = null
        private var isRemoved: Boolean = false
        /**
         * The init block sets this to true, so rows show the not-available label only after
         * setAvailable(false).
         */
        private var isAvailable: Boolean = false
        private var isBold: Boolean = false
        private var imageUrl: String? = null
        /**
         * The same colour is applied to both the title and the value text.
         */
        private var textColor = Color.BLACK

        init {
            isAvailable = true
            isBold = false
        }

        fun setAvailable(available: Boolean): ViewBuilder {
            isAvailable = available
            return this
        }

        fun setBold(bold: Boolean): ViewBuilder {
            isBold = bold
            return this
        }

        fun setName(name: String): ViewBuilder {
            this.name = name
            return this
        }

        fun setName(nameResId: Int): ViewBuilder {
            this.name = getString(nameResId)
            return this
        }

        fun setTextColor(textColor: Int): ViewBuilder {
            this.textColor = textColor
            return this
        }

        fun setImageUrl(imageUrl: String?): ViewBuilder {
            this.imageUrl = imageUrl
            return this
        }

        fun setValue(value: String): ViewBuilder {
            this.value = value
            return this
        } // show instead of price

        fun setGadgetName(gadgetName: String?): ViewBuilder {
            this.gadgetName = gadgetName
            return this
        }

        fun setPrice(price: Double): ViewBuilder {
            this.price = price
            return this
        }

        fun setRemoved(removed: Boolean): ViewBuilder {
            isRemoved = removed
            return this
        }

        fun addToContainer(): View {
            // Each call inflates and appends one new row, so calling it twice on one builder adds
            // two rows.
            val v = LayoutInflater.from(activity).inflate(R.layout.fragment_gadget_take_away_order_price_item,
                    view!!.findViewById<View>(R.id.llPricesContainer) as ViewGroup, false)
            val tvTitle = v.findViewById<TextView>(R.id.tvTitle)
            val tvValue = v.findViewById<TextView>(R.id.tvValue)
            val tvNotAvailable = v.findViewById<TextView>(R.id.tvNotAvailable)

            val ivPicture = v.findViewById<ImageView>(R.id.ivPicture)
            // A null or empty URL hides the picture instead of leaving an empty image area.
            if (!TextUtils.isEmpty(imageUrl)) {
                Glide.with(this@TakeAwayOrderDetails).load(imageUrl).into(ivPicture)
            } else {
                ivPicture.visibility = View.GONE
            }

            tvTitle.text = name
            if (price == null) {
                tvValue.text = value
            } else {
                // Formatted in the device locale with two decimals and the currency after it. For
                // example, 12.5 with currency "EUR" gives "12.50 EUR", or "12,50 EUR" under a
                // comma locale.
                tvValue.text = String.format(Locale.getDefault(), "%.2f %s", price, currency)
            }

            view!!.findViewById<LinearLayout>(R.id.llPricesContainer).addView(v)
            tvTitle.setTextColor(textColor)
            tvValue.setTextColor(textColor)
            if (isBold) {
                tvTitle.setTypeface(null, Typeface.BOLD)
                tvValue.setTypeface(null, Typeface.BOLD)
            }
            if (isRemoved) {
                // Adds the strike-through flag to the existing paint flags without clearing the
                // others.
                tvTitle.paintFlags = tvTitle.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            }
            tvNotAvailable.visibility = if (isAvailable) View.GONE else View.VISIBLE
            return v
        }
    }
}
