/*
 * Shows a dialog where the user types a card and gets back a Stripe token for it. Purchase
 * validates the card, asks Stripe for a token using the publishable key that newInstance put in
 * the arguments, and hands the token id to the target fragment through onActivityResult before
 * dismissing. Cancel hands back RESULT_CANCELED with no data. While a request runs, the progress
 * bar shows and card input and purchase are disabled. The view fields are set in onCreateView, and
 * the other methods dereference them with !!.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.payment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar

import com.lannoren.appmakerstorenative.BaseDialogFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.utils.Toaster
import com.stripe.android.Stripe
import com.stripe.android.TokenCallback
import com.stripe.android.model.Token
import com.stripe.android.view.CardMultilineWidget

/**
 * Retrieves a payment token from Stripe for the entered card.
 */
class StripeDialogFragment : BaseDialogFragment(), View.OnClickListener {
    private var btnCancel: Button? = null
    private var btnPurchase: Button? = null
    private var cardInputWidget: CardMultilineWidget? = null
    private var progressBar: ProgressBar? = null

    /**
     * The dialog cannot be cancelled, so back or a tap outside does not close it. Only the two
     * buttons end it, and each reports a result first.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_stripe_dialog, container, false)
        btnPurchase = v.findViewById(R.id.btnPurchase) as Button
        btnCancel = v.findViewById(com.bikinapp.apps.appSTIETenggarong.R.id.btnCancel) as Button
        cardInputWidget = v.findViewById(R.id.cardInputWidget)
        progressBar = v.findViewById(com.google.android.gms.R.id.progressBar)
        btnPurchase!!.setOnClickListener(this)
        btnCancel!!.setOnClickListener(this)
        dialog.setTitle(getString(R.string.take_away_stripe_dialog_title))
        isCancelable = false
        return v
    }

    /**
     * Cancel reports a cancelled result; purchase starts the token request.
     */
    override fun onClick(v: View) {
        when (v.id) {
            com.bikinapp.apps.appSTIETenggarong.R.id.btnCancel -> sendResultToActivity(null)
            R.id.btnPurchase -> retrieveToken()
        }
    }

    /**
     * If the widget gives no card or validateCard fails, nothing happens and the dialog stays open
     * without feedback. The key comes from the arguments, so a fragment built without newInstance
     * throws here.
     */
    private fun retrieveToken() {
        val card = cardInputWidget!!.card
        if (card != null && card.validateCard()) {
            val publishableKey = arguments!!.getString(STRIPE_PUBLISHABLE_KEY_ARG)
            val stripe = Stripe(activity!!, publishableKey)
            // Input is disabled before the asynchronous request, so a second tap cannot start
            // another token request.
            enableButtons(false)
            stripe.createToken(card, object : TokenCallback {
                // After an error message, input is enabled again so the user can correct the card
                // and retry.
                override fun onError(error: Exception) {
                    Toaster.showError(activity, error.localizedMessage)
                    enableButtons(true)
                }

                // The result is delivered and the dialog dismissed first; enabling afterwards only
                // resets the widget states.
                override fun onSuccess(token: Token) {
                    sendResultToActivity(token)
                    enableButtons(true)
                }
            })
        }
    }

    /**
     * The progress bar is visible exactly while card input and purchase are disabled. The cancel
     * button is never touched, so it stays usable during a request.
     */
    private fun enableButtons(enable: Boolean) {
        if (enable) {
            progressBar!!.visibility = View.INVISIBLE
            cardInputWidget!!.isEnabled = true
            btnPurchase!!.isEnabled = true
        } else {
            progressBar!!.visibility = View.VISIBLE
            cardInputWidget!!.isEnabled = false
            btnPurchase!!.isEnabled = false
        }
    }

    /**
     * A null token means the user cancelled. A real token is sent as RESULT_OK with its id under
     * STRIPE_TOKEN_ARG. If no target fragment is set, nobody gets the result, but the dialog is
     * still dismissed.
     */
    private fun sendResultToActivity(token: Token?) {
        //the result goes to the target fragment
        if (token == null) {
            targetFragment?.onActivityResult(STRIPE_DIALOG_REQUEST_CODE, Activity.RESULT_CANCELED, null)
        } else {
            val data = Intent()
            data.putExtra(STRIPE_TOKEN_ARG, token.id)
            targetFragment?.onActivityResult(STRIPE_DIALOG_REQUEST_CODE, Activity.RESULT_OK, data)
        }
        dismiss()
    }

    /**
     * The receiver matches the request code against STRIPE_DIALOG_REQUEST_CODE and reads the token
     * id from the Intent under STRIPE_TOKEN_ARG.
     */
    companion object {
        val STRIPE_PUBLISHABLE_KEY_ARG = "stripe_publishable_key_arg"
        val STRIPE_DIALOG_REQUEST_CODE = 784583
        val STRIPE_TOKEN_ARG = "stripe_token_arg"

        /**
         * Use this instead of the constructor, because retrieveToken reads the publishable key
         * from these arguments.
         */
        fun newInstance(publishableKey: String): StripeDialogFragment {
            val args = Bundle()
            args.putString(STRIPE_PUBLISHABLE_KEY_ARG, publishableKey)
            val fragment = StripeDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
