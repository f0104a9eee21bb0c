/*
 * Runs a take-away checkout screen. It reads the payment type from its arguments and, for Stripe
 * and PayPal, first checks that the provider is configured. It then asks the server to process the
 * cart for that type and branches to the provider's own flow: points purchase, the PayPal
 * activity, the Stripe dialog, the Midtrans UI kit, or an invoice request. Every branch ends in
 * setSuccessMessage or a setErrorMessage overload, which stop the progress indicator and fill
 * tvMessage. Points and Stripe purchases go through a second request manager started on the secure
 * API, and onActivityResult turns returned PayPal proofs or Stripe tokens into a final
 * confirmation request.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.payment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.lannoren.appmakerstorenative.AMSApplication
import com.lannoren.appmakerstorenative.OnBackPressedListener
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.entity.AppCredentials
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayPointsPurchaseRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayProcessCartRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayProcessPaypalCartRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayRequestInvoiceRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayShowCartItemsRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayStripePurchaseRequest
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus
import com.lannoren.appmakerstorenative.data.realm.RealmCart
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.main.BottomBarInteractionListener
import com.lannoren.appmakerstorenative.utils.ListUtils
import com.lannoren.appmakerstorenative.utils.ShareUtils
import com.google.gson.annotations.SerializedName
import com.midtrans.sdk.corekit.core.TransactionRequest
import com.midtrans.sdk.uikit.SdkUIFlowBuilder
import com.paypal.android.sdk.payments.PayPalConfiguration
import com.paypal.android.sdk.payments.PayPalPayment
import com.paypal.android.sdk.payments.PayPalService
import com.paypal.android.sdk.payments.PaymentActivity
import com.paypal.android.sdk.payments.PaymentConfirmation
import com.paypal.android.sdk.payments.ShippingAddress
import kotlinx.android.synthetic.main.fragment_take_away_finish.*
import org.jetbrains.anko.support.v4.startActivityForResult
import org.jetbrains.anko.support.v4.startService
import org.jetbrains.anko.support.v4.stopService
import org.json.JSONException
import java.math.BigDecimal

/**
 * Implements OnBackPressedListener so that back and the toolbar home button both send the user to
 * the products tab instead of popping this screen.
 */
class TakeAwayPaymentFragment : BaseRealmGadgetFragment(), OnBackPressedListener {

    companion object {

        const val ARG_PAYMENT = "payment"
        const val ARG_ADDRESS = "address"
        /**
         * Request code for the PayPal PaymentActivity, matched again in onActivityResult to tell
         * its result apart from the Stripe dialog's.
         */
        const val REQUEST_PAYPAL = 1

        /**
         * @param address this argument can be null
         */
        fun newInstance(
                gadgetId: Long,
                paymentType: String,
                address: String? = null): TakeAwayPaymentFragment {

            // The address is stored even when null; startPayPalPaymentActivity adds a shipping
            // line only when a non-null value is found under ARG_ADDRESS.
            return TakeAwayPaymentFragment().apply {
                arguments = Bundle().apply {
                    putLong("gadget_id", gadgetId)
                    putString(ARG_PAYMENT, paymentType)
                    putString(ARG_ADDRESS, address)
                }
            }
        }
    }

    /**
     * Kept apart from the inherited spiceManager. It is started with the secure API in
     * onViewCreated and stopped in onDestroyView, so its requests belong to this view's lifetime.
     */
    private val mAppSpiceHttpsManager = AppSpiceManager()
    /**
     * Set by extractArgs before the dispatch in onViewCreated, which reads it first.
     */
    private lateinit var mPaymentType: String
    /**
     * Assigned only inside initSettings when gadget settings exist, and used as the currency of
     * the PayPal payment.
     */
    private lateinit var mCurrency: String
    /**
     * When true, a successful payment also finishes the host activity after the message is shown.
     */
    private var mApplyFFG = false
    /**
     * Custom success text; null or empty falls back to the take_away_payed string.
     */
    private var mSubmittedOrderText: String? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // While the back stack is popping, no view is inflated, so onViewCreated and the payment
        // flow do not start.
        return if (isPoppingBackStack) null
        else inflater.inflate(R.layout.fragment_take_away_finish, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Needed so the home item reaches onOptionsItemSelected.
        setHasOptionsMenu(true)
        // Arguments and settings must be read before the dispatch below, because every flow reads
        // mPaymentType and the later steps read mCurrency and mSubmittedOrderText.
        extractArgs()
        val secureApi = AMSApplication[activity!!].apiComponent.secureApi
        mAppSpiceHttpsManager.start(secureApi)
        btnShare.setOnClickListener { share() }
        initSettings()

        // Stripe and PayPal are validated first. Any other type, for example "points", goes
        // straight to processCart and later to its own branch in paymentsRequest.
        when (mPaymentType) {
            "stripe" -> checkStripeSettings()
            "paypal" -> checkPayPalSettings()
            else -> processCart()
        }
    }

