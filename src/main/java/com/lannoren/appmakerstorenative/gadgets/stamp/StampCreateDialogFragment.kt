/*
 * A dialog with a code field and a send button. newInstance stores the session id, gadget id,
 * stamp id and clear flag as arguments. onCreateView reads the flag to choose the title and wires
 * the button. send builds the token request and runs it through spiceManager, with progress shown
 * until it finishes. On success it toasts a message and dismisses the dialog; on failure the
 * dialog stays open and the error is left to BaseErrorRequestListener.
 */
package com.lannoren.appmakerstorenative.gadgets.stamp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.lannoren.appmakerstorenative.BaseDialogFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.CreateAndClearStampByTokenRequest
import com.lannoren.appmakerstorenative.utils.Toaster

/**
 * Asks for the code the shop gives (or shows) and sends it to add one stamp or, with clear, to
 * redeem the card. The server's refusal (e.g. a wrong code) is shown and the dialog stays open.
 */
class StampCreateDialogFragment : BaseDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_stamp_create_dialog, container, false)
        // The arguments must have been set by newInstance; otherwise the !! throws.
        val clear = arguments!!.getBoolean(ARG_CLEAR)
        dialog?.setTitle(if (clear) R.string.clear_stamps else R.string.add_stamp)
        val etCode = rootView.findViewById<EditText>(R.id.etCode)
        rootView.findViewById<View>(R.id.btnSend).setOnClickListener {
            val code = etCode.text.toString().trim()
            // The code is trimmed first, so an input of "  " counts as empty: the field shows an
            // error and no request is sent.
            if (code.isEmpty()) {
                etCode.error = getString(R.string.formvalidations_empty)
            } else {
                send(code, clear)
            }
        }
        return rootView
    }

    private fun send(code: String, clear: Boolean) {
        val args = arguments!!
        // The ids come from newInstance. getLong returns 0 for a missing key.
        val request = CreateAndClearStampByTokenRequest(args.getString(ARG_SESSION_ID), args.getLong(ARG_GADGET_ID),
                args.getLong(ARG_STAMP_ID), code, clear)
        // Progress starts before the request, and onRequestFinished stops it for both success and
        // failure.
        startProgress()
        spiceManager.execute(request, object : BaseErrorRequestListener<StampResponse.StampCreate>(activity) {
            override fun onRequestFinished(isSuccess: Boolean) {
                stopProgress()
                if (isSuccess) {
                    Toaster.showShort(activity, if (clear) getString(R.string.stamps_cleared) else getString(R.string.added_) + getString(R.string._stamp))
                    // The request finishes asynchronously and can arrive after the fragment's
                    // state is saved, so the dialog is dismissed allowing state loss.
                    dismissAllowingStateLoss()
                }
            }
        })
    }

    companion object {
        private const val ARG_SESSION_ID = "session_id"
        private const val ARG_GADGET_ID = "gadget_id"
        private const val ARG_STAMP_ID = "stamp_id"
        private const val ARG_CLEAR = "clear"

        fun newInstance(sessionId: String?, gadgetId: Long, stampId: Long, clearAllStamps: Boolean): StampCreateDialogFragment {
            val fragment = StampCreateDialogFragment()
            fragment.arguments = Bundle().apply {
                putString(ARG_SESSION_ID, sessionId)
                putLong(ARG_GADGET_ID, gadgetId)
                putLong(ARG_STAMP_ID, stampId)
                putBoolean(ARG_CLEAR, clearAllStamps)
            }
            return fragment
        }
    }
}
