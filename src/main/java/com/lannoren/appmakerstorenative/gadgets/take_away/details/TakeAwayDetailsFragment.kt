/*
 * Shows the details of one take-away product and forwards every user action to a presenter, which
 * calls back through the view-interface overrides. onCreate passes the product to the presenter,
 * taken from saved state or else from the arguments. onViewCreated wires the buttons, sets up the
 * optional overscroll swipe and attaches the view. onActivityCreated then calls viewIsReady,
 * unless the back stack is popping. onCurrentItemReady fills the layout and rebuilds the price
 * spinner and sub-product views. getSelectedPricedSize and getSubproductsIds read the user's
 * choices back from those views, and onDestroyView detaches the view again.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.details

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import com.andexert.expandablelayout.library.ExpandableLayout
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.fragments.ZoomImageViewerFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayBaseFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayMainFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.chooser.ChooseCategoryActivity
import com.lannoren.appmakerstorenative.gadgets.take_away.main.ActionBarController
import com.lannoren.appmakerstorenative.gadgets.take_away.main.BottomBarInteractionListener
import com.lannoren.appmakerstorenative.gadgets.take_away.process_order.PricesSpinnerAdapter
import com.lannoren.appmakerstorenative.glide_transformations.LogoTransformation
import com.lannoren.appmakerstorenative.utils.ListUtils
import com.lannoren.appmakerstorenative.utils.ShareUtils
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.ThemedButton
import com.lannoren.appmakerstorenative.view.ThemedCheckBox
import com.lannoren.appmakerstorenative.view.ThemedImageButton
import com.lannoren.appmakerstorenative.view.ThemedRadioButton
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.fragment_gadget_take_away_detail.*
import me.everything.android.ui.overscroll.IOverScrollState
import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator
import me.everything.android.ui.overscroll.adapters.ScrollViewOverScrollDecorAdapter
import java.util.ArrayList
import java.util.Locale
import kotlin.math.abs

/**
 * Implements OnPriceReadyCallback so a custom price entered in EditCustomPriceDialog can come back
 * through onPriceReady, and TakeAwayDetailsView for the presenter's calls.
 */
class TakeAwayDetailsFragment : TakeAwayBaseFragment(), OnPriceReadyCallback, TakeAwayDetailsView {

    private val mPresenter: TakeAwayDetailsMvpPresenter = TakeAwayDetailsPresenter()
    /**
     * Set only when jumpToNextItemWhileScrolling is on. The image touch listener also feeds
     * touches into it, so a drag that starts on the picture still overscrolls.
     */
    private var mScrollDecor: VerticalOverScrollBounceEffectDecorator? = null
    /**
     * Armed once an overscroll drag passes 50 px, and consumed on the following bounce-back. A
     * short pull therefore never moves to another item.
     */
    private var mActivateSwipe: Boolean = false
    /**
     * Non-null only while the current item has priced sizes. getSelectedPricedSize returns null
     * whenever this is null.
     */
    private var mPriceSpinnerAdapter: PricesSpinnerAdapter? = null
    /**
     * One entry per sub-product group, in the order the groups were added to llSubproducts. Null
     * until an item with subproducts is shown.
     */
    private var mSubProductsViewsArrayList: ArrayList<SubProductsViews>? = null
    private var mActionBarController: ActionBarController? = null

