/*
 * Robolectric tests of stamp cards and of the geofences set up for stamp and POI gadgets, all
 * opened from the home screen. Card tests send codes through the stamp dialog with sendCode and
 * watch the progress bar, which counts collected stamps. The geofence test grants location
 * permission by hand and reads the ids held by the retained geofence fragments. It then runs the
 * stamp geo service with a faked last location and checks the notification and the card's
 * progress.
 */
package com.lannoren.appmakerstorenative.content;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.lannoren.appmakerstorenative.AppTestSupport;
import com.lannoren.appmakerstorenative.BackendTestCase;
import com.lannoren.appmakerstorenative.MainActivity;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.gadgets.GeofencesRetainFragment;
import com.lannoren.appmakerstorenative.gadgets.stamp.StampGeoService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import static com.lannoren.appmakerstorenative.AppTestSupport.idle;
import static com.lannoren.appmakerstorenative.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Stamp cards ("Loyalty card": Coffee card, 3 stamps, code 1234) and the stamp and POI geofences,
 * from MainActivity. Each test's device has its own id, so its own card on the shared server.
 */
@RunWith(RobolectricTestRunner.class)
public class StampGadgetTest extends BackendTestCase {
    /**
     * Opens the gadget and waits until the title view shows the card's title, which means the card
     * data has arrived.
     */
    private static FragmentActivity openCard(String gadget, String title) {
        FragmentActivity card = (FragmentActivity) AppTestSupport.openGadget(AppTestSupport.launchHome(), gadget);
        waitFor(() -> title.contentEquals(((TextView) card.findViewById(R.id.tvTitle)).getText()));
        return card;
    }

    /**
     * In these tests the bar's value equals the stamps collected: 0 on a new card, plus one per
     * accepted code.
     */
    private static int progress(FragmentActivity card) {
        return ((NumberProgressBar) card.findViewById(R.id.progressBar)).getProgress();
    }

    @Test
    public void showsMyEmptyCard() {
        FragmentActivity card = openCard("Loyalty card", "Coffee card");
        // A new card shows one slot per required stamp, none filled. The clear button stays hidden
        // until the card is full.
        assertEquals(3, ((RecyclerView) card.findViewById(R.id.rvStamps)).getAdapter().getItemCount());
        assertEquals(0, progress(card));
        assertEquals(View.VISIBLE, card.findViewById(R.id.button).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.btnClearStamps).getVisibility());
        assertFalse(card.isFinishing());
    }

    @Test
    public void wrongCodeShowsTheServersErrorAndTheRightOneAddsAStamp() {
        FragmentActivity card = openCard("Loyalty card", "Coffee card");
        DialogFragment dialog = sendCode(card, R.id.button, "9999");
        waitFor(() -> ShadowToast.showedToast("Wrong code"));
        assertTrue(dialog.isAdded());
        dialog.dismiss();
        sendCode(card, R.id.button, "1234");
        waitFor(() -> progress(card) == 1 && ShadowToast.showedToast("Added stamp"));
    }

    @Test
    public void aFullCardIsRedeemedAndTheHistoryKeepsItsStamps() {
        FragmentActivity card = openCard("Loyalty card", "Coffee card");
        // collected is an effectively final copy of i for the lambda. Each stamp is awaited before
        // the next code is sent.
        for (int i = 1; i <= 3; i++) {
            int collected = i;
            sendCode(card, R.id.button, "1234");
            waitFor(() -> progress(card) == collected);
        }
        // On a full card the add button hides. Clearing uses the same code through btnClearStamps
        // and brings progress back to zero.
        assertEquals(View.GONE, card.findViewById(R.id.button).getVisibility());
        sendCode(card, R.id.btnClearStamps, "1234");
        waitFor(() -> progress(card) == 0 && ShadowToast.showedToast("Stamps cleared"));

        shadowOf(card).clickMenuItem(R.id.stamp_history);
        idle();
        // After redeeming, the history holds three entries and the first is marked Redeemed, so
        // the cleared stamps stay in the history.
        RecyclerView list = card.findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() == 3);
        assertTrue(AppTestSupport.hasText(list.getChildAt(0), "Redeemed"));
    }

    @Test
    public void geofencesAreSetUpOnPermissionAndAGeoStampIsCollectedWhereTheDeviceIs() {
        MainActivity main = AppTestSupport.launchHome();
        FragmentActivity bakery = (FragmentActivity) AppTestSupport.openGadget(main, "Bakery card");
        waitFor(() -> "Bakery card".contentEquals(((TextView) bakery.findViewById(R.id.tvTitle)).getText()));
        assertEquals(View.GONE, bakery.findViewById(R.id.button).getVisibility());
        TextView notInRadius = bakery.findViewById(R.id.tvNotInRadius);
        assertTrue(notInRadius.isShown() && notInRadius.getText().toString().startsWith("You are not near"));

        waitFor(() -> shadowOf(main).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(main.getApplication()).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        // Ids are compared in list order: the POI ids, then for the stamp gadget a stamp: id with
        // and without a :0 suffix.
        assertEquals(Arrays.asList("1101", "1102"), geofenceIds(main, "PoiGeofencesFragment"));
        assertEquals(Arrays.asList("stamp:802", "stamp:802:0"), geofenceIds(main, "StampGeofencesFragment"));

        // Play services are not here: the device's own last position (by the Riverside kiosk) is used.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5056);
        here.setLongitude(-0.0755);
        // The shadow LocationManager returns this position as the last GPS fix.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // start only queues the service with the platform, and runStartedServices then runs it.
        // The notification with id 802 must say a stamp was added, and the open bakery card must
        // then show one stamp.
        StampGeoService.Companion.start(main);
        AppTestSupport.runStartedServices();
        Notification added = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(802);
        assertEquals("Added stamp", added.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        waitFor(() -> progress(bakery) == 1);
    }

    /**
     * Collects the request ids of the geofences held by the retained fragment with this tag, in
     * list order. The tag must match a fragment present in the activity.
     */
    private static List<String> geofenceIds(FragmentActivity activity, String tag) {
        List<String> ids = new ArrayList<>();
        ((GeofencesRetainFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getGeofences()
                .forEach(geofence -> ids.add(geofence.getRequestId()));
        return ids;
    }

    /** Taps the add or clear button and sends the code from the dialog it opens. */
    private static DialogFragment sendCode(FragmentActivity card, int button, String code) {
        // Waits for any earlier stamp dialog to go, so the lookup by tag below finds the new
        // dialog rather than one still closing.
        waitFor(() -> card.getSupportFragmentManager().findFragmentByTag("stamp") == null);
        card.findViewById(button).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) card.getSupportFragmentManager().findFragmentByTag("stamp");
        ((EditText) dialog.getView().findViewById(R.id.etCode)).setText(code);
        dialog.getView().findViewById(R.id.btnSend).performClick();
        // Returns right after the send tap; callers wait for the toast or the progress themselves.
        return dialog;
    }
}
