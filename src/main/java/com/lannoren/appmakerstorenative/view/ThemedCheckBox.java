package com.lannoren.appmakerstorenative.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import com.lannoren.appmakerstorenative.MainActivity;
import com.lannoren.appmakerstorenative.utils.AppThemeUtils;

/**
 * CheckBox whose box is drawn in the theme colour when checked, gray otherwise.
 */
public class ThemedCheckBox extends AppCompatCheckBox {
    public ThemedCheckBox(Context context) {
        super(context);
        init();
    }

    public ThemedCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        int color = AppThemeUtils.INSTANCE.getContrastToWhiteColor(getContext() instanceof MainActivity);
        // ColorStateList uses the first state set that matches. The empty set matches every state,
        // so it has to come last or checked boxes would be gray too. The colour is chosen once, at
        // construction.
        CompoundButtonCompat.setButtonTintList(this, new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{color, Color.GRAY}));
    }
}
