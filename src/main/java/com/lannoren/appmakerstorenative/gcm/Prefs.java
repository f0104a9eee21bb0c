package com.lannoren.appmakerstorenative.gcm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own preferences file (push registration, generated device id, privacy policy
 * acceptance).
 */
public class Prefs {

    private static final String PREFS_NAME = "ams_preferences";

    public static SharedPreferences get(Context context) {
        // getApplicationContext() can be null on a context not yet attached, so the context itself
        // is the fallback.
        Context appContext = context.getApplicationContext();
        return (appContext != null ? appContext : context).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
