package com.lannoren.appmakerstorenative.managers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.lannoren.appmakerstorenative.utils.PermissionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the device's position for a screen: through Google Play services' fused location when
 * they are present, else through the platform LocationManager (GPS, else network). The callback
 * gets the position, then, when asked for, its address. Without location permission, with every
 * provider off, or when no position can be had, the callback gets onError instead.
 */
public class LocationChecker {

    /**
     * Ten seconds between updates. Fused updates may arrive up to twice as often, because the
     * fastest interval is 5 s.
     */
    private static final long UPDATE_INTERVAL_MS = 10000;

    private final Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocationCheckerCallback callback;
    private Location currentLocation;

    private boolean continuousUpdates;
    private boolean resolveAddress;
    private boolean connected;

    private FusedLocationProviderClient fusedClient;
    private LocationCallback fusedCallback;
    private LocationManager locationManager;
    private LocationListener locationListener;

    public LocationChecker(Activity activity) {
        this.activity = activity;
    }

    public LocationCheckerCallback getCallback() {
        return callback;
    }

    public void setCallback(LocationCheckerCallback callback) {
        this.callback = callback;
    }

    /**
     * The last position found, or null before the first one.
     */
    public Location getCurrentLocation() {
        return currentLocation;
    }

    /**
     * Starts looking for the position.
     *
     * @param continuousUpdates false stops after the first position, true keeps reporting new
     *                          positions until disconnect()
     * @param resolveAddress    true also looks up the address of the first position and reports
     *                          it through onAddressReceived (null when none is found)
     */
    public void connect(boolean continuousUpdates, boolean resolveAddress) {
        // Any earlier request is dropped first, so a second connect() never leaves two sets of
        // updates running. This also comes before reportError, whose posted onError disconnect()
        // would otherwise remove.
        disconnect();
        this.continuousUpdates = continuousUpdates;
        this.resolveAddress = resolveAddress;
        if (activity == null || !hasLocationPermission()) {
            reportError();
            return;
        }
        // Set before registering, so a position that arrives right away is not ignored by
        // onLocationFound.
        connected = true;
        try {
            if (isPlayServicesAvailable(activity)) {
                connectFused();
            } else {
                connectLocationManager();
            }
        } catch (SecurityException e) {
            // The permission was taken back meanwhile.
            disconnect();
            // Must follow disconnect(). disconnect() clears mainHandler, which would drop an
            // onError posted earlier.
            reportError();
        }
    }

    /**
     * Stops all updates; no callback comes after this.
     */
    public void disconnect() {
        // Cleared first, so a position or failure still in flight is ignored from now on.
        connected = false;
        if (fusedClient != null && fusedCallback != null) {
            fusedClient.removeLocationUpdates(fusedCallback);
        }
        fusedClient = null;
        fusedCallback = null;
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        locationManager = null;
        locationListener = null;
        // This also drops a pending last-known position and a pending onError. It does not touch
        // the address lookup, which posts through its own Handler.
        mainHandler.removeCallbacksAndMessages(null);
    }

    @SuppressWarnings("MissingPermission")
    private void connectFused() {
        fusedClient = LocationServices.getFusedLocationProviderClient(activity);
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATE_INTERVAL_MS)
                .setFastestInterval(UPDATE_INTERVAL_MS / 2);
        // One update is enough here. onLocationFound also disconnects after the first position.
        if (!continuousUpdates) {
            request.setNumUpdates(1);
        }
        fusedCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                if (result != null && result.getLastLocation() != null) {
                    onLocationFound(result.getLastLocation());
                }
            }
        };
        // Updates are delivered on the main thread, the same thread that changes the checker's
        // state.
        fusedClient.requestLocationUpdates(request, fusedCallback, Looper.getMainLooper())
                .addOnFailureListener(e -> {
                    // A failure reported after disconnect(), or after the single position already
                    // came, is ignored.
                    if (connected) {
                        disconnect();
                        reportError();
                    }
                });
    }

    @SuppressWarnings("MissingPermission")
    private void connectLocationManager() {
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        String provider = null;
        if (locationManager != null) {
            // GPS is preferred. The network provider is used only when GPS is off.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER;
            } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;
            }
        }
        if (provider == null) {
            disconnect();
            reportError();
            return;
        }
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                onLocationFound(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // A minimum distance of 0 means updates come by time only.
        locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, 0, locationListener, Looper.getMainLooper());
        // A recent known position answers at once; updates still follow if asked for.
        final Location lastKnown = locationManager.getLastKnownLocation(provider);
        if (lastKnown != null) {
            // Posted rather than called directly, so the callback never runs inside connect().
            // disconnect() removes it if it has not run yet.
            mainHandler.post(() -> onLocationFound(lastKnown));
        }
    }

    private void onLocationFound(Location location) {
        if (!connected || location == null) {
            return;
        }
        currentLocation = location;
        // For a single position, the checker stops before the callback runs.
        boolean stopped = !continuousUpdates;
        if (stopped) {
            disconnect();
        }
        if (callback != null) {
            callback.onLocationChanged(location);
        }
        if (resolveAddress) {
            // Cleared first, so with continuous updates only the first position's address is
            // looked up.
            resolveAddress = false;
            lookUpAddress(location, stopped);
        }
    }

    /**
     * The Geocoder may go over the network, so the lookup runs on its own thread and the answer
     * comes back on the main thread. After a single position the checker is already stopped, but
     * the address still goes out; with continuous updates it goes out only while connected.
     */
    private void lookUpAddress(final Location location, final boolean afterDisconnect) {
        // The application context keeps the thread from holding on to the activity.
        final Context context = activity.getApplicationContext();
        new Thread(() -> {
            Address address = null;
            if (Geocoder.isPresent()) {
                try {
                    // Only the best match is asked for. An IOException (lookup failed) or an
                    // IllegalArgumentException (coordinates out of range) leaves the address null.
                    List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        address = addresses.get(0);
                    }
                } catch (IOException | IllegalArgumentException ignored) {
                }
            }
            final Address found = address;
            // A fresh Handler rather than mainHandler, so disconnect() cannot cancel the address
            // that follows a single position.
            new Handler(Looper.getMainLooper()).post(() -> {
                if ((afterDisconnect || connected) && callback != null) {
                    callback.onAddressReceived(found);
                }
            });
        }, "LocationChecker-geocoder").start();
    }

    private void reportError() {
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onError();
            }
        });
    }

    private boolean hasLocationPermission() {
        // Either fine or coarse permission is enough.
        return PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                || PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Play services answer "missing" (or throw, when the app lacks their manifest entry) on
     * devices and test hosts without them.
     */
    private static boolean isPlayServicesAvailable(Context context) {
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The address lines joined by ", " (or the locality when there are no lines); "" for no
     * address.
     */
    public static String getAddressAsString(Address address) {
        if (address == null) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        // The index is -1 for an address with no lines, so the loop then runs zero times. For
        // example, lines "A" and "B" give "A, B".
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            String line = address.getAddressLine(i);
            if (!TextUtils.isEmpty(line)) {
                parts.add(line);
            }
        }
        if (parts.isEmpty() && !TextUtils.isEmpty(address.getLocality())) {
            parts.add(address.getLocality());
        }
        return TextUtils.join(", ", parts);
    }

    public interface LocationCheckerCallback {
        void onLocationChanged(Location location);

        /**
         * address is null when none was found for the position.
         */
        void onAddressReceived(Address address);

        void onError();
    }
}
