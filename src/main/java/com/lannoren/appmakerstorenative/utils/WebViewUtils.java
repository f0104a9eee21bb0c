/*
 * Configures WebViews for static HTML and loads content into them: tuneWebView sets UTF-8 text,
 * disables JavaScript, uses single-column layout and installs a client that hands link navigations
 * to IntentUtils.openLink instead of loading them in the view.
 */
package com.lannoren.appmakerstorenative.utils;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lannoren.appmakerstorenative.view.CustomWebView;

/**
 * Helper class containing methods, related to {@link WebView} and {@link android.webkit.WebSettings}
 */

public class WebViewUtils {

    public static WebView tuneWebView(Context c, WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptEnabled(false);
        webView.setWebViewClient(new OpenLinkExternalWebViewClient(c));
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        return webView;
    }

    public static void loadData(WebView webView, String text) {
        // A null base URL with the charset-qualified MIME type from CustomWebView, so the text is
        // decoded as UTF-8.
        webView.loadDataWithBaseURL(null, text, CustomWebView.MIME_TYPE, CustomWebView.ENCODING, null);
    }

    public static void loadDataWithBaseUrl(WebView webView, String baseUrl, String text) {
        webView.loadDataWithBaseURL(baseUrl, text, "text/html", CustomWebView.ENCODING, null);
    }

    public static class OpenLinkExternalWebViewClient extends WebViewClient {
        private final Context c;

        public OpenLinkExternalWebViewClient(Context c) {
            this.c = c;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(c instanceof Activity) {     // c may be a non-Activity context; links are only opened from an Activity
                IntentUtils.openLink((Activity) c, url);
            }
            // Returning true for each URL keeps the WebView from loading it itself; when the
            // context is not an Activity the navigation is simply dropped.
            return true;
        }
    }

}
