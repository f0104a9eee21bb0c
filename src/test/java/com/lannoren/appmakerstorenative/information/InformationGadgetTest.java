package com.lannoren.appmakerstorenative.information;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem;
import com.lannoren.appmakerstorenative.gadgets.information.RouteActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lannoren.appmakerstorenative.AppTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InformationGadgetTest {
    private static BackendServer server;

    @BeforeClass
    public static void start() {
        server = startBackend();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void searchesArticles() {
        FragmentActivity guide = openGuide();
        waitForText(guide, "Getting here");
        tap(guide, "Search");
        SearchView search = findSearch(guide.getWindow().getDecorView());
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

    private static FragmentActivity openGuide() {
        return (FragmentActivity) openGadget(launchHome(), "Guide");
    }

    private static FragmentActivity startNext(Activity from) {
        return (FragmentActivity) startActivity(shadowOf(from).getNextStartedActivity());
    }

    private static void tap(Activity activity, String text) {
        waitForText(activity, text);
        View v = find(activity.getWindow().getDecorView(), text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    private static void waitForText(Activity activity, String text) {
        waitFor(() -> hasText(activity.getWindow().getDecorView(), text));
    }

    private static SearchView findSearch(View v) {
        if (v instanceof SearchView) return (SearchView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            SearchView f = findSearch(((ViewGroup) v).getChildAt(i));
            if (f != null) return f;
        }
        return null;
    }

    private static View find(View v, String text) {
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }
}
