/*
 * Image button whose background is the rounded drawable from AppThemeUtils, applied in both
 * constructors through init.
 */
package com.lannoren.appmakerstorenative.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import com.lannoren.appmakerstorenative.utils.AppThemeUtils;

/**
 * Custom Button with behaviour, specific to app theme.
 */
public class ThemedImageButton extends AppCompatImageButton {
    public ThemedImageButton(Context context) {
        super(context);
        init();
    }

    public ThemedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Padding is read first and restored after setBackground, because setting a background
        // drawable replaces the view's padding with the drawable's own.
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        int paddingTop = getPaddingTop();

        ViewCompat.setBackground(this, AppThemeUtils.INSTANCE.getRoundedButtonDrawable(getContext()));

        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }
}
