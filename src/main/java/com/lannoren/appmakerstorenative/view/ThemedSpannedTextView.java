package com.lannoren.appmakerstorenative.view;

import android.content.Context;
import android.support.v4.text.HtmlCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;

import com.lannoren.appmakerstorenative.MainActivity;
import com.lannoren.appmakerstorenative.utils.AppThemeUtils;

/**
 * TextView for HTML text: the markup is shown formatted, and links are clickable and drawn in the
 * theme colour.
 */
public class ThemedSpannedTextView extends AppCompatTextView {
    public ThemedSpannedTextView(Context context) {
        super(context);
        init();
    }

    public ThemedSpannedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setLinkTextColor(AppThemeUtils.INSTANCE.getContrastToWhiteColor(getContext() instanceof MainActivity));
        // Without LinkMovementMethod, links are drawn in the link colour but tapping them does
        // nothing.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Null or empty text clears the view.
     */
    public void loadSpannedText(String html) {
        if (TextUtils.isEmpty(html)) {
            // setText(null) shows an empty view, so a null or "" argument never reaches the HTML
            // parser.
            setText(null);
        } else {
            // FROM_HTML_MODE_LEGACY separates block-level elements such as paragraphs with blank
            // lines.
            setText(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY));
        }
    }
}
