package com.lannoren.appmakerstorenative.stamp;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.lannoren.appmakerstorenative.AMSApplication;
import com.lannoren.appmakerstorenative.GadgetTransactionImpl;
import com.lannoren.appmakerstorenative.MainActivity;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import backend.BackendServer;
import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The loyalty card (gadget 8, card "Coffee card": 3 stamps, code 1234), from MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class StampGadgetTest {
    private static BackendServer server;
    private FragmentActivity card;

    /** One server for the class; each test's device has its own session id, so its own card. */
    @BeforeClass
    public static void startServer() {
        server = BackendServer.start(0);
        System.setProperty(AMSApplication.API_URL, server.baseUrl());
        System.setProperty(AMSApplication.SECURE_API_URL, server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void openCard() {
        card = openGadget("stamp", 8);
        waitFor(() -> "Coffee card".contentEquals(((TextView) card.findViewById(R.id.tvTitle)).getText()));
    }

    /** Opens a gadget the way a tap on it in the home screen does, once the content has loaded. */
    public static FragmentActivity openGadget(String key, long id) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> Realm.getDefaultInstance().where(RealmGadget.class).equalTo("id", id).count() > 0);
        new GadgetTransactionImpl(main).onNewGadgetSelected(key, id);
        Intent next = shadowOf(main).getNextStartedActivity();
        try {
            Class<? extends Activity> host = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return (FragmentActivity) Robolectric.buildActivity(host, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void showsTheEmptyCard() {
        assertEquals(3, ((RecyclerView) card.findViewById(R.id.rvStamps)).getAdapter().getItemCount());
        assertEquals(0, ((NumberProgressBar) card.findViewById(R.id.progressBar)).getProgress());
        assertEquals(View.VISIBLE, card.findViewById(R.id.button).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.btnClearStamps).getVisibility());
    }

    @Test
    public void wrongCodeShowsTheServersErrorAndTheRightOneAddsAStamp() {
        DialogFragment dialog = sendCode(R.id.button, "9999");
        waitFor(() -> ShadowToast.showedToast("Wrong code"));
        assertTrue(dialog.isAdded());
        sendCode(R.id.button, "1234");
        waitFor(() -> ((NumberProgressBar) card.findViewById(R.id.progressBar)).getProgress() == 1);
        assertTrue(ShadowToast.showedToast("Added stamp"));
    }

    @Test
    public void aFullCardIsClearedAndTheHistoryKeepsItsStamps() {
        for (int i = 1; i <= 3; i++) {
            int collected = i;
            sendCode(R.id.button, "1234");
            waitFor(() -> ((NumberProgressBar) card.findViewById(R.id.progressBar)).getProgress() == collected);
        }
        assertEquals(View.VISIBLE, card.findViewById(R.id.btnClearStamps).getVisibility());
        sendCode(R.id.btnClearStamps, "1234");
        waitFor(() -> ((NumberProgressBar) card.findViewById(R.id.progressBar)).getProgress() == 0);
        assertTrue(ShadowToast.showedToast("Stamps cleared"));

        MenuItem history = new RoboMenuItem(R.id.stamp_history);
        card.getSupportFragmentManager().findFragmentById(R.id.container).onOptionsItemSelected(history);
        idle();
        RecyclerView list = card.findViewById(R.id.recyclerView);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Redeemed", ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
    }

    private DialogFragment sendCode(int button, String code) {
        card.findViewById(button).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) card.getSupportFragmentManager().findFragmentByTag("stamp");
        View view = dialog.getView();
        ((EditText) view.findViewById(R.id.etCode)).setText(code);
        view.findViewById(R.id.btnSend).performClick();
        return dialog;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
        assertTrue("condition not met", condition.getAsBoolean());
    }
}