    private fun extractArgs() {
        mPaymentType = arguments!!.getString(ARG_PAYMENT)
    }

    private fun initSettings() {
        val settings = gadgetSettings
        if (settings != null) {
            mApplyFFG = settings.isApplyFFG
            mSubmittedOrderText = settings.texts?.orderSubmitted
            mCurrency = settings.currency.code
        }
    }

    private fun checkStripeSettings() {
        val appCredentials = AppCredentials.getInstance()
        // TextUtils.isEmpty treats a null credentials object or a null key as missing, so no cart
        // request is sent in that case.
        if (TextUtils.isEmpty(appCredentials?.stripePublicKey)) {
            setErrorMessage(R.string.take_away_error_stripe_not_configured)
        } else processCart()
    }

    private fun checkPayPalSettings() {
        val paypalId = RealmAppStatus.getInstance().paypalClientId
        if (!TextUtils.isEmpty(paypalId)) {
            // The service is started before the cart is processed, so it holds the client
            // configuration by the time PaymentActivity opens.
            startPayPalService(paypalId)
            processCart()
        } else setErrorMessage(R.string.take_away_error_paypal_not_configured)
    }

    /**
     * Uses the production environment with the app's client id; onDestroyView stops the service
     * again.
     */
    private fun startPayPalService(payPalId: String) = startService<PayPalService>(
            "com.paypal.android.sdk.paypalConfiguration" to
                    PayPalConfiguration()
                            .environment(PayPalConfiguration.ENVIRONMENT_PRODUCTION)
                            .clientId(payPalId))

    /**
     * First server step for every payment type. On success it dispatches by type, and on failure
     * it shows the generic payment error.
     */
    private fun processCart() {
        startProgress()
        val request = TakeAwayProcessCartRequest(gadgetId, mPaymentType)
        spiceManager.execute(request, object : BaseErrorRequestListener<Void>(activity) {
            override fun onRequestFinished(success: Boolean) {
                super.onRequestFinished(success)
                if (success) paymentsRequest() else setErrorMessage()
            }
        })
    }

    private fun paymentsRequest() {
        // Any type other than the four named ones ends in an invoice request.
        when (mPaymentType) {
            "points" -> confirmPointsPayment()
            "paypal" -> fetchCartItemsAndRunUnit(this::startPayPalPaymentActivity)
            "stripe" -> showStripeDialog()
            "midtrans" -> startMidtransPayment()
            else -> goToRequestInvoice()
        }
    }

    private fun startMidtransPayment() {
        startProgress()

        // The request sends the gadget id and the current session token. If service is null the
        // response is null, and onRequestSuccess then shows an error.
        val spiceRequest = object : BaseRetrofitRequest<MidtransResponse>() {
            override fun loadDataFromNetwork(): MidtransResponse? {
                return service?.takeAwayGetMidtransToken(gadgetId, SessionToken.getSessionToken())
            }
        }
        val errorRequestListener = object : BaseErrorRequestListener<MidtransResponse>(
                activity) {
            override fun onRequestSuccess(response: MidtransResponse?) {
                super.onRequestSuccess(response)
                // Both the token and the client key are needed to start the UI kit. The cart is
                // loaded afterwards only to get the order total.
                if (response != null &&
                        !TextUtils.isEmpty(response.token) &&
                        !TextUtils.isEmpty(response.clientKey)) {
                    fetchCartItemsAndRunUnit { order -> startMidtransPaymentSDK(response, order) }
                } else setErrorMessage()
            }

            override fun onRequestFinished(success: Boolean) {
                super.onRequestFinished(success)
                // Network failures land here, while a successful call with an incomplete body is
                // handled in onRequestSuccess above.
                if (!success) setErrorMessage()
            }
        }
        spiceManager.execute(spiceRequest, errorRequestListener)
    }

