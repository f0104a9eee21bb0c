package com.lannoren.appmakerstorenative.information;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.AMSApplication;
import com.lannoren.appmakerstorenative.GadgetTransactionImpl;
import com.lannoren.appmakerstorenative.MainActivity;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.gadgets.information.RouteActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import backend.BackendServer;
import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InformationGadgetTest {
    private static BackendServer server;

    @BeforeClass
    public static void start() {
        server = BackendServer.start(0);
        System.setProperty(AMSApplication.API_URL, server.baseUrl());
        System.setProperty(AMSApplication.SECURE_API_URL, server.baseUrl());
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void browsesCategoriesAndArticles() {
        FragmentActivity guide = openGuide();
        waitForText(guide, "Opening hours");
        tap(guide, "Getting here");
        waitForText(guide, "Parking");
        waitForText(guide, "Public transport");
    }

    @Test
    public void searchesArticles() {
        FragmentActivity guide = openGuide();
        waitForText(guide, "Getting here");
        SearchView search = (SearchView) findType(guide, SearchView.class);
        search.setQuery("Park", false);
        tap(guide, "Show more");
        waitForText(guide, "Parking");
        assertNull(find(guide.getWindow().getDecorView(), "Public transport"));
    }

    @Test
    public void filtersByTag() {
        FragmentActivity guide = openGuide();
        waitForText(guide, "Getting here");
        shadowOf(guide).clickMenuItem(R.id.filter);
        idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View row = find(dialog, "shop");
        ((View) row.getParent()).findViewById(R.id.check_box).performClick();
        dialog.findViewById(R.id.btnShow).performClick();
        waitFor(() -> find(guide.getWindow().getDecorView(), "Getting here") == null);
        waitForText(guide, "Opening hours");
    }

    @Test
    public void showsCategoryOnMapAndAsksForRoute() {
        FragmentActivity guide = openGuide();
        tap(guide, "Getting here");
        waitForText(guide, "Parking");
        shadowOf(guide).clickMenuItem(R.id.route);
        FragmentActivity map = startNext(guide);
        assertEquals(RouteActivity.class, map.getClass());
        tap(map, "Parking");
        map.findViewById(R.id.btnRoute).performClick();
        assertEquals("geo:51.5082,-0.0871?q=51.5082,-0.0871", shadowOf(map).getNextStartedActivity().getDataString());
    }

    @Test
    public void showsRatingsAndRatesAnArticle() {
        FragmentActivity guide = openGuide();
        tap(guide, "Opening hours");
        tap(guide, " (1)");
        waitForText(guide, "Clear and useful");
        tap(guide, guide.getString(R.string.rate_it));
        ((EditText) guide.findViewById(R.id.etComment)).setText("Handy");
        guide.findViewById(R.id.btnSend).performClick();
        waitFor(() -> "Name can't be blank".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) guide.findViewById(R.id.etName)).setText("Ben");
        guide.findViewById(R.id.btnSend).performClick();
        waitFor(() -> Realm.getDefaultInstance().where(RealmInformationItem.class).equalTo("id", 102L)
                .findFirst().getRatings().size() == 2);
        waitForText(guide, "Clear and useful");
    }

    @Test
    public void opensContactsAndPicture() {
        FragmentActivity guide = openGuide();
        tap(guide, "Opening hours");
        tap(guide, "hello@example.com");
        assertEquals("mailto:hello@example.com", shadowOf(guide).getNextStartedActivity().getDataString());
        guide.findViewById(R.id.ivPicture).performClick();
        Intent zoom = shadowOf(guide).getNextStartedActivity();
        assertTrue(zoom.toUri(0).contains("/img/hours.png"));
    }

    private static FragmentActivity openGuide() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> Realm.getDefaultInstance().where(RealmGadget.class).equalTo("id", 1L).count() > 0);
        new GadgetTransactionImpl(main).onNewGadgetSelected("information", 1);
        return startNext(main);
    }

    private static FragmentActivity startNext(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> host = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(host, next).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void tap(Activity activity, String text) {
        waitForText(activity, text);
        View v = find(activity.getWindow().getDecorView(), text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    private static void waitForText(Activity activity, String text) {
        try { waitFor(() -> find(activity.getWindow().getDecorView(), text) != null); }
        catch (AssertionError e) { dump(activity.getWindow().getDecorView(), ""); System.out.println("TOAST " + ShadowToast.getTextOfLatestToast()); throw e; }
    }

    static void dump(View v, String indent) {
        System.out.println(indent + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "") + (v instanceof android.support.v7.widget.RecyclerView ? " items=" + ((android.support.v7.widget.RecyclerView) v).getAdapter() + " " + v.getWidth() + "x" + v.getHeight() : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + " ");
    }

    private static View find(View v, String text) {
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    private static View findType(Activity activity, Class<?> type) {
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    }

    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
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