    companion object {
        /**
         * Given in dp and multiplied by screen density at use. For example, 10 at density 3 allows
         * 30 px of vertical movement for a tap.
         */
        var IMAGE_CLICK_THRESHOLD = 10
            private set

        fun newInstance(): TakeAwayDetailsFragment {
            return TakeAwayDetailsFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        restoreState(savedInstanceState)
    }

    /**
     * Saved state wins over the arguments, so a recreated fragment keeps the item it last showed
     * rather than the one it was opened with. returnToRoot is always read from the arguments and
     * defaults to false.
     */
    private fun restoreState(savedInstanceState: Bundle?) {
        val currentItem = if (savedInstanceState == null) {
            arguments?.getParcelable<RealmTakeAwayItem>("arg_product")
        } else {
            savedInstanceState.getParcelable<RealmTakeAwayItem>("arg_product")
        }
        val returnToRoot = arguments?.getBoolean("arg_cat_picker_return_to_root", false) ?: false
        mPresenter.restoreState(currentItem, returnToRoot)
    }

    /**
     * Returning null while popping the back stack means no view exists. The framework then skips
     * onViewCreated, so no listeners are wired and the presenter is not attached.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return if (isPoppingBackStack) {
            null
        } else {
            inflater.inflate(R.layout.fragment_gadget_take_away_detail, container, false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All three buttons share one listener that dispatches by view id.
        view.findViewById<ThemedButton>(R.id.btnAddToCartMain).setOnClickListener(mAddRemoveClickListener)
        view.findViewById<ThemedImageButton>(R.id.btnRemoveFromCart).setOnClickListener(mAddRemoveClickListener)
        view.findViewById<ThemedImageButton>(R.id.btnAddToCart).setOnClickListener(mAddRemoveClickListener)
        // Must run before attachView. It creates mScrollDecor, which the image touch listener
        // reads later.
        adjustSwipeRefreshLayout()
        mPresenter.attachView(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (!isPoppingBackStack) {
            // Skipped when popping, matching the null view from onCreateView, so the presenter
            // never pushes data into views that were not inflated.
            mPresenter.viewIsReady()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Uses the same "arg_product" key that restoreState reads first.
        outState.putParcelable("arg_product", mPresenter.getCurrentItem())
    }

    /**
     * The adapter and sub-product list are cleared first. Otherwise a previous item's spinner or
     * checkboxes could still answer getSelectedPricedSize or getSubproductsIds for an item that
     * has none.
     */
    override fun onCurrentItemReady(item: RealmTakeAwayItem) {
        adjustSubgadgetsPanel(item)
        mSubProductsViewsArrayList = null
        mPriceSpinnerAdapter = null
        val remainingQuantity = item.remainingQuantity
        val quantityInPack = item.quantityInPack
        val remainingQuantityAlert = item.remainingQuantityAlert
        val remainingQuantityNotLimited = item.isRemainingQuantityNotLimited
        // The low-stock alert needs limited stock and a count above zero but below the alert
        // level. For example, with an alert level of 5, a remaining count of 3 shows the alert,
        // while 0 hides it and marks the product unavailable instead.
        if (!remainingQuantityNotLimited && remainingQuantity < remainingQuantityAlert && remainingQuantity > 0) {
            tvRemainItemsAlert.text = String.format(getString(R.string.take_away_remain_items_alert), remainingQuantity)
            tvRemainItemsAlert.visibility = View.VISIBLE
        } else {
            tvRemainItemsAlert.visibility = View.GONE
        }
        if (remainingQuantityNotLimited) {
            tvRemainQuantityLabel.visibility = View.GONE
            tvRemainQuantity.visibility = View.GONE
        } else {
            tvRemainQuantityLabel.visibility = View.VISIBLE
            tvRemainQuantity.visibility = View.VISIBLE
            tvRemainQuantity.text = remainingQuantity.toString()
        }
        // A pack of one is only shown when isShowPacksForOne is set. For example, quantityInPack 6
        // always shows, and 1 shows only with that flag.
        if (quantityInPack > 1 || item.isShowPacksForOne) {
            tvPiecesInPack.text = String.format(getString(R.string.take_away_pieces_in_pack), quantityInPack)
            tvPiecesInPack.visibility = View.VISIBLE
            tvPiecesInPackLabel.visibility = View.VISIBLE
        } else {
            tvPiecesInPack.visibility = View.GONE
            tvPiecesInPackLabel.visibility = View.GONE
        }
        // Unlimited stock counts as available whatever remainingQuantity holds.
        val productAvailable = remainingQuantityNotLimited || remainingQuantity > 0
        if (productAvailable) {
            tvNotAvailableForOrder.visibility = View.GONE
        } else {
            tvNotAvailableForOrder.visibility = View.VISIBLE
            Toaster.showShort(activity, R.string.take_away_product_not_available_msg)
        }
        val title = item.name
        val subtitle = item.subtitle
        if (!TextUtils.isEmpty(subtitle)) {
            tvSubtitle.visibility = View.VISIBLE
            tvSubtitle.text = subtitle
        } else {
            tvSubtitle.visibility = View.GONE
        }

        val barcode1 = item.barcode1
        val barcode2 = item.barcode2
        if (!TextUtils.isEmpty(barcode1)) {
            tvBarcode1.visibility = View.VISIBLE
            tvBarcode1.text = barcode1
        } else {
            tvBarcode1.visibility = View.GONE
        }
        if (!TextUtils.isEmpty(barcode2)) {
            tvBarcode2.visibility = View.VISIBLE
            tvBarcode2.text = "($barcode2)"
        } else {
            tvBarcode2.visibility = View.GONE
        }

        val status = item.status
        if (status != null && !TextUtils.isEmpty(status.name)) {
            llStatus.visibility = View.VISIBLE
            tvStatus.text = status.name
        } else {
            llStatus.visibility = View.GONE
        }

        val category = item.categoryName
        if (TextUtils.isEmpty(category)) {
            llCategory.visibility = View.GONE
        } else {
            llCategory.visibility = View.VISIBLE
            tvCategory.text = category
        }

        val vendor = item.vendor
        if (!TextUtils.isEmpty(vendor)) {
            llVendor.visibility = View.VISIBLE
            tvVendor.text = vendor
        } else {
            llVendor.visibility = View.GONE
        }

        val description = item.description
        tvTitle.text = title
        // Null, empty and whitespace-only descriptions all hide the web view.
        if (description != null && !description.isBlank()) {
            webViewDescription.visibility = View.VISIBLE
            webViewDescription.loadData(description)
        } else {
            webViewDescription.visibility = View.GONE
        }
        loadImage(item)

        var price = item.price
        // When priced sizes exist, the spinner takes the place of the single price block below.
        val hasPricedSizes = !ListUtils.isEmpty(item.pricedSizes)
        if (hasPricedSizes) {
            spinnerPrice.visibility = View.VISIBLE
            mPriceSpinnerAdapter = PricesSpinnerAdapter(resources, item, currency)
            spinnerPrice.adapter = mPriceSpinnerAdapter
        } else {
            spinnerPrice.visibility = View.GONE
        }

        // With priced sizes the fixed price is hidden even if it is positive. Without them a zero
        // price shows only when isShowPriceIfZero is set.
        if (!hasPricedSizes && (price > 0 || item.isShowPriceIfZero)) {
            tvPrice.text = item.formattedPrice
            tvCurrency.text = currency.toString()
            tvPrice.visibility = View.VISIBLE
            tvPriceLabel.visibility = View.VISIBLE
            tvInitialPrice.visibility = View.VISIBLE
            tvCurrency.visibility = View.VISIBLE
            val discount = item.discount
            // A positive discount shows the badge, strikes through the initial price and turns the
            // current price red. The else branch resets the colour, because the same TextView is
            // reused for the next item.
            if (discount > 0) {
                val discountValue = item.formattedDiscount + "%"
                llSaleBadge.visibility = View.VISIBLE
                tvSale.text = discountValue

                tvInitialPrice.text = item.formattedInitialPrice
                tvInitialPrice.paintFlags = tvInitialPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                tvPrice.setTextColor(Color.RED)
            } else {
                llSaleBadge.visibility = View.GONE
                tvPrice.setTextColor(Color.BLACK)
                // Cleared rather than hidden, since tvInitialPrice stays visible in this branch.
                tvInitialPrice.text = null
            }
        } else {
            llSaleBadge.visibility = View.GONE
            tvPrice.visibility = View.GONE
            tvPriceLabel.visibility = View.GONE
            tvInitialPrice.visibility = View.GONE
            tvCurrency.visibility = View.GONE
        }
        // Cart buttons need an available product and something purchasable. That means a positive
        // price, zero-price purchase allowed, or priced sizes to choose from. For example, an
        // in-stock item priced 0 without the allowance gets no buttons.
        if (productAvailable && (price > 0 || allowPurchaseWithZeroPrice || hasPricedSizes)) {
            btnAddToCartMain.visibility = View.VISIBLE
            btnAddToCart.visibility = View.VISIBLE
            btnRemoveFromCart.visibility = View.VISIBLE
            val baseQty = item.baseQty
            if (baseQty != null && baseQty > 1) {
                tvBaseQty.text = getString(R.string.minimum_amount_to_order_is_d, baseQty)
                tvBaseQty.visibility = View.VISIBLE
            }
        } else {
            btnAddToCart.visibility = View.GONE
            btnAddToCartMain.visibility = View.GONE
            btnRemoveFromCart.visibility = View.GONE
        }
        // Without subproducts, earlier sub-product views are removed, so nothing stale remains in
        // the layout.
        if (item.subproducts != null) {
            initSubProductsView(item)
        } else {
            llSubproducts.removeAllViews()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.share_action, menu)
    }

    /**
     * Only the share item is handled here, and every other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == R.id.menu_item_share) {
            mPresenter.onSharePressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun shareUrl(url: String) {
        ShareUtils.shareText(activity, url)
    }

    override fun enableEditCustomPriceButton(enable: Boolean) {
        btnEditPrice.isEnabled = enable
    }

    /**
     * Drag past 50 px at either edge arms the swipe, and the following bounce-back fires
     * onSwipeNext. The offset's sign at bounce-back picks the direction. For example, dragging at
     * the end side gives a negative offset, so scrollDown is true.
     */
    private fun adjustSwipeRefreshLayout() {
        if (jumpToNextItemWhileScrolling) {
            mScrollDecor = VerticalOverScrollBounceEffectDecorator(ScrollViewOverScrollDecorAdapter(scrollView))
            mScrollDecor!!.setOverScrollUpdateListener { decor, state, offset ->
                if (Math.abs(offset) > 50 && (state == IOverScrollState.STATE_DRAG_START_SIDE || state == IOverScrollState.STATE_DRAG_END_SIDE)) {
                    mActivateSwipe = true
                } else if (state == IOverScrollState.STATE_BOUNCE_BACK && mActivateSwipe) {
                    mActivateSwipe = false
                    val scrollDown = offset < 0
                    mPresenter.onSwipeNext(scrollDown)
                }
            }
        }
    }

    /**
     * The action bar controller is rebuilt on each call, with a listener that routes taps on the
     * category picker to the presenter.
     */
    override fun adjustCategoryPicker() {
        val listener = View.OnClickListener { mPresenter.onCategoryPickerPressed() }
        mActionBarController = ActionBarController(supportActivity, realmGadget?.title, listener)
    }

    /**
     * Guarded by isAdded because the presenter may call this when the fragment has no activity.
     */
    override fun setActionBarTitle(item: RealmTakeAwayItem?) {
        if (isAdded) {
            mActionBarController?.setActionBarTitle(item?.rootItem?.name, item?.name)
        }
    }

    override fun showCategoryChooser(item: RealmTakeAwayItem?) {
        ChooseCategoryActivity.start(this, item, gadgetId)
    }

    override fun loadChildFragment(item: RealmTakeAwayItem, addToBackStack: Boolean, returnToRoot: Boolean) {
        TakeAwayMainFragment.run { openChildFragment(item, addToBackStack, returnToRoot) }
    }

    /**
     * Does nothing when the host activity does not implement BottomBarInteractionListener.
     * openCart follows the same rule.
     */
    override fun openRootLevel() {
        val activity = activity
        if (activity is BottomBarInteractionListener) {
            activity.openFragmentById(R.id.btnProducts)
        }
    }

    override fun openCart() {
        val activity = activity
        if (activity is BottomBarInteractionListener) {
            activity.openFragmentById(R.id.btnCart)
        }
    }

    /**
     * Only a successful category-chooser result that carries data reaches the presenter. Cancelled
     * or unrelated results are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ChooseCategoryActivity.CATEGORY_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            val item = data.getParcelableExtra<RealmTakeAwayItem>(ChooseCategoryActivity.CATEGORY_ARG)
            mPresenter.onCategoryChooserPicked(item)
        }
    }

    /**
     * okUnit runs only on the positive button. Cancel just dismisses the dialog.
     */
    override fun showBaseQtyMinAmountAlert(qty: Int, okUnit: () -> Unit) {
        val builder = AlertDialog.Builder(activity!!)
        builder.setMessage(context!!.getString(R.string.warning_cart_minimum_amount_of_product, qty))
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    okUnit()
                }
                .setNegativeButton(android.R.string.cancel) { _, _ ->
                }
                .show()
    }

