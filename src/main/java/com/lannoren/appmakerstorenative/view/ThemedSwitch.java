package com.lannoren.appmakerstorenative.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

import com.lannoren.appmakerstorenative.MainActivity;
import com.lannoren.appmakerstorenative.utils.AppThemeUtils;

/**
 * Switch whose thumb takes the theme colour when on (with a lighter track of the same colour).
 */
public class ThemedSwitch extends SwitchCompat {
    public ThemedSwitch(Context context) {
        super(context);
        init();
    }

    public ThemedSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        int color = AppThemeUtils.INSTANCE.getContrastToWhiteColor(getContext() instanceof MainActivity);
        // The checked set comes before the empty one because the first matching set wins and the
        // empty set matches everything.
        int[][] states = new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}};
        setThumbTintList(new ColorStateList(states, new int[]{color, Color.LTGRAY}));
        // 0x4D is 30% opacity.
        setTrackTintList(new ColorStateList(states, new int[]{ColorUtils.setAlphaComponent(color, 0x4D), Color.GRAY}));
    }
}
