package com.lannoren.appmakerstorenative;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.lannoren.appmakerstorenative.fragments.GadgetListFragment;
import com.lannoren.appmakerstorenative.fragments.SubscriptionFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Drives the app as a user would under Robolectric, which stands in for the device: the backend
 * replacement, the start behind the subscription gate, the services Android would run, and
 * opening a gadget from the home screen.
 */
public final class AppTestSupport {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private AppTestSupport() {
    }

    /** Starts a backend replacement and points the app's settings at it (before the application is created). */
    public static BackendServer startBackend() {
        BackendServer server = BackendServer.start(0);
        System.setProperty(AMSApplication.API_URL, server.baseUrl());
        System.setProperty(AMSApplication.SECURE_API_URL, server.baseUrl());
        System.setProperty("ams.youtube_api_url", server.baseUrl() + "/");
        System.setProperty("ams.flickr_api_url", server.baseUrl());
        System.setProperty("ams.flickr_photo_url", server.baseUrl() + "/staticflickr");
        System.setProperty("ams.facebook_graph_url", server.baseUrl() + "/graph");
        return server;
    }

    /** Binds the stand-in for Google Play's billing service where Play's would be on a device. */
    private static void bindBilling() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), new InAppBillingService());
    }

    /** Launches MainActivity as a user without a subscription: billing answers unpaid and the gate shows its dialog. */
    public static MainActivity launchGate() {
        bindBilling();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The gate's dialog appears only once billing has answered, which happens on a worker
        // thread.
        waitFor(() -> findDialog(R.string.subscription_message) != null);
        return main;
    }

    /** Launches MainActivity behind the subscription gate; the test itself then answers as Play would after a purchase. */
    public static MainActivity launch() {
        MainActivity main = launchGate();
        // The fragment is cast to the billing handler below, so this fails if SubscriptionFragment
        // stops implementing BillingProcessor.IBillingHandler.
        Fragment billing = main.getSupportFragmentManager().findFragmentByTag(SubscriptionFragment.TAG);
        String id = main.getString(R.string.subscription_id);
        // productId has to equal subscription_id and packageName the app's own, so the purchase
        // matches the subscription the gate asks for.
        String json = "{\"orderId\":\"GPA.1\",\"packageName\":\"" + main.getPackageName() + "\",\"productId\":\"" + id
                + "\",\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"t\",\"autoRenewing\":true}";
        ((BillingProcessor.IBillingHandler) billing).onProductPurchased(id, new TransactionDetails(new PurchaseInfo(json, "")));
        idle();
        return main;
    }

    /** Launches, waits for the home screen and runs the content update it asks for. */
    public static MainActivity launchHome() {
        MainActivity main = loadHome(launch());
        // The policy dialog may or may not be shown; its positive button is tapped only when it
        // is.
        AlertDialog policy = findDialog(R.string.by_using_app_you_agree_policy);
        if (policy != null) {
            policy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        idle();
        return main;
    }

    /** Waits for the home screen and runs the content update it asks for. */
    public static MainActivity loadHome(MainActivity main) {
        // Services started while the home screen loads are run only after GadgetListFragment is in
        // the container.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof GadgetListFragment);
        runStartedServices();
        return main;
    }

    /** Signs in by email from the home screen's profile menu and waits for the sign-in screen to close. */
    public static void signIn(MainActivity main, String email, String password) {
        shadowOf(main).clickMenuItem(R.id.menu_item_profile);
        Activity login = startActivity(nextStarted(main));
        waitFor(() -> login.findViewById(R.id.buttonLogin) != null);
        submitSignIn(login, email, password);
        waitFor(login::isFinishing);
    }

    /** Fills the sign-in form on this screen, by email, and taps its button. */
    public static void submitSignIn(Activity screen, String email, String password) {
        // The form can open in phone mode, shown by tvPhoneCode. btnLoginType switches it to email
        // before the fields are filled.
        if (screen.findViewById(R.id.tvPhoneCode).getVisibility() == View.VISIBLE) {
            screen.findViewById(R.id.btnLoginType).performClick();
        }
        ((EditText) screen.findViewById(R.id.editTextLogin)).setText(email);
        ((EditText) screen.findViewById(R.id.editTextPassword)).setText(password);
        screen.findViewById(R.id.buttonLogin).performClick();
    }

    /** Robolectric records started services without running them; this runs them as Android would. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        Intent intent;
        // The queue is read again on every pass, so services started by a service that just ran
        // are run as well.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // An intent with no component names a service in another app, and nothing here could
            // run it.
            if (intent.getComponent() == null) {
                // Another app's service (e.g. Google Play's); it is not on this device.
                continue;
            }
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(type)) {
                    // IntentService work runs synchronously on the test thread through
                    // handleIntent. Other services get onStartCommand with flags 0 and startId 1.
                    Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent();
                } else {
                    Robolectric.buildService(type, intent).create().startCommand(0, 1);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Idling after each service lets the main-thread work it posted run before the next
            // service starts.
            idle();
        }
    }

    /** Taps the home screen's row of the gadget with this title and returns the screen it opens. */
    public static Activity openGadget(MainActivity main, String title) {
        RecyclerView list = main.findViewById(R.id.rvGadgets);
        View row = null;
        // Scrolls one position at a time so rows below the first screen get bound. It stops at the
        // first row that shows the title, with one idle per position tried.
        for (int position = 0; row == null && position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            idle();
            row = findRow(list, title);
        }
        assertTrue("no row " + title, row != null);
        row.performClick();
        idle();
        Intent next = nextStarted(main);
        assertTrue("tapping " + title + " opened nothing", next != null);
        return startActivity(next);
    }

    /** The next started activity's intent, past the home screen's location permission request, which may come at any time. */
    public static Intent nextStarted(Activity activity) {
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()));
        return next;
    }

    /** Builds and shows the activity an intent names, as Android would when it is started. */
    @SuppressWarnings("unchecked")
    public static Activity startActivity(Intent intent) {
        try {
            // The intent has to name its component; an implicit intent cannot be built here.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static View findRow(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (hasText(child, title)) {
                return child;
            }
        }
        return null;
    }

    public static boolean hasText(View view, String text) {
        // A visible TextView matches only on its whole text. An invisible TextView never matches,
        // but children of hidden containers are still searched.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            return text.contentEquals(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static AlertDialog findDialog(int message) {
        // "message" is a string resource id, compared in full against each dialog's message text.
        String text = RuntimeEnvironment.getApplication().getString(message);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only AlertDialogs that are still showing and have a message view are considered.
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                TextView view = dialog.findViewById(android.R.id.message);
                if (view != null && text.contentEquals(view.getText())) {
                    return (AlertDialog) dialog;
                }
            }
        }
        return null;
    }

    public static void idle() {
        // Advances the main looper's clock by 20 ms and runs every task that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Network calls run on worker threads: idles the main thread until the condition holds (at most ~10 s). */
    public static void waitFor(BooleanSupplier condition) {
        // At most 400 rounds of 20 ms looper time plus a real 25 ms sleep, about 10 s of wall
        // time. The sleep gives worker threads time to finish.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs work posted by the final check. If the condition is still false after
        // 400 rounds, the assertion fails.
        idle();
        assertTrue("condition not met", condition.getAsBoolean());
    }
}
