/*
 * Shows a web page in a WebView, taking its URL, title and go-button flag from arguments that
 * newInstance writes. onViewCreated wires the go button and the WebView client and starts the
 * load; onActivityCreated sets the action bar title. The client starts and stops the base
 * fragment's progress only while the fragment is added.
 */
package com.lannoren.appmakerstorenative.gadgets.links

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.utils.IntentUtils
import com.lannoren.appmakerstorenative.view.ActionBarUtils

/**
 * Shows a link's page inside the app, with a "go" button that opens it in the browser unless
 * hidden.
 */
class LinksContentFragment : BaseRealmGadgetFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.content_links, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val url = arguments?.getString(ARG_URL)
        val btnGo = view.findViewById<View>(R.id.btnGo)
        // Only an explicit true hides the button; missing arguments leave it shown. The listener
        // passes the url to IntentUtils.openLink even when it is null.
        if (arguments?.getBoolean(ARG_HIDE_GO_BUTTON) == true) {
            btnGo.visibility = View.GONE
        } else {
            btnGo.setOnClickListener { IntentUtils.openLink(activity, url) }
        }

        val webView = view.findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        // Pages stay in the app; the progress shows while one loads.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Page callbacks can arrive after the fragment is detached, so progress is touched
                // only while it is added.
                if (isAdded) startProgress()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                if (isAdded) stopProgress(false)
            }
        }
        // With no URL the WebView stays blank.
        if (url != null) {
            webView.loadUrl(url)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        ActionBarUtils.setTitle(activity, arguments?.getString(ARG_TITLE))
    }

    companion object {
        private const val ARG_TITLE = "arg_title"
        private const val ARG_URL = "arg_url"
        private const val ARG_HIDE_GO_BUTTON = "arg_hide_go_button"

        fun newInstance(gadgetId: Long, itemId: Long, title: String?, url: String?, hideGoButton: Boolean): Fragment {
            val args = Bundle()
            // The gadget and item ids go under the plain keys "gadget_id" and "param_id", next to
            // the private ARG_ keys. The title and URL may be null.
            args.putLong("gadget_id", gadgetId)
            args.putLong("param_id", itemId)
            args.putString(ARG_TITLE, title)
            args.putString(ARG_URL, url)
            args.putBoolean(ARG_HIDE_GO_BUTTON, hideGoButton)
            val fragment = LinksContentFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
