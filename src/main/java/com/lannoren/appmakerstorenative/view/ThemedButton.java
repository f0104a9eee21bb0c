package com.lannoren.appmakerstorenative.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.lannoren.appmakerstorenative.MainActivity;
import com.lannoren.appmakerstorenative.utils.AppThemeUtils;

/**
 * Button in the app theme's colours: the rounded theme background, and black or white text to
 * suit a light or dark theme (the main-screen theme inside MainActivity).
 */
public class ThemedButton extends AppCompatButton {
    public ThemedButton(Context context) {
        super(context);
        init();
    }

    public ThemedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Setting a background drawable can replace the padding with the drawable's own. The padding
     * is saved first and restored after.
     */
    private void init() {
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        int paddingTop = getPaddingTop();

        ViewCompat.setBackground(this, AppThemeUtils.INSTANCE.getRoundedButtonDrawable(getContext()));

        // setPadding takes left, top, right, bottom, which is not the order the values were read
        // in above.
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        // Only a context that is MainActivity itself counts. A wrapped context, such as a
        // ContextThemeWrapper around it, gets the other colour.
        setTextColor(AppThemeUtils.INSTANCE.getInverseTextColor(getContext() instanceof MainActivity));
    }
}
