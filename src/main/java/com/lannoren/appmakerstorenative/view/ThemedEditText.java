package com.lannoren.appmakerstorenative.view;

import android.content.Context;
import android.util.AttributeSet;

import com.lannoren.appmakerstorenative.MainActivity;
import com.lannoren.appmakerstorenative.utils.AppThemeUtils;
import com.rengwuxian.materialedittext.MaterialEditText;

/**
 * MaterialEditText whose underline and floating label take the theme colour while focused.
 */
public class ThemedEditText extends MaterialEditText {
    public ThemedEditText(Context context) {
        super(context);
        init();
    }

    public ThemedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The colour is set once at construction. It comes from the main-screen theme only when
        // the context is MainActivity itself, not a wrapper around it.
        setPrimaryColor(AppThemeUtils.INSTANCE.getContrastToWhiteColor(getContext() instanceof MainActivity));
    }
}
