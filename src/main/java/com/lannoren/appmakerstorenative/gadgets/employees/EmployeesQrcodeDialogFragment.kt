/*
 * Shows a QR code image in a dialog, loading it with Glide from the URL passed in the fragment
 * arguments. newInstance stores that URL under ARG_QR_CODE. onCreateView inflates the layout and
 * keeps the image view. onViewCreated then reads the argument, starts the progress indicator and
 * loads the image into that view.
 */
package com.lannoren.appmakerstorenative.gadgets.employees

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.lannoren.appmakerstorenative.BaseDialogFragment
import com.lannoren.appmakerstorenative.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * Dialog with qr code.
 */
class EmployeesQrcodeDialogFragment : BaseDialogFragment() {
    private var imageView: ImageView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_gadget_employees_qrcode, container, false)
        imageView = rootView.findViewById(R.id.imageViewEmployeesQrcode) as ImageView
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The !! throws if the fragment has no arguments Bundle, so the fragment has to be created
        // through newInstance or given those arguments before it is shown.
        val urlImageQrcode = arguments!!.getString(ARG_QR_CODE)
        startProgress()
        // Both listener callbacks stop the progress started just above and return false. Glide
        // therefore still handles the result itself, showing the image on success or the
        // ic_no_image drawable on failure.
        Glide.with(this).load(urlImageQrcode).error(R.drawable.ic_no_image).listener(object : RequestListener<String, GlideDrawable> {
            override fun onException(e: Exception?, model: String?, target: Target<GlideDrawable>?, isFirstResource: Boolean): Boolean {
                stopProgress()
                return false
            }

            override fun onResourceReady(resource: GlideDrawable?, model: String?, target: Target<GlideDrawable>?, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
                stopProgress()
                return false
            }
        }).into(imageView)
    }

    companion object {

        var ARG_QR_CODE = "arg_qr_code"
            private set

        fun newInstance(qrCode: String): EmployeesQrcodeDialogFragment {
            val args = Bundle()
            args.putString(ARG_QR_CODE, qrCode)
            val fragment = EmployeesQrcodeDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
