/*
 * Wraps a lazily created WebView in a FrameLayout and loads HTML strings into it after rewriting
 * image styles with Jsoup, so wide or unsized images scale to the view width. The inner WebView is
 * set to UTF-8, no JavaScript, single-column layout and a transparent background, and link
 * navigations are routed to IntentUtils.openLink instead of loading in place.
 */
package com.lannoren.appmakerstorenative.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.lannoren.appmakerstorenative.utils.IntentUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CustomWebView extends FrameLayout {
    private static final String LOG_TAG = "CustomWebView";

    public static final String ENCODING = "utf-8";
    /**
     * Putting the charset inside the MIME type makes loadDataWithBaseURL decode the HTML as UTF-8.
     */
    public static final String MIME_TYPE = "text/html; charset=" + ENCODING;

    private WebView webView;

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebView getWebView() {
        // Created on first access, so both load methods and any outside caller share the same
        // instance.
        if (webView == null) {

            webView = new WebView(getContext());

            addView(webView);

            // webView itself will have padding instead of real WebView container
            webView.setPadding(getPaddingLeft(), getPaddingTop() , getPaddingRight(), getPaddingBottom());
            // Padding set on this container is moved onto the WebView once, then cleared so it is
            // not applied twice.
            setPadding(0, 0, 0, 0);
            init();
        }
        return webView;
    }

    private void init() {
        // Settings are skipped in the layout editor preview.
        if (!isInEditMode()) {
            WebSettings webSettings = webView.getSettings();

            webSettings.setDefaultTextEncodingName(ENCODING);
            webSettings.setJavaScriptEnabled(false);
            webView.setWebViewClient(new OpenLinkExternalWebViewClient(getContext()));
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

            webView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Finds attr, then the next "px" after it, and parses the text between; for
     * "width:300px;height:200px" width takes substring(6,9) = 300 and height gives 200. A space
     * after the colon, a missing unit or a missing attribute all yield 0.
     */
    private int extractAttrValue(String attr, String htmlTag) {
        int value = 0;
        try {
            int startIndex = htmlTag.indexOf(attr);
            int endIndex = htmlTag.indexOf("px", startIndex);

            if (startIndex >= 0 && endIndex >= 0) {
                value = Integer.parseInt(htmlTag.substring(startIndex + attr.length(), endIndex));
                Log.d(LOG_TAG, attr + " " + value);
            }
        } catch (NumberFormatException e) {
        } catch (IndexOutOfBoundsException e) {

        }
        return value;
    }

    public void loadData(String data) {
        data = getContentWithFitImages(data);
        getWebView().loadDataWithBaseURL(null, data, MIME_TYPE, ENCODING, null);
    }

    private String getContentWithFitImages(String data) {
        if (data == null) {
            return "";
        }

        Document html = Jsoup.parse(data);
        Elements images = html.select("img");
        for (Element image : images) {
            // set the style for the image
            String attr = image.attr("style");
            if (TextUtils.isEmpty(attr)) {
                setElementMatchParent(image);
                continue;
            }

            int width = extractAttrValue("width:", attr);
            int height = extractAttrValue("height:", attr);

            // Both sizes must be positive; an image 500 wide on a 360 dp wide screen is switched
            // to max-width 100%, while one 300 wide keeps its own style.
            if (width > 0 && height > 0) {
                int currentWidth = getContext().getResources().getConfiguration().screenWidthDp;
                if (width > currentWidth) {
                    setElementMatchParent(image);
                }
            } else {
                setElementMatchParent(image);
            }
        }
        // get final HTML
        return html.outerHtml();
    }

    private void setElementMatchParent(Element image) {
        // Replaces the whole style attribute, dropping any other declarations the image had.
        image.attr("style", "max-width:100%; height:auto");
    }

    public void loadDataWithBaseUrl(String baseUrl, String data) {
        data = getContentWithFitImages(data);
        getWebView().loadDataWithBaseURL(baseUrl, data, "text/html", CustomWebView.ENCODING, null);
    }

    private class OpenLinkExternalWebViewClient extends WebViewClient {
        private final Context c;

        public OpenLinkExternalWebViewClient(Context c) {
            this.c = c;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            IntentUtils.openLink((Activity) c, url);
            return true;
        }
    }
}
