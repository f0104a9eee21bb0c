package com.lannoren.appmakerstorenative.gcm;

import android.content.Context;

/**
 * The push registration id of this device, sent with sign-in and sign-up so the server can reach
 * the device.
 */
public class DeviceRegister {

    static final String PREF_REGISTRATION_ID = "DeviceRegister.REGISTRATION_ID";

    /**
     * The stored registration id, or "" when the device was never registered for pushes; callers
     * then send no device data. A null context gives "".
     */
    public static String getRegistrationId(Context context) {
        if (context == null) {
            return "";
        }
        return Prefs.get(context).getString(PREF_REGISTRATION_ID, "");
    }
}