    /**
     * A positive quantity switches the main button to "continue" and shows the count. The pack
     * total appears only when qtyInPack is non-null. Zero restores the add-to-cart label and hides
     * both counters.
     */
    override fun updateBadge(qty: Int, qtyInPack: Int?) {
        if (qty > 0) {
            btnAddToCartMain.setText(R.string.button_continue)
            tvCountInCart.text = qty.toString()
            tvCountInCart.visibility = View.VISIBLE
            if (qtyInPack != null) {
                tvTotalCountInCart.text = qtyInPack.toString()
                tvTotalCountInCart.visibility = View.VISIBLE
            } else {
                tvTotalCountInCart.visibility = View.GONE
            }
        } else {
            // applyFFG picks between the two add-to-cart label strings.
            btnAddToCartMain.setText(if (applyFFG) R.string.take_away_add_to_cart_ffg else R.string.take_away_add_to_cart)
            tvCountInCart.visibility = View.GONE
            tvTotalCountInCart.visibility = View.GONE
        }
    }

    /**
     * Sub-gadgets are set up only while attached and for a non-null item.
     */
    private fun adjustSubgadgetsPanel(item: RealmTakeAwayItem?) {
        if (isAdded) {
            if (item != null) {
                initSubgadgets(item.subGadgetIds)
            }
        }
    }

