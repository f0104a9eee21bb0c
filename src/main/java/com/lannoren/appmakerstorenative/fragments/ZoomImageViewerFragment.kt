/*
 * Shows one remote image at full resolution in a pinch-to-zoom view, inside a generic themed
 * activity. The start method packs the image URL into the arguments and launches that activity by
 * the fragment's class name. When the view is created, the image is loaded with Glide. A listener
 * hides the progress bar whether the load succeeds or fails, and on failure it also shows a toast.
 */
package com.lannoren.appmakerstorenative.fragments

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.ThemedActivity
import com.lannoren.appmakerstorenative.utils.Toaster
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import it.sephiroth.android.library.imagezoom.ImageViewTouch

class ZoomImageViewerFragment : BaseAppFragment() {

    /**
     * This is assigned in onViewCreated before the load starts, so the listener can touch it
     * safely.
     */
    private lateinit var progressBar: ProgressBar

    companion object {
        private val ARG_IMAGE_URL = "arg_image_url"

        fun start(context: Context, imageUrl: String) {
            val args = Bundle()
            args.putString(ARG_IMAGE_URL, imageUrl)

            context.startActivity(ThemedActivity.getStartIntent(context, ZoomImageViewerFragment::class.java.name, args))
        }
    }

    /**
     * Both callbacks return false, so Glide still runs its default handling and sets the bitmap or
     * the error state on the target.
     */
    private val mRequestListener = object : RequestListener<String, Bitmap> {
        override fun onException(e: Exception, model: String, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
            Toaster.showLong(activity, R.string.error_request_error)
            progressBar.visibility = View.GONE
            return false
        }

        override fun onResourceReady(resource: Bitmap, model: String, target: Target<Bitmap>, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
            progressBar.visibility = View.GONE
            return false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.activity_zoom_image_viewer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the URL is missing, Glide receives null and reports a failure through onException.
        val imageUrl = arguments?.getString(ARG_IMAGE_URL)
        val ivPicture = view.findViewById<ImageViewTouch>(R.id.ivPicture)
        progressBar = view.findViewById(R.id.progressBar)

        // SIZE_ORIGINAL turns off downsampling, so zooming in shows real pixels instead of an
        // upscaled, view-sized bitmap.
        Glide.with(this).load(imageUrl).asBitmap().override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).
                listener(mRequestListener).into(ivPicture)
    }
}
