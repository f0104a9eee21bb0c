package com.lannoren.appmakerstorenative.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.lannoren.appmakerstorenative.gcm.Prefs;

import java.util.UUID;

/**
 * The device id sent to the server to tell anonymous devices apart.
 */
public class AndroidIdDeviceParameter {

    private static final String PREF_GENERATED_ID = "AndroidIdDeviceParameter.GENERATED_ID";

    /**
     * Settings.Secure.ANDROID_ID, or, where the device has none, a random id made once and kept
     * in the preferences, so the value stays the same across calls and restarts. A null context
     * gives null.
     */
    public static String generateAndroidId(Context context) {
        if (context == null) {
            return null;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        }
        SharedPreferences preferences = Prefs.get(context);
        String generated = preferences.getString(PREF_GENERATED_ID, null);
        if (generated == null) {
            // This gives 32 hex characters, a UUID without its four dashes.
            generated = UUID.randomUUID().toString().replace("-", "");
            // apply() writes in the background, but the in-memory preferences already hold the
            // value, so the next call reads the same id.
            preferences.edit().putString(PREF_GENERATED_ID, generated).apply();
        }
        return generated;
    }
}
