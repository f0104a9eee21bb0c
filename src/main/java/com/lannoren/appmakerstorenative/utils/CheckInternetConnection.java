package com.lannoren.appmakerstorenative.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lannoren.appmakerstorenative.R;

public class CheckInternetConnection {

    /**
     * Asks the ConnectivityManager for an active, connected network. When there is none the user
     * is told so with an error toast, so callers only need to skip their request. A null activity
     * counts as offline.
     */
    public static boolean isConnected(Activity activity) {
        if (activity == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that is active but still connecting counts as offline.
        boolean connected = networkInfo != null && networkInfo.isConnected();
        if (!connected) {
            // The toast is shown on every offline call, including when no ConnectivityManager is
            // available.
            Toaster.showError(activity, R.string.error_no_connection);
        }
        return connected;
    }
}
