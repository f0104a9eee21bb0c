package com.lannoren.appmakerstorenative.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.View;

import com.lannoren.appmakerstorenative.MainActivity;
import com.lannoren.appmakerstorenative.utils.AppContentSettings;
import com.lannoren.appmakerstorenative.utils.AppThemeUtils;

import java.lang.reflect.Field;

/**
 * Custom {@link android.support.design.widget.TabLayout} that sets custom color and custom indicator
 */

public class ThemedTabLayout extends TabLayout {
    public ThemedTabLayout(Context context) {
        super(context);
        init();
    }

    public ThemedTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        AppContentSettings settings = AppContentSettings.getInstance();

        setBackgroundColor(Color.WHITE);
        // The selected tab text colour depends on whether the tab layout is hosted in
        // MainActivity.
        setTabTextColors(Color.BLACK, AppThemeUtils.INSTANCE.getInverseTextColor(getContext() instanceof MainActivity));
        setSelectedTabIndicatorColor(settings.getSecondaryBackgroundColor());
    }

    @NonNull
    @Override
    public Tab newTab() {
        Tab tab = super.newTab();

        // set only background color, but set it by the same way as it sets for the tab indicator
        try {
            // Reads the view field of the support library Tab by reflection. If that
            // field is renamed, the tab silently keeps its default background.
            Field mView = tab.getClass().getDeclaredField("view");
            mView.setAccessible(true);
            View view = (View) mView.get(tab);
            view.setBackground(getStateListDrawable());

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return tab;
    }

    private Drawable getStateListDrawable() {

        AppContentSettings settings = AppContentSettings.getInstance();

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(settings.getBackgroundColor()));
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(settings.getBackgroundColor()));
        // StateListDrawable uses the first state that matches, so the wildcard white entry must
        // stay last.
        stateListDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(Color.WHITE));
        return stateListDrawable;
    }
}
