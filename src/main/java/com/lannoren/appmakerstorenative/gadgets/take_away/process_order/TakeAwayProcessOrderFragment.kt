/*
 * Builds the take-away checkout screen as a passive view driven by TakeAwayProcessOrderPresenter.
 * onViewCreated attaches the presenter and signals readiness, and onActivityCreated hands it the
 * TakeAwayOrder from the arguments. The presenter then calls back to build drop-downs, custom
 * fields and payment options, and pulls entered values and validation results from them. Clicks go
 * to the presenter. Discount and login/profile results arrive through onActivityResult, and the
 * delivery choice arrives through onDeliveryChosen. The drop-down holders, the validator and the
 * payment list are state shared between the build-up calls and the later read and validate calls.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.process_order

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText

import com.lannoren.appmakerstorenative.GadgetActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.ShowUserActivity
import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.realm.Discount
import com.lannoren.appmakerstorenative.data.realm.GadgetSettings
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayBaseFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.payment.TakeAwayPaymentFragment
import com.lannoren.appmakerstorenative.utils.KeyboardUtil
import com.lannoren.appmakerstorenative.utils.METMassValidator
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.lannoren.appmakerstorenative.view.ThemedEditText
import com.rengwuxian.materialedittext.MaterialEditText
import kotlinx.android.synthetic.main.fragment_gadget_take_away_cart_process_order.*

class TakeAwayProcessOrderFragment : TakeAwayBaseFragment(), View.OnClickListener,
        TakeAwayDeliveryChooserFragment.DeliveryChooserListener,
        TakeAwayProcessOrderView {

    // Holds one holder per drop-down setting, in settings order. It is rebuilt by initDropDowns
    // and read by the update, value and validation methods, so it must stay in step with the views
    // in llDropDowns.
    private val mDropDownHolders = ArrayList<DropDownHolder>()
    // Collects the EditTexts registered by initAndShowCustomFields and showAdditionalTextBlock,
    // and validateEditTexts checks them all at once.
    private val mValidator = METMassValidator()

    private val mPresenter: TakeAwayProcessOrderMvpPresenter = TakeAwayProcessOrderPresenter()

    // Set only in initPaymentSolutions, so calling updatePaymentSolutionsSpinner before it throws
    // UninitializedPropertyAccessException.
    private lateinit var mAvailablePaymentSolutions: List<PaymentSolution>

    // Null until initAndShowCustomFields runs, and stays null if the settings give no custom
    // fields; getCustomFieldsValues then returns null too.
    private var mCustomFields: List<EditText>? = null

    // Returns no view while the back stack is popping, so onViewCreated is skipped and the
    // presenter is not re-attached in that case.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
            if (isPoppingBackStack) null
            else inflater.inflate(R.layout.fragment_gadget_take_away_cart_process_order, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        btnContinue.setOnClickListener(this)
        btnChooseDeliveryType.setOnClickListener(this)

        // Applies the FFG labels before the presenter pushes any data into the views.
        initFfgAppSettings()

        // Clearing first keeps validators from an earlier view from piling up. Attaching must come
        // before viewIsReady, because the presenter calls back into this view at once.
        mValidator.clear()
        mPresenter.attachView(this)
        mPresenter.viewIsReady()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Matches onCreateView: when no view was created, neither the title nor the order is set
        // up.
        if (!isPoppingBackStack) {
            setActionBarTitle()
            extractArgs()
        }
    }

    private fun extractArgs() {
        // Throws if the fragment was built without newInstance, since the arguments are then
        // missing.
        val order = arguments!!.getParcelable<TakeAwayOrder>(TAKE_AWAY_CART_ITEMS_RESPONSE)
        mPresenter.initOrderFromArgs(order)
    }

    private fun setActionBarTitle() {
        ActionBarUtils.setTitle(activity, getString(if (applyFFG) R.string.process_order_ffg else R.string.process_order))
    }

    override fun getAdditionalTextBlock(): String {
        return etBlockText.text.toString()
    }

    override fun initDropDowns(settings: GadgetSettings) {
        val dropDowns = settings.takeAwayDropDowns
        val layoutInflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Clearing both containers and the holder list together lets the presenter call this again
        // without duplicated or orphaned drop-downs.
        llDropDowns.removeAllViews()
        llAdditionalFields.removeAllViews()
        mDropDownHolders.clear()
        for (dropDown in dropDowns) {
            val topSummaryView = layoutInflater.inflate(R.layout.fragment_gadget_take_away_process_order_additional_field, llAdditionalFields, false)
            val spinnerView = layoutInflater.inflate(R.layout.spinner_with_title, llDropDowns, false)

            // copyFromRealm gives an unmanaged copy, which the holder can keep using apart from
            // the Realm instance.
            val taDropdown = realm.copyFromRealm(dropDown)

            // The lambda makes every selection change ask the presenter to recompute the totals.
            mDropDownHolders.add(DropDownHolder(topSummaryView, spinnerView, taDropdown, currency, { mPresenter.onOptionsValuesChanged() }))

            llDropDowns.addView(spinnerView)
            llAdditionalFields.addView(topSummaryView)
        }
    }

    override fun showAdditionalDiscountsChooser(){
        btnAdditionalDiscount.visibility = View.VISIBLE
        btnAdditionalDiscount.setOnClickListener(this)
        tvAdditionalDiscountLabel.text = getString(R.string.additional_discount) + ":"
    }

    override fun setAdditionalDiscountText(discountValue: String) {
        tvAdditionalDiscount.text = discountValue
    }

    override fun setAdditionalDiscountVisible(visible: Boolean) {
        if (visible) {
            tvAdditionalDiscount.visibility = View.VISIBLE
            tvAdditionalDiscountLabel.visibility = View.VISIBLE
        } else {
            tvAdditionalDiscount.visibility = View.GONE
            tvAdditionalDiscountLabel.visibility = View.GONE
        }
    }

    override fun hideDeliveryTypes() {
        tvDeliveryTypeTitle.visibility = View.GONE
        btnChooseDeliveryType.visibility = View.GONE
    }

    // A drop-down counts when it is not delivery-related, or when delivery is chosen. Example: one
    // plain option selected at 2.0 and one delivery-related option at 1.5. With isDelivery false
    // the result is 2.0 and the second is hidden. With true the result is 3.5.
    override fun updateDropDownsAndGetAmount(isDelivery: Boolean): Double {
        var amount = 0.0

        for (holder in mDropDownHolders) {
            val isDeliveryRelated = holder.taDropDown.isDeliveryRelated

            // && binds tighter than ||, so this reads as (isDelivery && isDeliveryRelated) ||
            // !isDeliveryRelated.
            if (isDelivery && isDeliveryRelated || !isDeliveryRelated) {
                holder.setVisible(true)

                val selectedOption = holder.selectedOption
                if (selectedOption != null) {
                    amount += selectedOption.price
                    holder.setAmount(selectedOption.price)
                    holder.setLabel(selectedOption.option)
                } else {
                    // A visible drop-down with nothing selected shows a zero amount, and its label
                    // is left unchanged.
                    holder.setAmount(0f)
                }

            } else {
                holder.setVisible(false)
            }
        }

        return amount
    }

    override fun setDeliveryPriceText(deliveryPrice: String) {
        tvDeliveryPrice.text = deliveryPrice
    }

    override fun setDiscountText(totalDiscountWithCurrency: String) {
        tvDiscount.text = totalDiscountWithCurrency
        tvDiscount.visibility = View.VISIBLE
        tvDiscountLabel.visibility = View.VISIBLE
    }

    override fun setTaxesTexts(taxTitle: String?, taxAmount: String, taxPercent: Float) {
        tvTax.visibility = View.VISIBLE
        tvTaxLabel.visibility = View.VISIBLE
        // A null or empty title falls back to the standard including-tax label. For example, a
        // null title with 20.0 gives that label followed by "20.0%:".
        val taxTitleFull = if (taxTitle.isNullOrEmpty()) getString(R.string.take_away_including_tax_label) else taxTitle
        tvTaxLabel.text = "$taxTitleFull $taxPercent%:"
        tvTax.text = taxAmount
    }

    override fun setTotalPayText(totalPriceWithText: String) {
        tvTotalPay.text = totalPriceWithText
    }

    override fun setOrderTotalText(totalOrderWithCurrency: String) {
        tvOrderTotal.text = totalOrderWithCurrency
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnContinue -> {
                // The keyboard is hidden first so it does not cover any dialog or the next screen
                // that the presenter may open.
                KeyboardUtil.hide(etBlockText)
                mPresenter.onContinueButtonPressed()
            }
            R.id.btnChooseDeliveryType -> mPresenter.onChooseDeliveryPressed()
            R.id.btnAdditionalDiscount -> mPresenter.onChooseDiscountPressed()
        }
    }

    override fun openDiscountsChooser(discounts: List<Discount>) {
        val fragment = TakeAwayDiscountChooserFragment.newInstance(ArrayList(discounts))
        // The chooser fragment is only created to get its class name and arguments. GadgetActivity
        // hosts it, and its result returns to onActivityResult under
        // TakeAwayDiscountChooserFragment.REQUEST_CODE.
        val intent = GadgetActivity.getStartIntent(activity!!, fragment.javaClass.name, fragment.arguments!!)
        startActivityForResult(intent, TakeAwayDiscountChooserFragment.REQUEST_CODE)
    }

    override fun startDeliveryChooserFragment(deliveryType: String?, deliveryLocation: DeliveryLocation?) {
        val deliveryChooserFragment = TakeAwayDeliveryChooserFragment.newInstance(gadgetId, deliveryType, deliveryLocation)
        // The chooser is added on top in R.id.container rather than replacing this fragment, and
        // goes on the back stack so Back removes it.
        activity!!.supportFragmentManager.beginTransaction()
                .add(R.id.container, deliveryChooserFragment)
                .addToBackStack(null)
                .commit()
    }

    override fun onDeliveryChosen(intent: Intent?) {
        // Restores this screen's title. A null intent leaves the current delivery choice and
        // prices unchanged.
        setActionBarTitle()
        intent?.let { updateDelivery(it) }
    }

    override fun openFinishFragment(deliveryAddress: String?) {
        // Passes the alias currently selected in the spinner, so the payment screen gets the
        // method the user sees.
        openChildFragment(TakeAwayPaymentFragment.newInstance(gadgetId, getCurrentPaymentSolution(), deliveryAddress), true)
    }

    // goToLogin chooses between the login texts and the fill-in-profile texts, and the positive
    // button opens the matching ShowUserActivity flow.
    override fun showLoginDialog(goToLogin: Boolean) {
        val title = if (goToLogin) R.string.take_away_login_title else R.string.take_away_fill_additional_title
        val message = if (goToLogin) R.string.take_away_login_message else R.string.take_away_fill_additional_message
        val positiveButton = if (goToLogin) R.string.take_away_login_button else R.string.take_away_fill_additional_button
        AlertDialog.Builder(activity!!)
                .setMessage(message)
                .setTitle(title)
                .setNegativeButton(android.R.string.cancel) { _, _ -> }
                .setPositiveButton(positiveButton) { _, _ ->
                    if (goToLogin) {
                        ShowUserActivity.startWithLogin(this)
                    } else {
                        ShowUserActivity.startWithEditProfile(this)
                    }
                }
                .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results are dropped, so the presenter is told nothing in that case.
        if (resultCode != Activity.RESULT_OK) return

        // Request code 10 is the one routed to onUserAuthorized after the login or profile flow.
        if (requestCode == 10) {
            mPresenter.onUserAuthorized()
        } else if (requestCode == TakeAwayDiscountChooserFragment.REQUEST_CODE) {
            processDiscountChooserActivityResult(data)
        }

    }

    private fun processDiscountChooserActivityResult(data: Intent?) {
        // A missing discount leaves the button text unchanged, but null is still passed on so the
        // presenter can react to no choice.
        val discount = data?.getParcelableExtra<Discount>(TakeAwayDiscountChooserFragment.ARG_DISCOUNT)
        if (discount != null) {
            btnAdditionalDiscount.text = discount.toString()
        }
        mPresenter.onDiscountSelected(discount)
    }

    private fun updateDelivery(data: Intent) {
        tvDeliveryPrice.visibility = View.VISIBLE
        tvDeliveryPriceLabel.visibility = View.VISIBLE

        // A missing type extra counts as pickup.
        val deliveryType = data.getIntExtra(TakeAwayDeliveryChooserFragment.ARG_DELIVERY_TYPE, TakeAwayDeliveryChooserFragment.TYPE_PICKUP)
        val deliveryLocation = data.getParcelableExtra<DeliveryLocation>(TakeAwayDeliveryChooserFragment.ARG_DELIVERY_LOCATION)


        val takeAwayDeliveryType: String
        val deliveryPrice: Float
        // Pickup always costs 0 whatever the intent holds. Delivery reads its price with 0f as the
        // default. The presenter receives the text keys "pick_up" or "delivery".
        if (deliveryType == TakeAwayDeliveryChooserFragment.TYPE_PICKUP) {
            takeAwayDeliveryType = "pick_up"
            btnChooseDeliveryType.setText(R.string.take_away_delivery_name_pickup)
            deliveryPrice = 0f
        } else {
            takeAwayDeliveryType = "delivery"
            btnChooseDeliveryType.setText(R.string.take_away_delivery_name_delivery)
            deliveryPrice = data.getFloatExtra(TakeAwayDeliveryChooserFragment.ARG_DELIVERY_PRICE, 0f)
        }
        mPresenter.onDeliverySelected(deliveryPrice, takeAwayDeliveryType, deliveryLocation)
    }

    override fun initAndShowCustomFields(settings: GadgetSettings) {
        llCustomFields.removeAllViews()
        val customFields = settings.getCustomOrderFields()
        // Each setting becomes a ThemedEditText. Required ones get an asterisk and an empty-text
        // validator. The field id is kept in the tag for getCustomFieldsValues.
        mCustomFields = customFields?.map {
            val editText = ThemedEditText(activity)

            editText.setFloatingLabel(MaterialEditText.FLOATING_LABEL_NORMAL)

            if (it.isObligatory) {
                editText.hint = it.title + "*"
                mValidator.add(editText, METMassValidator.EmptyValidator(getString(R.string.formvalidations_empty)))
            } else {
                editText.hint = it.title
            }

            editText.tag = it.id

            llCustomFields.addView(editText)
            return@map editText
        }
    }

    override fun showAdditionalTextBlock() {
        // Showing the block also makes it mandatory. Each call adds another validator for the same
        // field.
        mValidator.add(etBlockText, METMassValidator.EmptyValidator(getString(R.string.take_away_error_text_block_is_mandatory)))
        etBlockText.hint = getString(R.string.take_away_title_text_block) + "*"
        etBlockText.visibility = View.VISIBLE
    }

    override fun getCustomFieldsValues(): Map<Long, String>? {
        // Keys come from the tags set in initAndShowCustomFields, cast to Long. If two fields
        // share an id, associate keeps the later value.
        return mCustomFields?.associate { Pair(it.tag as Long, it.text.toString()) }
    }

    override fun getDropDownsValues(isDelivery: Boolean): Map<Long, Long?> {
        // LinkedHashMap keeps the drop-downs in holder order. Only drop-downs that have a
        // selection and apply to the current delivery mode are included, so the values are
        // non-null in practice.
        val options = LinkedHashMap<Long, Long?>()
        mDropDownHolders
                .filter {
                    val selectedOption = it.selectedOption
                    val isDeliveryRelated = it.taDropDown.isDeliveryRelated
                    val catchCondition = selectedOption != null && (isDelivery && isDeliveryRelated || !isDeliveryRelated)

                    return@filter catchCondition
                }
                .forEach {
                    options[it.taDropDown.id] = it.selectedOption?.id
                }

        return options
    }

    override fun initPaymentSolutions(settings: GadgetSettings) {
        val paymentSolutions = settings.paymentSolutions
        // Each configured value is mapped to a display name, and types with no name are dropped
        // before the spinner is filled.
        mAvailablePaymentSolutions = paymentSolutions.map {
            PaymentSolution(it.value, PaymentSolution.getPaymentSolutionNameByType(activity!!, it.value))
        }.filter { it.name != null }

        updatePaymentSolutionsSpinner(true)

        // Outside FFG mode, a single option replaces the spinner with plain text. The spinner
        // keeps its adapter, so getCurrentPaymentSolution still reads that option.
        if (!applyFFG && mAvailablePaymentSolutions.size == 1) {
            spinnerPaymentSolution.visibility = View.GONE
            tvPaymentSolutionForOneItem.text = mAvailablePaymentSolutions[0].name
            tvPaymentSolutionForOneItem.visibility = View.VISIBLE
        }
    }

    override fun updatePaymentSolutionsSpinner(allAvailable: Boolean) {
        // When not all are allowed, only aliases in PaymentSolution.offlineList are offered.
        val solutions: List<PaymentSolution> = if (allAvailable)
            mAvailablePaymentSolutions
        else
            mAvailablePaymentSolutions.filter { it.alias in PaymentSolution.offlineList }

        val view = spinnerPaymentSolution
        // Keeps the earlier choice if it is still in the new list. Otherwise the new adapter
        // starts at its first item. The contains and getPosition checks rely on PaymentSolution's
        // equality.
        val prevPaymentSolution = view.selectedItem as? PaymentSolution
        val paymentAdapter = ArrayAdapter<PaymentSolution>(activity, android.R.layout.simple_spinner_dropdown_item, solutions)
        view.adapter = paymentAdapter
        if (prevPaymentSolution != null && solutions.contains(prevPaymentSolution)) {
            val position = paymentAdapter.getPosition(prevPaymentSolution)
            view.setSelection(position)
        }
    }

    override fun validateDropDowns(isDelivery: Boolean): Boolean {
        for (holder in mDropDownHolders) {
            val isDeliveryRelated = holder.taDropDown.isDeliveryRelated

            // Stops at the first required, applicable drop-down with no selection, shows an error
            // naming it, and reports failure.
            if (holder.selectedOption == null && holder.taDropDown.isObligatory && (isDelivery && isDeliveryRelated || !isDeliveryRelated)) {
                val errorText = getString(R.string.you_have_to_choose, holder.taDropDown.name)
                showError(errorText)
                return false
            }
        }

        return true
    }

    override fun validateEditTexts(): Boolean {
        return mValidator.validate()
    }

    override fun getCurrentPaymentSolution(): String {
        // A selected solution with a null alias falls back to "invoice".
        return (spinnerPaymentSolution.selectedItem as PaymentSolution).alias ?: "invoice"
    }

    override fun showDiscountNotSelectedAlert() {
        AlertDialog.Builder(activity!!)
                .setMessage(R.string.error_you_have_to_choose_your_discount)
                .setPositiveButton(android.R.string.ok) { _, _ -> }
                .show()
    }

    override fun showDeliveryTypeNotSelectedAlert() {
        AlertDialog.Builder(activity!!)
                .setMessage(R.string.please_choose_delivery_type)
                .setPositiveButton(android.R.string.ok) { _, _ -> }
                .show()
    }

    override fun showPrivacyPolicyDialog(mPrivacyPolicyText: String, okUnit: () -> Unit) {
        AlertDialog.Builder(activity!!)
                .setMessage(mPrivacyPolicyText)
                .setNegativeButton(android.R.string.cancel) { _, _ -> }
                .setPositiveButton(R.string.take_away_accept_privacy_police) { _, _ -> okUnit() }
                .show()
    }

    override fun showLackOfPointsDialog(availablePoints: Int) {
        val text = getString(R.string.error_not_enough_points) + "\n" +
                getString(R.string.available_points_item_description) + ": " + availablePoints
        AlertDialog.Builder(activity!!)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok) { _, _ -> }
                .show()
    }

    override fun startProgress() {
        super.startProgress()
        // Continue stays disabled while work is running so the order cannot be sent twice.
        btnContinue.isEnabled = false
    }

    override fun stopProgress(isEmptyData: Boolean) {
        super.stopProgress(isEmptyData)
        // With empty data, Continue is hidden as well as disabled. Otherwise it is shown and
        // enabled again.
        btnContinue.isEnabled = !isEmptyData
        btnContinue.visibility = if (isEmptyData) View.GONE else View.VISIBLE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Up in the action bar acts the same as the system Back key.
                activity?.onBackPressed()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroyView() {
        // Detaching first stops the presenter from calling into views that are being destroyed.
        mPresenter.detachView()
        super.onDestroyView()
    }

    private fun initFfgAppSettings() {
        // FFG mode hides payment selection completely and swaps the total, discount and button
        // texts for their FFG versions.
        if (applyFFG) {
            tvPaymentSolutionLabel.visibility = View.GONE
            spinnerPaymentSolution.visibility = View.GONE
            tvTotalLabel.setText(R.string.order_details_amount_ffg)
            tvTotalPayLabel.setText(R.string.take_away_total_pay_label_ffg)
            tvDiscountLabel.setText(R.string.take_away_discount_ffg)
            btnContinue.setText(R.string.submit_order_ffg)
        }
    }

    companion object {

        val TAKE_AWAY_CART_ITEMS_RESPONSE = "take_away_cart_items_response"
        val TAG_FRAGMENT_PROCESS_ORDER = "tag_fragment_process_order"
        val TAG = "TakeAwayCartFragment"

        /**
         * Copies initialArgs into a new Bundle so the caller's bundle is not changed, then adds
         * the order that extractArgs reads back.
         */
        fun newInstance(initialArgs: Bundle, response: TakeAwayOrder): TakeAwayProcessOrderFragment {
            val args = Bundle(initialArgs)
            args.putParcelable(TAKE_AWAY_CART_ITEMS_RESPONSE, response)
            val fragment = TakeAwayProcessOrderFragment()
            fragment.arguments = args

            return fragment
        }
    }
}
