package com.lannoren.appmakerstorenative.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {

    /**
     * A null context has no permission.
     */
    public static boolean hasPermission(Context context, String permission) {
        return context != null
                && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when the result holds exactly the expected number of answers and all of them grant; an
     * interrupted request comes back with no answers and so counts as refused.
     */
    public static boolean allPermissionsGranted(int[] grantResults, int expectedCount) {
        // A length other than expectedCount fails. Asking for two permissions and getting
        // {GRANTED} gives false.
        if (grantResults == null || grantResults.length != expectedCount) {
            return false;
        }
        // An empty array passes when expectedCount is 0.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
