package com.lannoren.appmakerstorenative.utils;

import android.util.Log;

/**
 * Logs with the simple class name of the given object as the tag.
 */
public class TagLog {

    public static void d(Object tagObject, String message) {
        Log.d(tag(tagObject), message);
    }

    public static void e(Object tagObject, String message) {
        Log.e(tag(tagObject), message);
    }

    /**
     * A null object logs under the fixed tag "TagLog". An anonymous class uses its full name, such
     * as "pkg.Outer$1".
     */
    private static String tag(Object tagObject) {
        if (tagObject == null) {
            return "TagLog";
        }
        String name = tagObject.getClass().getSimpleName();
        // Anonymous classes have no simple name.
        return name.isEmpty() ? tagObject.getClass().getName() : name;
    }
}
