package com.lannoren.appmakerstorenative.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.lannoren.appmakerstorenative.MainActivity;
import com.lannoren.appmakerstorenative.utils.AppThemeUtils;

/**
 * ProgressBar drawn in the theme colour, both as a spinner and as a bar.
 */
public class ThemedProgressBar extends ProgressBar {
    public ThemedProgressBar(Context context) {
        super(context);
        init();
    }

    public ThemedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ThemedProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Both tints use the same single colour for every state, chosen once from whether the
        // context is MainActivity itself.
        ColorStateList color = ColorStateList.valueOf(
                AppThemeUtils.INSTANCE.getContrastToWhiteColor(getContext() instanceof MainActivity));
        // The indeterminate tint colours the spinner; the progress tint colours the bar's filled
        // part.
        setIndeterminateTintList(color);
        setProgressTintList(color);
    }
}
