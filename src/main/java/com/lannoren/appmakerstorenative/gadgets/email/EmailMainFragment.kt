/*
 * Builds the email subscription screen: one email field checked by two validators, and a button
 * that sends a create-list-item request for this gadget with the typed address. The request is
 * sent only once the input passes and the device is online, and the keyboard is hidden first. The
 * result is reported back to the user as a message whether the request succeeds or fails.
 */
package com.lannoren.appmakerstorenative.gadgets.email

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.network.RequestListener
import com.lannoren.appmakerstorenative.data.network.request.CreateEmailListItemRequest
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.utils.CheckInternetConnection
import com.lannoren.appmakerstorenative.utils.KeyboardUtil
import com.lannoren.appmakerstorenative.utils.METMassValidator
import com.rengwuxian.materialedittext.MaterialEditText

class EmailMainFragment : BaseRealmGadgetFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_gadget_email_main_layout, container, false)
        val btnSubscribe = root.findViewById<Button>(R.id.email_subscribe)
        val etEmail = root.findViewById<MaterialEditText>(R.id.email_email)
        // Both validators are attached to the same field, so validate() is false if the field is
        // empty or not shaped like an email address.
        val validator = METMassValidator()
        validator.add(etEmail, METMassValidator.EmptyValidator(getString(R.string.formvalidations_empty)))
        validator.add(etEmail, METMassValidator.EmailValidator(getString(R.string.formvalidations_not_email)))
        btnSubscribe.setOnClickListener {
            // Because of &&, the connectivity check runs only after validation passes; if either
            // check fails, nothing is sent.
            if (validator.validate() && CheckInternetConnection.isConnected(activity)) {
                KeyboardUtil.hide(etEmail)
                subscribeEmail(etEmail.text.toString())
            }
        }
        return root
    }

    private fun subscribeEmail(email: String) {
        val createEmailListRequest = CreateEmailListItemRequest(gadgetId, email)

        // Failure and success each show a different string resource, both through showError.
        spiceManager.execute(createEmailListRequest, object : RequestListener<Void> {

            override fun onRequestFailure(throwable: Throwable) {
                showError(R.string.email_error_list_created)
            }

            override fun onRequestSuccess(result: Void?) {
                showError(R.string.email_success_list_created)
            }
        })
    }
}
