/*
 * Shows a dialog for editing a price and hands the parsed value to the target fragment.
 * newInstance builds the arguments that onViewCreated reads: the initial price, the currency label
 * and whether zero is allowed. The caller must set a target fragment that implements
 * OnPriceReadyCallback, or submit does nothing.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.details

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lannoren.appmakerstorenative.BaseDialogFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.utils.KeyboardUtil
import com.rengwuxian.materialedittext.validation.METValidator
import kotlinx.android.synthetic.main.fragment_gadget_take_away_edit_custom_price_dialog.*

class EditCustomPriceDialog : BaseDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gadget_take_away_edit_custom_price_dialog, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run here, before DialogFragment builds its dialog.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog.setTitle(R.string.edit_price)
        // arguments!! throws unless the dialog was made through newInstance.
        val initialPrice = arguments!!.getFloat(ARG_INITIAL_PRICE)
        // Float.toString formats 12.5f as "12.5" and 10f as "10.0".
        etPrice.setText(initialPrice.toString())
        tvCurrency.text = arguments!!.getString(ARG_CURRENCY)
        btnSubmit.setOnClickListener { submit() }
        // The positive-price check is added only when zero is disallowed.
        if (!arguments!!.getBoolean(ARG_ALLOW_ZERO_PRICE)) {
            etPrice.addValidator(object : METValidator(getString(R.string.zero_price_is_not_allowed)) {
                override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                    // The check reads the field text rather than the text parameter. "0" and "-3"
                    // fail, while "" and "abc" parse to null and pass.
                    val customPrice = etPrice.text.toString().toFloatOrNull()
                    return customPrice == null || customPrice > 0
                }
            })
        }
        etPrice.requestFocus()
        KeyboardUtil.show(etPrice)
    }

    fun submit() {
        // Copying targetFragment into a local lets Kotlin smart-cast it to OnPriceReadyCallback.
        val targetRef = targetFragment
        if (targetRef is OnPriceReadyCallback) {
            // When validation fails, the dialog stays open and shows the validator's message.
            if (etPrice.validate()) {
                val customPrice = etPrice.text.toString().toFloatOrNull()
                // Text that does not parse as a number reaches the callback as null.
                targetRef.onPriceReady(customPrice)
                dismiss()
            }
        }
    }
    
    companion object {
        val TAG = EditCustomPriceDialog::class.java.name
        val REQUEST_CODE = 1

        val ARG_INITIAL_PRICE = "arg_initial_price"
        val ARG_CURRENCY = "arg_currency"
        val ARG_ALLOW_ZERO_PRICE = "arg_allow_zero_price"

        fun newInstance(initialPrice: Float, currency: String, allowZeroPrice: Boolean): EditCustomPriceDialog {
            val fragment = EditCustomPriceDialog()
            val args = Bundle()
            args.putFloat(ARG_INITIAL_PRICE, initialPrice)
            args.putString(ARG_CURRENCY, currency)
            args.putBoolean(ARG_ALLOW_ZERO_PRICE, allowZeroPrice)
            fragment.arguments = args
            return fragment
        }
    }
}