    /**
     * The underline spans the whole label. A listener is set only when the button is enabled, and
     * the false branch just hides the button.
     */
    override fun initCustomPriceViews(enable: Boolean) {
        if (enable) {
            val noteStr = getString(R.string.edit_price)
            val spannable = SpannableString(noteStr)
            spannable.setSpan(UnderlineSpan(), 0, spannable.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            btnEditPrice.text = spannable
            btnEditPrice.visibility = View.VISIBLE
            btnEditPrice.setOnClickListener { mPresenter.onButtonEditPricePressed() }
        } else {
            btnEditPrice.visibility = View.GONE
        }
    }

    /**
     * The current price is the dialog's starting value. The target fragment and request code let
     * the dialog reach this fragment.
     */
    override fun showCustomPriceDialog(item: RealmTakeAwayItem) {
        val dialogFragment = EditCustomPriceDialog.newInstance(item.price, currency, allowPurchaseWithZeroPrice)
        dialogFragment.setTargetFragment(this, EditCustomPriceDialog.REQUEST_CODE)
        dialogFragment.show(fragmentManager, EditCustomPriceDialog.TAG)
    }

    /**
     * The picture shows only when an original URL exists, and that original is what the zoom
     * viewer opens. The displayed image is the tablet version, with the large one as its
     * thumbnail. Height is capped at half the screen.
     */
    private fun loadImage(item: RealmTakeAwayItem) {
        val photo = item.photo
        if (photo != null && !TextUtils.isEmpty(photo.original)) {
            ivPicture.visibility = View.VISIBLE
            ivPicture.maxHeight = resources.displayMetrics.heightPixels / 2
            // tablet-size image, with the large one shown as an animated thumbnail first
            Glide.with(this)
                    .load(photo.tablet)
                    .asBitmap()
                    .thumbnail(Glide.with(this)
                            .load(photo.large)
                            .asBitmap()
                            .animate(R.anim.ams_image_appear))
                    .dontAnimate()
                    .transform(LogoTransformation(activity))
                    .into(ivPicture)
            initImageViewListener {
                ZoomImageViewerFragment.start(activity!!, photo.original)
            }
        } else {
            ivPicture.visibility = View.GONE
        }
    }

    /**
     * With swipe enabled, a plain click listener would not do: every touch is forwarded to the
     * overscroll decorator. Only an ACTION_UP close to the ACTION_DOWN point counts as a tap.
     * Returning true keeps later events of the gesture coming to this listener.
     */
    private fun initImageViewListener(listenerUnit: () -> Unit) {
        if (jumpToNextItemWhileScrolling) {
            ivPicture.setOnTouchListener(object : View.OnTouchListener {

                // Y of the last ACTION_DOWN, compared with the Y at ACTION_UP to tell a tap from a
                // drag.
                private var firstY: Float = -1f

                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    mScrollDecor?.onTouch(v, event)
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            firstY = event.y
                        }
                        MotionEvent.ACTION_UP -> {
                            val yShift = abs(event.y - firstY)
                            // For example, at density 2 the threshold is 20 px, so lifting 15 px
                            // from the press opens the zoom viewer and lifting 40 px does not.
                            if (yShift < IMAGE_CLICK_THRESHOLD * resources.displayMetrics.density) {
                                listenerUnit()
                            }
                        }
                    }
                    return true
                }
            })
        } else {
            ivPicture.setOnClickListener { listenerUnit() }
        }
    }

    /**
     * Limited groups become a RadioGroup (single choice), and other groups become independent
     * checkboxes. Each button's view id is the child's id cut to Int. These are the ids
     * getSubproductsIds returns, so they must be distinct across all groups.
     */
    private fun initSubProductsView(takeAwayItem: RealmTakeAwayItem) {
        val subProducts = takeAwayItem.subproducts
        mSubProductsViewsArrayList = ArrayList<SubProductsViews>()
        llSubproducts.removeAllViews()
        val padding = resources.getDimensionPixelOffset(R.dimen.default_margin)
        subProducts.forEach { subProduct ->
            val expandableLayout = View.inflate(activity, R.layout.fragment_gadget_take_away_detail_expanded_layout, null) as ExpandableLayout
            expandableLayout.setPadding(0, padding, 0, 0)
            expandableLayout.headerLayout.findViewById<TextView>(R.id.header_text).text = subProduct.name
            val contentLayout = expandableLayout.contentLayout.findViewById<LinearLayout>(R.id.content_layout)
            if (subProduct.isLimited) {
                val radioGroup = RadioGroup(activity)
                subProduct.children.forEach {
                    val radioButton = ThemedRadioButton(activity)
                    var text = it.name
                    if (it.price > 0 || takeAwayItem.isShowPriceIfZero) {
                        // Locale.US keeps a dot separator. For example, a price of 2.5 prints as
                        // "2.50" followed by the currency.
                        text += " - " + String.format(Locale.US, "%.2f %s", it.price, currency)
                    }
                    radioButton.text = text
                    radioButton.id = it.id.toInt()
                    radioGroup.addView(radioButton)
                }
                contentLayout.addView(radioGroup)
                mSubProductsViewsArrayList!!.add(SubProductsViews(true, radioGroup))
            } else {
                val checkBoxArrayList = ArrayList<CheckBox>()
                subProduct.children.forEach {
                    val checkBox = ThemedCheckBox(activity)
                    var text = it.name
                    if (it.price > 0 || takeAwayItem.isShowPriceIfZero) {
                        text += " - " + String.format(Locale.US, "%.2f %s", it.price, currency)
                    }
                    checkBox.text = text
                    checkBox.id = it.id.toInt()
                    checkBoxArrayList.add(checkBox)
                    contentLayout.addView(checkBox)
                }
                mSubProductsViewsArrayList!!.add(SubProductsViews(false, null, checkBoxArrayList))
            }
            // When showSubProducts is set, every group starts expanded. Otherwise it starts
            // collapsed.
            if (showSubProducts) {
                expandableLayout.show()
            }
            llSubproducts.addView(expandableLayout)
        }
    }

    /**
     * Returns the id of the spinner's selected priced size, or null when there is no adapter or no
     * item at that position.
     */
    override fun getSelectedPricedSize(): Long? {
        val adapter = mPriceSpinnerAdapter
        adapter?.let {
            val selectedPosition = spinnerPrice.selectedItemPosition
            val selectedItem = adapter.getItem(selectedPosition)
            selectedItem?.let {
                return selectedItem.id
            }
        }
        return null
    }

    /**
     * Collects ids in group order. A radio group with nothing checked reports -1 and is skipped.
     * For checkbox groups only the checked boxes are added, so the result can be empty.
     */
    override fun getSubproductsIds(): ArrayList<Int> {
        val selectedIds = ArrayList<Int>()
        mSubProductsViewsArrayList?.forEach { views ->
            if (views.isLimited) {
                val selectedId = views.radioGroup?.checkedRadioButtonId ?: -1
                if (selectedId != -1) {
                    selectedIds.add(selectedId)
                }
            } else {
                views.checkBoxArrayList?.let {
                    it.filter { it.isChecked }.forEach {
                        selectedIds.add(it.id)
                    }
                }
            }
        }
        return selectedIds
    }

    /**
     * A null price changes nothing. Otherwise the presenter gets the value, and the label shows it
     * with two decimals and no strike-through initial price. For example, 7.5 shows as "7.50" in
     * black.
     */
    override fun onPriceReady(price: Float?) {
        if (price != null) {
            mPresenter.onCustomPriceSet(price)
            tvPrice.text = String.format(Locale.US, "%.2f", price)
            tvPrice.setTextColor(Color.BLACK)
            tvInitialPrice.visibility = View.GONE
        }
    }

    /**
     * isLimited says which field is filled: the radioGroup for limited groups, and the checkbox
     * list otherwise.
     */
    data class SubProductsViews(var isLimited: Boolean, var radioGroup: RadioGroup? = null,
                                var checkBoxArrayList: ArrayList<CheckBox>? = null)

    /**
     * Created with the fragment, before onViewCreated attaches it to the three buttons. Ids other
     * than those three are ignored.
     */
    private val mAddRemoveClickListener = View.OnClickListener {
        when (it!!.id) {
            R.id.btnAddToCart -> {
                mPresenter.onButtonAddToCartPressed()
            }
            R.id.btnRemoveFromCart -> {
                mPresenter.onRemoveButtonPressed()
            }
            R.id.btnAddToCartMain -> {
                mPresenter.onButtonAddToCartMainPressed()
            }
        }
    }

    /**
     * The view is detached before the views are torn down, so presenter callbacks stop reaching
     * destroyed views.
     */
    override fun onDestroyView() {
        mPresenter.detachView()
        super.onDestroyView()
    }

}
