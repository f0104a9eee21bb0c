package com.lannoren.appmakerstorenative.utils;

import android.app.Activity;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

/**
 * Shows toasts. A toast needs a live activity: a null or finishing one shows nothing, and so does
 * an empty text.
 */
public class Toaster {

    public static void showError(Activity activity, String text) {
        // -1 means no gravity is set, so the toast keeps its default position.
        show(activity, text, Toast.LENGTH_LONG, -1);
    }

    public static void showError(Activity activity, @StringRes int textRes) {
        // Checked before getString, which a null activity could not run.
        if (isAlive(activity)) {
            showError(activity, activity.getString(textRes));
        }
    }

    public static void showShort(Activity activity, String text) {
        show(activity, text, Toast.LENGTH_SHORT, -1);
    }

    public static void showShort(Activity activity, @StringRes int textRes) {
        if (isAlive(activity)) {
            showShort(activity, activity.getString(textRes));
        }
    }

    /**
     * The toast is shown from the view's context; a detached view (null) shows nothing.
     */
    public static void showShort(View view, @StringRes int textRes) {
        if (view != null) {
            // Unlike the activity overloads, there is no finishing check here; only a null view is
            // skipped.
            Toast.makeText(view.getContext(), textRes, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showLong(Activity activity, @StringRes int textRes) {
        if (isAlive(activity)) {
            show(activity, activity.getString(textRes), Toast.LENGTH_LONG, -1);
        }
    }

    /**
     * gravity is a {@link android.view.Gravity} value, e.g. Gravity.TOP.
     */
    public static void showLongAndGravity(Activity activity, String text, int gravity) {
        show(activity, text, Toast.LENGTH_LONG, gravity);
    }

    private static void show(Activity activity, String text, int duration, int gravity) {
        if (!isAlive(activity) || TextUtils.isEmpty(text)) {
            return;
        }
        Toast toast = Toast.makeText(activity, text, duration);
        // -1 never collides with a real value, because Gravity constants are never negative.
        if (gravity != -1) {
            // Zero offsets put the toast right against the edge the gravity names.
            toast.setGravity(gravity, 0, 0);
        }
        toast.show();
    }

    private static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing();
    }
}