    @JvmSynthetic
    internal fun startMidtransPaymentSDK(response: MidtransResponse, order: TakeAwayOrder) {
        val sdk = SdkUIFlowBuilder.init()
                .setClientKey(response.clientKey)
                .setContext(activity)
                .setTransactionFinishedCallback { result ->
                    if (result.response != null) {
                        // "pending" counts as success as well, so it also clears the session and
                        // the cart. A status outside these three, when a response is present,
                        // changes nothing on screen.
                        when (result.status) {
                            "success" -> setSuccessMessage()
                            "failed" -> setErrorMessage("Transaction Failed. " +
                                    "ID: ${result.response.transactionId}. " +
                                    "Message: ${result.response.statusMessage}")
                            "pending" -> setSuccessMessage()
                        }
                    } else {
                        // Without a response the outcome comes from the result flags: canceled
                        // first, then an "invalid" status in any letter case, and otherwise a
                        // generic failure text.
                        if (result.isTransactionCanceled) setErrorMessage("Transaction Canceled")
                        else if (result.status.equals("invalid", true))
                            setErrorMessage("Transaction Invalid")
                        else setErrorMessage("Transaction Finished with failure")
                    }
                }.setMerchantBaseUrl("https://apps.appbuilder.example/native/api/v17/apps/APP_ID/gadgets/$gadgetId/take_away/cart/midtrans")
                .enableLog(false)
                .buildSDK()

        // The order id comes from the token response and the amount from the freshly loaded cart
        // total.
        val transactionRequest = TransactionRequest(response.orderId, order.totalPrice)

        val uiKitCustomSetting = sdk.uiKitCustomSetting
        // Skips the customer details pages so the flow goes straight to payment.
        uiKitCustomSetting.isSkipCustomerDetailsPages = true

        sdk.transactionRequest = transactionRequest
        sdk.startPaymentUiFlow(activity, response.token)
    }

    private fun showStripeDialog() {
        // checkStripeSettings has already confirmed this key is non-empty before the cart was
        // processed.
        val stripeKey = AppCredentials.getInstance().stripePublicKey
        val fragment = StripeDialogFragment.newInstance(stripeKey)
        // The target fragment makes the dialog's result come back through onActivityResult under
        // STRIPE_DIALOG_REQUEST_CODE.
        fragment.setTargetFragment(this, StripeDialogFragment.STRIPE_DIALOG_REQUEST_CODE)
        fragment.show(fragmentManager, StripeDialogFragment::class.java.simpleName)
    }

    @JvmSynthetic
    internal fun fetchCartItemsAndRunUnit(unit: (TakeAwayOrder) -> Unit) {
        startProgress()
        val spiceRequest = TakeAwayShowCartItemsRequest(gadgetId)
        spiceManager.execute(spiceRequest,
                object : BaseErrorRequestListener<TakeAwayOrder>(activity) {
                    override fun onRequestFinished(success: Boolean) {
                        super.onRequestFinished(success)
                        if (!success) setErrorMessage()
                    }

                    override fun onRequestSuccess(takeAwayOrder: TakeAwayOrder?) {
                        takeAwayOrder?.let(unit)
                    }
                })
    }

    /**
     * Points and Stripe confirmations use mAppSpiceHttpsManager, while invoice and PayPal
     * confirmations use the inherited spiceManager.
     */
    private fun confirmPointsPayment() =
            executeRequestAndShowResult(mAppSpiceHttpsManager,
                    TakeAwayPointsPurchaseRequest(activity, gadgetId))

    private fun goToRequestInvoice() = executeRequestAndShowResult(spiceManager,
            TakeAwayRequestInvoiceRequest(gadgetId))

    private fun confirmPayPalPayment(proof: String) =
            executeRequestAndShowResult(spiceManager,
                    TakeAwayProcessPaypalCartRequest(gadgetId, proof))

    private fun confirmStripePayment(stripeToken: String) =
            executeRequestAndShowResult(mAppSpiceHttpsManager,
                    TakeAwayStripePurchaseRequest(gadgetId, stripeToken))

    /**
     * The spiceManager parameter shadows the inherited field, so the request runs on whichever
     * manager the caller passed in. A finished request shows success or the generic error.
     */
    private fun <T> executeRequestAndShowResult(spiceManager: AppSpiceManager,
                                                request: BaseRetrofitRequest<out T>) {
        spiceManager.execute(request,
                object : BaseErrorRequestListener<T>(activity) {
                    override fun onRequestFinished(success: Boolean) {
                        super.onRequestFinished(success)
                        if (success) setSuccessMessage() else setErrorMessage()
                    }
                })
    }

    private fun startPayPalPaymentActivity(takeAwayOrder: TakeAwayOrder) {
        val totalPrice = takeAwayOrder.totalPrice
        val totalPriceDecimal = BigDecimal(totalPrice)
        val payment = PayPalPayment(totalPriceDecimal, mCurrency,
                getProductsListString(takeAwayOrder), PayPalPayment.PAYMENT_INTENT_SALE)
        // Only the single address string is sent, as the first line of the shipping address.
        arguments!!.getString(ARG_ADDRESS, null)?.let {
            payment.providedShippingAddress(ShippingAddress().line1(it))
        }
        startActivityForResult<PaymentActivity>(REQUEST_PAYPAL, "com.paypal.android.sdk.payment" to payment)
    }

