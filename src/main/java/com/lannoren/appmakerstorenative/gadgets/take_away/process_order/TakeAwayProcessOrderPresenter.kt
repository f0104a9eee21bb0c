/*
 * Runs the take-away checkout screen: it holds the order and the chosen delivery, discount and
 * options, recalculates the payable total whenever one of them changes, and pushes formatted price
 * texts to the view. initOrderFromArgs starts it by reading gadget settings, showing the first
 * totals and checking login. The continue button runs processOrder's validations, may show a
 * privacy dialog, then sends the cart in updateOrder. On success, checkFieldsAndOpenFinishFragment
 * either asks for login, creates a new delivery location, or opens the finish screen.
 * mAutoCompleteProcessing lets a login started by that path resume it through onUserAuthorized.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.process_order

import android.text.TextUtils

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.base.BaseGadgetMvpPresenter
import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.entity.TakeAwayUpdateCartEntity
import com.lannoren.appmakerstorenative.data.network.ErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.CreateDeliveryLocationRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayUpdateCartItemsRequest
import com.lannoren.appmakerstorenative.data.realm.Discount
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus
import com.lannoren.appmakerstorenative.data.user_realm.PointDetails
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.fragments.login.LoginSignUpFragment
import com.lannoren.appmakerstorenative.fragments.login.LoginUpdateUserInfo
import com.lannoren.appmakerstorenative.managers.RealmUtils
import com.lannoren.appmakerstorenative.utils.AppContentSettings

import java.util.LinkedHashMap
import java.util.Locale

class TakeAwayProcessOrderPresenter : BaseGadgetMvpPresenter<TakeAwayProcessOrderView>(), TakeAwayProcessOrderMvpPresenter {
        
    /**
     * Set to true only when the checkout path shows the login dialog; checkIfUserAuthorized resets
     * it so that the first login prompt does not continue into checkout.
     */
    private var mAutoCompleteProcessing: Boolean = false

    /**
     * Appended to every price by getFormattedPrice; stays empty until initSettings reads the
     * gadget currency code.
     */
    private var currency: String = ""
    private var mHasPrivacyPolicy: Boolean = false
    private var mDiscountIsObligatory: Boolean = false
    private var mShowDelivery: Boolean = false
    private var allowPurchaseWithZeroPrice: Boolean = false
    
    private var mTakeAwayOrder: TakeAwayOrder? = null
    /**
     * Compared with the literal "delivery" to decide whether delivery-only dropdowns and the
     * delivery location apply; null means no delivery type chosen yet.
     */
    private var mCurrentDeliveryType: String? = null
    private var mCurrentDeliveryPrice: Float = 0f
    /**
     * A location whose id is 0 has not been created on the server yet and is sent by
     * createLocationAndFinish before finishing.
     */
    private var mCurrentDeliveryLocation: DeliveryLocation? = null

    private var mPrivacyPolicyText: String? = null

    private var mAdditionalDiscounts: List<Discount>? = null//not null if has additional discounts
    /**
     * Null means no additional discount; its percent is applied per item in calcAndSetTotal.
     */
    private var mSelectedDiscount: Discount? = null
    /**
     * Final payable amount, rebuilt from zero on each calcAndSetTotal; processOrder compares it
     * with the user's points, so it must be recalculated after every change.
     */
    private var mTotalPay: Double = 0.0

    /**
     * Reads the user's PointDetails record from the user realm, which `use` closes afterwards; a
     * missing record yields 0.
     */
    private val availablePointsCount: Int
        get() {
            val settings = AppContentSettings.getInstance()
            val isSharedPoints = settings.isSharedTAPoints

            // shared points are stored under gadget id 0
            val gadgetId: Long = if (isSharedPoints) 0L else this.gadgetId

            return RealmUtils.getUserRealm().use { userRealm ->
                userRealm.where(PointDetails::class.java)
                        .equalTo("gadgetId", gadgetId)
                        .findFirst()?.available ?: 0
            }
        }

    override fun viewIsReady() {
    }

    /**
     * Calls stopProgress(true) only when the order is missing or has no items; otherwise it shows
     * the totals first and then calls stopProgress(false).
     */
    private fun initViews() {
        view?.startProgress()
        val itemsSize = mTakeAwayOrder?.items?.size ?: 0
        if (itemsSize > 0) {
            calcAndSetTotal()
            view?.stopProgress(false)
        } else {
            view?.stopProgress(true)
        }
    }

    /**
     * Returns false when there is no stored user, or when any obligatory field is empty; the name
     * field needs both first and last name, and unknown keys count as filled.
     */
    private fun userHasAllObligatoryFields(): Boolean {
        val user = RealmUser.getUser() ?: return false
        val settings = RealmAppStatus.getInstance()
        val obligatoryFields = settings.endUserFields
                .filter { it.isObligatory }
        val anyBadField = obligatoryFields.firstOrNull {
            when (it.key) {
                LoginSignUpFragment.REG_FIELD_EMAIL -> TextUtils.isEmpty(user.email)
                LoginSignUpFragment.REG_FIELD_NAME -> TextUtils.isEmpty(user.firstName) || TextUtils.isEmpty(user.lastName)
                LoginSignUpFragment.REG_FIELD_LOGIN -> TextUtils.isEmpty(user.login)
                LoginSignUpFragment.REG_FIELD_ADDRESS -> TextUtils.isEmpty(user.address)
                LoginSignUpFragment.REG_FIELD_ZIP -> TextUtils.isEmpty(user.zip)
                LoginSignUpFragment.REG_FIELD_CITY -> TextUtils.isEmpty(user.city)
                LoginSignUpFragment.REG_FIELD_PHONE -> TextUtils.isEmpty(user.phone)
                LoginSignUpFragment.REG_FIELD_COUNTRY -> TextUtils.isEmpty(user.countryName)
                LoginSignUpFragment.REG_FIELD_CONTACT_EMAIL -> TextUtils.isEmpty(user.contactEmail)
                LoginSignUpFragment.REG_FIELD_BIRTHDATE -> TextUtils.isEmpty(user.birthdateStr)
                LoginSignUpFragment.REG_FIELD_GENDER -> user.isFemale == null
                LoginSignUpFragment.REG_FIELD_AVATAR -> user.avatar == null
                else -> false
            }
        }
        return anyBadField == null
    }

    /**
     * Worked example: an item priced 8 (initially 10) × 2 with one sub-product 1.5 × 2 gives
     * itemTotal 19 and a regular discount of 4, so the order total text shows 23. A 10% additional
     * discount removes 1.9, giving 17.1, and a delivery price of 5 makes 22.1 before dropdown
     * amounts. With 10% tax included, the tax shown is 22.1·10/110 ≈ 2.01 and the total stays the
     * same; with tax excluded, the tax is 2.21 and the total becomes 24.31.
     */
    private fun calcAndSetTotal() {
        val takeAwayOrder = mTakeAwayOrder ?: return
        val taxIsIncluded = takeAwayOrder.taxIsIncluded
        mTotalPay = 0.0
        var totalDiscountAmount = 0.0
        var totalAdditionalDiscountAmount = 0.0
        var additionalDiscountPercent = 0f
        // Visibility of the additional discount row is only updated here, when a discount is
        // selected.
        if (mSelectedDiscount != null) {
            additionalDiscountPercent = mSelectedDiscount!!.percent
            view?.setAdditionalDiscountVisible(additionalDiscountPercent > 0)
        }

        takeAwayOrder.items.forEach {
            var itemTotal = it.price * it.quantity
            val discountIncrement = (it.initialPrice - it.price) * it.quantity
            var additionals = 0.0
            if (it.subProducts != null) {
                for (product in it.subProducts) {
                    additionals += product.price * product.quantity
                }
            }
            itemTotal += additionals;

            // The additional percent is only applied to items that have a product without
            // isDisabledInvoiceDiscount; sub-product prices are included in itemTotal.
            if (it.product != null && !it.product.isDisabledInvoiceDiscount) {
                val additionalDiscountIncrement = (additionalDiscountPercent * itemTotal) / 100
                totalAdditionalDiscountAmount += additionalDiscountIncrement
            }

            mTotalPay += itemTotal
            totalDiscountAmount += discountIncrement
        }
        // Adding the regular discount back shows the amount before per-item price reductions.
        val totalDiscountAmountWithCurrency = getFormattedPrice(mTotalPay + totalDiscountAmount)
        view?.setOrderTotalText(totalDiscountAmountWithCurrency)

        if (totalDiscountAmount > 0) {
            val totalDiscountWithCurrency = getFormattedPrice(totalDiscountAmount)
            view?.setDiscountText(totalDiscountWithCurrency)
        }

        mTotalPay -= totalAdditionalDiscountAmount

        view?.setAdditionalDiscountText(getFormattedPrice(totalAdditionalDiscountAmount))

        mTotalPay += mCurrentDeliveryPrice.toDouble()

        view?.setDeliveryPriceText(getFormattedPrice(mCurrentDeliveryPrice.toDouble()))


        val isDelivery = "delivery" == mCurrentDeliveryType

        // The view adds prices of the selected dropdown options; delivery-only options count only
        // for the "delivery" type.
        mTotalPay += view?.updateDropDownsAndGetAmount(isDelivery) ?: 0.0

        val taxPercent = takeAwayOrder.taxPercent
        if (taxPercent > 0) {
            // Included tax is taken out of the gross amount; excluded tax is a percentage added on
            // top below.
            val taxAmount = if (taxIsIncluded)
                mTotalPay * taxPercent / (100 + taxPercent)
            else
                mTotalPay * (taxPercent / 100)

            view?.setTaxesTexts(takeAwayOrder.taxTitle, getFormattedPrice(taxAmount), taxPercent)
        }

        // When taxPercent is 0 this adds nothing.
        if (!taxIsIncluded)
            mTotalPay += mTotalPay * (taxPercent / 100)

        val totalPayWithCurrency = getFormattedPrice(mTotalPay)

        view?.setTotalPayText(totalPayWithCurrency)

        // The payment solutions spinner is only updated when zero-price purchases are allowed, and
        // it receives whether the total is above zero.
        if (allowPurchaseWithZeroPrice) {
            view?.updatePaymentSolutionsSpinner(mTotalPay > 0)
        }
    }

    /**
     * Locale.US keeps a dot as decimal separator, so 22.1 with currency "EUR" becomes "22.10 EUR".
     */
    private fun getFormattedPrice(price: Double): String {
        return String.format(Locale.US, "%.2f %s", price, currency)
    }

    /**
     * Order matters: login or missing obligatory fields come first, then a location that is not
     * yet on the server, and only then the finish screen.
     */
    private fun checkFieldsAndOpenFinishFragment() {
        if (!isViewAttached) return
        val hasToLogin = !UserToken.isAuthorized()
        if (hasToLogin || !userHasAllObligatoryFields()) {
            mAutoCompleteProcessing = true
            view?.showLoginDialog(hasToLogin)
        } else if (mCurrentDeliveryLocation != null && mCurrentDeliveryLocation!!.id == 0L) {//new location has to be created on the server first
            createLocationAndFinish()
        } else {
            openFinishFragment()
        }
    }

    private fun openFinishFragment() {
        // Passes only the location's address, or null when no location was chosen.
        view?.openFinishFragment(if (mCurrentDeliveryLocation == null) null else mCurrentDeliveryLocation!!.address)
    }

    /**
     * Checks run in a fixed order and stop at the first failure: dropdowns, points balance,
     * obligatory discount, delivery type, edit texts; only after all of them does the privacy
     * dialog or the cart update run.
     */
    private fun processOrder() {
        val isDelivery = "delivery" == mCurrentDeliveryType
        if (view?.validateDropDowns(isDelivery) == false) return

        val selectedPaymentSystem = view?.getCurrentPaymentSolution()

        if ("points" == selectedPaymentSystem) {
            val availablePointsCount = availablePointsCount
            // For example, 20 available points against a total of 22.1 shows the lack-of-points
            // dialog and stops.
            if (availablePointsCount < mTotalPay) {
                view?.showLackOfPointsDialog(availablePointsCount)
                return
            }
        }

        if (mDiscountIsObligatory && mSelectedDiscount == null) {
            view?.showDiscountNotSelectedAlert()
            return
        } else if (mShowDelivery && mCurrentDeliveryType == null) {
            view?.showDeliveryTypeNotSelectedAlert()
            return
        } else if (view?.validateEditTexts() != true) {
            return
        }

        if (mHasPrivacyPolicy) {
            // With a privacy policy, the cart is only sent from the dialog's callback.
            view?.showPrivacyPolicyDialog(mPrivacyPolicyText.toString()) { updateOrder() }
        } else {
            updateOrder()
        }
    }

    /**
     * On success the server's location replaces the local one, so its id is no longer 0; the
     * finish screen opens only if the view is still attached. Each outcome stops the progress
     * indicator.
     */
    private fun createLocationAndFinish() {
        view?.spiceManager?.execute(CreateDeliveryLocationRequest(mCurrentDeliveryLocation),
                object : ErrorRequestListener<DeliveryLocation> {


                    override fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) {
                        view?.stopProgress(false)
                        view?.showError(errorResponse.error.message)
                    }

                    override fun onRequestSuccess(entity: DeliveryLocation?) {
                        view?.stopProgress(false)
                        if (isViewAttached) {
                            mCurrentDeliveryLocation = entity
                            openFinishFragment()
                        }
                    }

                    override fun onNoNetwork() {
                        view?.stopProgress(false)
                        view?.showError(R.string.error_no_connection)

                    }
                }
        )
    }

    /**
     * Settings must be read before initViews, because the total needs the currency and the flags
     * that initSettings sets.
     */
    override fun initOrderFromArgs(order: TakeAwayOrder) {
        mTakeAwayOrder = order
        initSettings()
        initViews()
        checkIfUserAuthorized()
    }

    /**
     * An authorized user is refreshed through LoginUpdateUserInfo; otherwise the login dialog
     * opens without resuming checkout.
     */
    private fun checkIfUserAuthorized() {
        mAutoCompleteProcessing = false
        if (!UserToken.isAuthorized()) {
            view?.showLoginDialog(true)
        } else {
            LoginUpdateUserInfo.updateUserFromServer(view?.spiceManager)
        }
    }

    private fun initSettings() {
        // Nothing is configured when gadgetSettings is null, and the flags keep their false
        // defaults.
        gadgetSettings?.apply {
            // The qualified receiver assigns the presenter's currency field instead of the
            // settings' own currency property.
            this@TakeAwayProcessOrderPresenter.currency = this.currency.code
            allowPurchaseWithZeroPrice = isAllowPurchaseWithZeroPrice
            mHasPrivacyPolicy  = isPrivacyPolicy
            if (mHasPrivacyPolicy) {
                mPrivacyPolicyText = privacyPolicyText
            }

            // Entries with value "delivery_type" require a delivery type, "text" shows the
            // additional text block, and "discount" makes a discount obligatory; other values are
            // ignored.
            settingsObligatoryFields?.order?.forEach {
                if (it.value == null) return@forEach
                when (it.value) {
                    "delivery_type" -> mShowDelivery = true
                    "text" -> view?.showAdditionalTextBlock()
                    "discount" -> mDiscountIsObligatory = true
                }
            }
            view?.initDropDowns(this)

            if (!mShowDelivery) {
                view?.hideDeliveryTypes()
            }

            initAdditionalDiscounts()

            view?.initAndShowCustomFields(this)

            view?.initPaymentSolutions(this)
        }

    }

    /**
     * copyFromRealm makes unmanaged copies, so the list stays usable apart from the realm
     * instance. The field is only set for a non-empty list; when it stays null,
     * onChooseDiscountPressed does nothing.
     */
    private fun initAdditionalDiscounts() {
        val discounts = realmGadget?.discounts ?: return
        if (discounts.isNotEmpty()) {
            mAdditionalDiscounts = view?.realmInstance?.copyFromRealm(discounts)
            view?.showAdditionalDiscountsChooser()
        }
    }

    /**
     * Delivery type is only sent when delivery is required, and the location only for the
     * "delivery" type. Only available items are sent: items with a size go under sizes, others
     * under products, and sub-products under their own ids. Each map is created on first use, so
     * an unused category stays null, and a repeated id overwrites the earlier quantity.
     */
    private fun createCartEntity(): TakeAwayUpdateCartEntity {
        val takeAwayUpdateCartEntity = TakeAwayUpdateCartEntity()

        val takeAwayCart = takeAwayUpdateCartEntity.cart

        val isDelivery = "delivery" == mCurrentDeliveryType
        if (mShowDelivery) {
            takeAwayCart.deliveryType  = mCurrentDeliveryType
            if (isDelivery) {
                takeAwayCart.deliveryLocation  = mCurrentDeliveryLocation
            }
        }

        takeAwayCart.options  = view?.getDropDownsValues(isDelivery)


        takeAwayCart.discountId  = mSelectedDiscount?.id

        val additionalText = view?.getAdditionalTextBlock()
        if (!TextUtils.isEmpty(additionalText)) {
            takeAwayCart.fromUser  = additionalText
        }

        //fill quantities
        mTakeAwayOrder?.items?.filter { it.available }?.forEach {
            if (it.size != null) {
                if (takeAwayCart.quantities.sizes == null) {
                    takeAwayCart.quantities.sizes  = LinkedHashMap()
                }
                takeAwayCart.quantities.sizes[it.itemId.toString()] = it.quantity
            } else {
                if (takeAwayCart.quantities.products == null) {
                    takeAwayCart.quantities.products  = LinkedHashMap()
                }
                takeAwayCart.quantities.products[it.itemId.toString()] = it.quantity
            }
            if (it.subProducts != null) {
                for (product in it.subProducts) {
                    if (takeAwayCart.quantities.subProducts == null) {
                        takeAwayCart.quantities.subProducts  = LinkedHashMap()
                    }
                    takeAwayCart.quantities.subProducts[product.itemId.toString()] = product.quantity
                }
            }
        }

        takeAwayCart.customFields  = view?.getCustomFieldsValues()

        return takeAwayUpdateCartEntity
    }

    /**
     * Stores the new delivery choice and recalculates, so the delivery price is included in the
     * total.
     */
    override fun onDeliverySelected(deliveryPrice: Float, deliveryType: String?, deliveryLocation: DeliveryLocation?) {
        mCurrentDeliveryPrice = deliveryPrice
        mCurrentDeliveryLocation = deliveryLocation
        mCurrentDeliveryType = deliveryType
        calcAndSetTotal()
    }

    /**
     * Resumes checkout only when checkCheckout asked for login; a login from the initial prompt
     * does nothing here.
     */
    override fun onUserAuthorized() {
        if (mAutoCompleteProcessing) {
            checkFieldsAndOpenFinishFragment()
        }
    }

    override fun onContinueButtonPressed() {
        processOrder()
    }

    override fun onDiscountSelected(discount: Discount?) {
        mSelectedDiscount = discount
        calcAndSetTotal()
    }

    override fun onOptionsValuesChanged() {
        calcAndSetTotal()
    }

    override fun onChooseDeliveryPressed() {
        view?.startDeliveryChooserFragment(mCurrentDeliveryType, mCurrentDeliveryLocation)
    }

    override fun onChooseDiscountPressed() {
        mAdditionalDiscounts?.let {
            view?.openDiscountsChooser(it)
        }
    }

    /**
     * The cart is built from the current state when the request is created; on success the flow
     * continues to the login, location and finish checks, and on failure the server or
     * no-connection message is shown.
     */
    private fun updateOrder() {
        view?.startProgress()
        view?.singleThreadSpiceManager?.execute(TakeAwayUpdateCartItemsRequest(gadgetId, createCartEntity()),
                object : ErrorRequestListener<Void> {
                    override fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) {
                        view?.stopProgress(false)
                        view?.showError(errorResponse.error.message)
                    }

                    override fun onRequestSuccess(entity: Void?) {
                        view?.stopProgress(false)
                        checkFieldsAndOpenFinishFragment()
                    }

                    override fun onNoNetwork() {
                        view?.stopProgress(false)
                        view?.showError(R.string.error_no_connection)

                    }
                }
        )
    }
}
