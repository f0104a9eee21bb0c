package com.lannoren.appmakerstorenative.utils;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.LocationManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;

/**
 * Checks through Google Play services that the device's location settings allow finding the
 * position, and if not, shows the system dialog that offers to switch location on (its result
 * comes back to the activity with REQUEST_CHECK_SETTINGS).
 */
public class LocationSettingsApiResolver {

    /**
     * Compare it in the activity's onActivityResult. It must not clash with the activity's other
     * request codes.
     */
    public static final int REQUEST_CHECK_SETTINGS = 1001;

    private final Activity activity;

    public LocationSettingsApiResolver(Activity activity) {
        this.activity = activity;
    }

    /**
     * The listener (may be null) learns whether location was already usable. Without Google Play
     * services nothing can be resolved; the listener then learns whether any location provider
     * is on.
     */
    public void connectAndResolve(final OnResolvedListener listener) {
        // Here the listener is never called, so a caller waiting on it gets no answer.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (!isPlayServicesAvailable(activity)) {
            if (listener != null) {
                listener.onResolved(isAnyProviderEnabled());
            }
            return;
        }
        // The check asks for balanced-power accuracy, so it does not require GPS in particular.
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .build();
        LocationServices.getSettingsClient(activity)
                .checkLocationSettings(settingsRequest)
                .addOnSuccessListener(activity, response -> {
                    if (listener != null) {
                        listener.onResolved(true);
                    }
                })
                .addOnFailureListener(activity, e -> {
                    // The dialog only starts here. The user's answer arrives later in
                    // onActivityResult, not through the listener.
                    if (e instanceof ResolvableApiException) {
                        try {
                            ((ResolvableApiException) e).startResolutionForResult(activity, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException ignored) {
                        }
                    }
                    // Reached whether or not the dialog could start, so false means "not usable
                    // now", not "the user refused".
                    if (listener != null) {
                        listener.onResolved(false);
                    }
                });
    }

    /**
     * Used only without Play services. Either GPS or network location counts as enabled.
     */
    private boolean isAnyProviderEnabled() {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Play services answer "missing" (or throw, when the app lacks their manifest entry) on
     * devices and test hosts without them.
     */
    public static boolean isPlayServicesAvailable(Context context) {
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public interface OnResolvedListener {
        /**
         * locationEnabled is false when the settings had to be (or could not be) changed.
         */
        void onResolved(boolean locationEnabled);
    }
}
