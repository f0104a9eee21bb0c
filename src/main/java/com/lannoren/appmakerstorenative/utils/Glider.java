package com.lannoren.appmakerstorenative.utils;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.DrawableRes;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * Loads images into views with Glide. Nothing is loaded without a context or view, or for a
 * destroyed activity, where Glide would throw.
 */
public class Glider {

    /**
     * A null url is passed on to Glide unchanged; only the context and view are checked.
     */
    public static void show(Context context, String url, ImageView imageView) {
        if (canLoad(context, imageView)) {
            Glide.with(context).load(url).into(imageView);
        }
    }

    public static void show(Context context, File file, ImageView imageView) {
        if (canLoad(context, imageView)) {
            Glide.with(context).load(file).into(imageView);
        }
    }

    /**
     * The placeholder shows while loading and stays when the load fails.
     */
    public static void showWithPlaceholder(Context context, String url, ImageView imageView, @DrawableRes int placeholder) {
        if (canLoad(context, imageView)) {
            Glide.with(context)
                    .load(url)
                    .placeholder(placeholder)
                    .error(placeholder)
                    .into(imageView);
        }
    }

    /**
     * Any of Glide.with's loads on a destroyed activity throws, so every public method must pass
     * through this check first.
     */
    private static boolean canLoad(Context context, ImageView imageView) {
        if (context == null || imageView == null) {
            return false;
        }
        // Only an Activity can be finishing or destroyed. Application and other contexts always
        // pass.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return true;
    }
}
