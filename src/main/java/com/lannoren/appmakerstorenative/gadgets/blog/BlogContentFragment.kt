/*
 * Shows one blog post in a web view. It finds the RealmBlogItem whose id equals parentId and fills
 * the bundled blog-item.html template: the body, an escaped image tag and, when comments are
 * allowed, a comments snippet. It then loads the result against a per-post base URL. onViewCreated
 * sets up the web view and its clients before initViews loads any content. A nested chrome client
 * drives the progress bar and shows windows the page opens in a dialog that holds a second
 * WebView.
 */
package com.lannoren.appmakerstorenative.gadgets.blog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmBlogItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.utils.AssetUtils
import com.lannoren.appmakerstorenative.utils.WebViewUtils
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.lannoren.appmakerstorenative.view.CustomWebView
import com.lannoren.appmakerstorenative.view.ThemedProgressBar

import java.io.IOException
import java.lang.ref.WeakReference

class BlogContentFragment : BaseRealmGadgetFragment() {

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gadget_blog_content, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The WebView sits inside the CustomWebView wrapper. initViews looks up the same wrapper
        // again to load the page.
        val webViewComment = requireView().findViewById<CustomWebView>(R.id.webViewComments)
        val webView = webViewComment.webView

        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.setAppCacheEnabled(true)
        // Enabling multiple windows and automatic window opening sends the page's window.open
        // calls to onCreateWindow instead of loading them in this view.
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.setSupportMultipleWindows(true)

        webView.webViewClient = WebViewUtils.OpenLinkExternalWebViewClient(activity)
        // activity!! throws if the fragment is detached. The client itself keeps only a weak
        // reference to it.
        webView.webChromeClient = object: FacebookPopupChromeClient(activity!!) {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // At 100 the bar is hidden; any lower value shows it at that value, so 40 shows
                // the bar at 40. The bar is looked up on each call, and the safe calls skip it
                // once the fragment's view is gone.
                if (newProgress == 100) {
                    this@BlogContentFragment.view?.findViewById<ThemedProgressBar>(R.id.progressBar)?.visibility = View.GONE
                } else {
                    this@BlogContentFragment.view?.findViewById<ThemedProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
                    this@BlogContentFragment.view?.findViewById<ThemedProgressBar>(R.id.progressBar)?.progress = newProgress
                }
            }
        }

        // Mixed content mode and third-party cookie settings exist only from API 21, so older
        // devices keep their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        }

        initViews()
    }

    private fun initViews() {
        // findFirst returns null when no item matches parentId. Nothing is then loaded and the
        // action bar title is left unchanged.
        val item = realm.where(RealmBlogItem::class.java).equalTo("id", parentId).findFirst()

        item?.let {
            val commentsAllowed = item.isCommentsAllowed
            val body = it.body
            val title = it.title
            val urlImage = it.originalPhoto

            try {
                var html = AssetUtils.readAssetToString(activity!!, "blog-item.html")

                // This one URL is put into the comments snippet in place of {url} and is also the
                // base URL of the loaded page, so both refer to the same post.
                val url = "http://apps.builder.example/appm/APP_ID/#blog-$parentId"
                var comments = ""
                if (commentsAllowed) {
                    val loadedComments = AssetUtils.readAssetToString(activity!!, "facebook-comments.html")
                    comments = loadedComments.replace("{url}", url)
                }
                // A null or empty photo gives an empty string. Otherwise the URL is HTML-escaped
                // before it goes into the src attribute.
                val loadedImage = if (TextUtils.isEmpty(urlImage)) "" else "<img alt=\"Post image\" src=\"${TextUtils.htmlEncode(urlImage)}\">"

                // A null body becomes empty text. The comments placeholder gets an empty string
                // when comments are off.
                html = html.replace("{text}", body?: "").replace("{image}", loadedImage).replace("{comments}", comments)

                val webComments = requireView().findViewById<CustomWebView>(R.id.webViewComments)
                webComments.loadDataWithBaseUrl(url, html)
            } catch (e: IOException) {
                e.printStackTrace()
            }

            ActionBarUtils.setTitle(activity, title)
        }

    }

    /**
     * Open so that the fragment can subclass it with its own progress handling. It holds the
     * context only weakly.
     */
    internal open class FacebookPopupChromeClient(context: Context) : WebChromeClient() {

        private val mContextRef: WeakReference<Context> = WeakReference(context)

        // Shows windows opened by the page (e.g. comment login) in a dialog with its own WebView
        @SuppressLint("SetJavaScriptEnabled")
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean,
                                    resultMsg: Message): Boolean {
            // If the context has been collected, no dialog is built and false tells WebView that
            // no window was created.
            mContextRef.get()?.let { context ->
                val dialog = Dialog(context)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                val dialogContent = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).
                        inflate(R.layout.fragment_gadget_blog_dialog_popup, null)

                val popUpWebView = dialogContent.findViewById<WebView>(R.id.webView)
                val popupWebSettings = popUpWebView.settings
                popupWebSettings.saveFormData = false

                val closeButton = dialogContent.findViewById<ImageButton>(android.R.id.button1)
                // The close button and the page's own window.close both cancel the dialog.
                closeButton.setOnClickListener { dialog.cancel() }
                popUpWebView.webViewClient = object : WebViewClient() {}
                popUpWebView.settings.javaScriptEnabled = true
                popUpWebView.settings.javaScriptCanOpenWindowsAutomatically = true
                popUpWebView.webChromeClient = object : WebChromeClient(){
                    override fun onCloseWindow(window: WebView) {
                        dialog.cancel()
                        super.onCloseWindow(window)
                    }
                }

                dialog.setContentView(dialogContent)
                (resultMsg.obj as WebView.WebViewTransport).webView = popUpWebView
                resultMsg.sendToTarget()
                dialog.show()
                return true
            }
            return false
        }

        override fun onCloseWindow(window: WebView) {
            super.onCloseWindow(window)
        }

        companion object

    }


}