    private fun getProductsListString(takeAwayOrder: TakeAwayOrder): String {
        // Builds the PayPal item description with ", " separators, for example "Pizza x2 (Cheese
        // x1), Cola x1". More than ten items, or more than ten sub-products inside one item, are
        // cut to ten followed by "...".
        return takeAwayOrder.items.joinToString(limit = 10) {
            buildString {
                append(it.product.name); append(" x"); append(it.quantity)
                if (!ListUtils.isEmpty(it.subProducts)) {
                    append(" (")
                    val subProductsString = it.subProducts.joinToString(limit = 10) {
                        "${it.subProduct.name} x${it.quantity}"
                    }
                    append(subProductsString)
                    append(")")
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // A Stripe OK result with a token confirms the purchase, while an OK result without a
        // token does nothing. A cancel shows the canceled message, and other result codes are
        // ignored.
        if (requestCode == StripeDialogFragment.STRIPE_DIALOG_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                val stripeToken = data?.getStringExtra(StripeDialogFragment.STRIPE_TOKEN_ARG)
                stripeToken?.let { confirmStripePayment(it) }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                setErrorMessage(R.string.take_away_error_payment_canceled)
            }
        } else if (requestCode == REQUEST_PAYPAL) {

            if (resultCode == Activity.RESULT_OK) {
                // The PayPal payment id is sent to the server as proof. If toJSONObject throws
                // while logging, the error is logged and no confirmation request is sent.
                val confirm = data?.getParcelableExtra<PaymentConfirmation>(PaymentActivity.EXTRA_RESULT_CONFIRMATION)
                confirm?.let {
                    try {
                        Log.i("paymentExample", it.toJSONObject().toString(4))

                        val proof = it.proofOfPayment.paymentId
                        confirmPayPalPayment(proof)
                    } catch (e: JSONException) {
                        Log.e("paymentExample", "an extremely unlikely failure occurred: ", e)
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i("paymentExample", "The user canceled.")
                setErrorMessage(R.string.take_away_error_payment_canceled)
            } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
                Log.i("paymentExample", "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.")
                setErrorMessage()
            } else setErrorMessage()
        }
    }

    private fun setSuccessMessage() {
        // Clears the session token and the local cart so that the next order starts over, then
        // reveals the share button next to the message.
        super.stopProgress(false)
        SessionToken.clearSessionToken()
        RealmCart.clear()

        if (!TextUtils.isEmpty(mSubmittedOrderText)) tvMessage.text = mSubmittedOrderText
        else tvMessage.setText(R.string.take_away_payed)
        tvMessage.visibility = View.VISIBLE
        btnShare.visibility = View.VISIBLE
        if (mApplyFFG) activity?.finish()
    }

    /**
     * Unlike success, this shows only the message and leaves the share button hidden.
     */
    private fun setErrorMessage(errorMessage: String) {
        super.stopProgress(true)
        tvMessage.text = errorMessage
        tvMessage.visibility = View.VISIBLE
    }

    /**
     * With no argument it shows the generic payment error string.
     */
    private fun setErrorMessage(errorMessageResId: Int = R.string.take_away_error_payment_error) {
        setErrorMessage(getString(errorMessageResId))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            item.itemId == android.R.id.home -> {
                returnToStore()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun returnToStore() {
        // Does nothing unless the host activity implements BottomBarInteractionListener.
        if (activity is BottomBarInteractionListener) {
            (activity as BottomBarInteractionListener).openFragmentById(R.id.btnProducts)
        }
    }

    override fun onBackPressed(): Boolean {
        // The back press is always consumed, so the fragment itself is never popped by back.
        returnToStore()
        return true
    }

    private fun share() {
        // An empty store name is used when the gadget is not loaded.
        val storeName = realmGadget?.title ?: ""
        val str = "http://apps.appbuilder.example/appm/APP_ID"
        val shareText = "${getString(R.string.share_order_text, storeName)} $str"
        ShareUtils.shareText(activity, shareText)
    }

    override fun onDestroyView() {
        // Stops the manager started in onViewCreated and the PayPal service before the view goes
        // away.
        mAppSpiceHttpsManager.shouldStop()
        stopService<PayPalService>()
        super.onDestroyView()
    }

    /**
     * Response of the Midtrans token request, with snake_case JSON keys mapped through
     * SerializedName. Token and clientKey must both be non-empty, and orderId becomes the
     * transaction id.
     */
    data class MidtransResponse(
            @SerializedName("redirect_url") var redirectUrl: String? = null,
            @SerializedName("client_key") var clientKey: String? = null,
            var url: String? = null,
            var token: String? = null,
            @SerializedName("order_id") var orderId: String? = null)
}
