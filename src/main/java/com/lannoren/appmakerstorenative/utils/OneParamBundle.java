/*
 * Wraps one key and string value in a new Bundle, built fresh on each call.
 */
package com.lannoren.appmakerstorenative.utils;

import android.os.Bundle;

public class OneParamBundle {

    public static Bundle newInstance(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }
}
