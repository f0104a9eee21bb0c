/*
 * Sets the title of the support action bar, or shows or hides it. Both public methods go through
 * getActionBar, which gives null for anything that is not an AppCompatActivity.
 */
package com.lannoren.appmakerstorenative.view;

import android.app.Activity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * The support action bar of the screen's activity. Activities without one (or a null activity)
 * are left alone.
 */
public class ActionBarUtils {

    public static void setTitle(Activity activity, String title) {
        ActionBar actionBar = getActionBar(activity);
        // getSupportActionBar can itself return null when the theme has no action bar.
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    public static void show(Activity activity, boolean show) {
        ActionBar actionBar = getActionBar(activity);
        if (actionBar != null) {
            if (show) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    private static ActionBar getActionBar(Activity activity) {
        // instanceof is false for null, so a null activity also ends up with null.
        if (activity instanceof AppCompatActivity) {
            return ((AppCompatActivity) activity).getSupportActionBar();
        }
        return null;
    }
}
