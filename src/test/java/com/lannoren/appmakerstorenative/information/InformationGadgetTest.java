/*
 * Robolectric tests that open the "Guide" information gadget from the home screen and drive
 * browsing, paging, search, tag filtering, the map route, ratings, contact links and editing by a
 * team member. Every test goes through the local tap and find helpers. find scrolls each
 * RecyclerView position by position so rows off screen are reached. tap clicks ListView rows
 * through the list's own item click, and other views through the nearest clickable ancestor. Tests
 * that change the server's gadget JSON restore it in a finally block.
 */
package com.lannoren.appmakerstorenative.information;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannoren.appmakerstorenative.BackendTestCase;
import com.lannoren.appmakerstorenative.MainActivity;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import backend.AccountState;
import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lannoren.appmakerstorenative.AppTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InformationGadgetTest extends BackendTestCase {
    @Test
    public void browsesCategoriesAndArticles() {
        FragmentActivity guide = openGuide();
        tap(guide, "Getting here");
        waitForText(guide, "Parking");
        tap(guide, "Public transport");
        waitForText(guide, "Monument Station, London");
    }

    @Test
    public void pagesOnAfterComingBackToAPagedList() {
        // Gadget 1's JSON on the server is changed in place; the saved copy of its items is put
        // back afterwards.
        JsonObject gadget = server.findGadget(1);
        JsonArray items = gadget.getAsJsonArray("items");
        JsonArray sample = items.deepCopy();
        gadget.getAsJsonObject("settings").addProperty("is_pagination", true);
        // Adds items 3 to 45 in category 101 with ids 1003 to 1045, so the list needs more than
        // one page; after coming back from an article, the last item "Spot 45" must still load.
        for (int i = 3; i <= 45; i++) {
            items.add(JsonParser.parseString("{\"id\":" + (1000 + i) + ",\"type\":\"item\",\"category_id\":101,"
                    + "\"position\":" + i + ",\"title\":\"Spot " + i + "\",\"ratings\":[]}"));
        }
        try {
            FragmentActivity guide = openGuide();
            tap(guide, "Getting here");
            tap(guide, "Parking");
            guide.onBackPressed();
            waitForText(guide, "Spot 45");
        } finally {
            // The saved copy replaces the grown array, and pagination is switched off again.
            gadget.add("items", sample);
            gadget.getAsJsonObject("settings").addProperty("is_pagination", false);
        }
    }

    @Test
    public void searchesArticles() {
        FragmentActivity guide = openGuide();
        waitForText(guide, "Getting here");
        tap(guide, "Search");
        SearchView search = findSearch(guide.getWindow().getDecorView());
        // The query is set without submitting; tapping "Show more" brings up the matching
        // articles.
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
        // The check box sits in the same row as the "shop" label, so it is found through the
        // label's parent.
        View row = find(dialog, "shop");
        ((View) row.getParent()).findViewById(R.id.check_box).performClick();
        dialog.findViewById(R.id.btnShow).performClick();
        // The category "Getting here" leaving the list shows the filter is applied; the tagged
        // article then shows.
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
        tap(map, "Public transport");
        waitFor(() -> map.findViewById(R.id.btnRoute) != null);
        map.findViewById(R.id.btnRoute).performClick();
        // The route request is a geo URI that uses the article's coordinates both as position and
        // as query.
        assertEquals("geo:51.5108,-0.0863?q=51.5108,-0.0863", shadowOf(map).getNextStartedActivity().getDataString());
    }

    @Test
    public void teamMemberAddsAndEditsAnArticleWithAPicture() throws Exception {
        // The account is created through the signup endpoint, then marked as a team member in the
        // backend state, before signing in.
        call("POST", "/end_users/signup.json", null, "{\"end_user\":{\"email\":\"tea@example.com\",\"password\":\"secret1\","
                + "\"first_name\":\"Tea\",\"last_name\":\"Mo\",\"privacy_policy_accepted\":true}}");
        AccountState.setTeamMember(server, "tea@example.com", true);
        MainActivity main = launchHome();
        signIn(main, "tea@example.com", "secret1");

        FragmentActivity guide = (FragmentActivity) openGadget(main, "Guide");
        tap(guide, "Getting here");
        waitForText(guide, "Parking");
        assertTrue(shadowOf(guide).getOptionsMenu().findItem(R.id.menu_item_add_article).isVisible());
        shadowOf(guide).clickMenuItem(R.id.menu_item_add_article);
        idle();
        ((EditText) guide.findViewById(R.id.etTitle)).setText("Bike racks");
        guide.findViewById(R.id.ivPicture).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent gallery = shadowOf(guide).getNextStartedActivity();
        File picture = File.createTempFile("bikes", ".png");
        try (InputStream in = new URL(server.baseUrl() + "/img/bikes.png").openStream()) {
            Files.write(picture.toPath(), in.readAllBytes());
        }
        shadowOf(guide).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        shadowOf(guide).clickMenuItem(R.id.menu_item_save);
        // The title field disappears once the editor has saved and closed.
        waitFor(() -> guide.findViewById(R.id.etTitle) == null);
        tap(guide, "Search");
        findSearch(guide.getWindow().getDecorView()).setQuery("Bike", false);
        // The search for "Bike" has applied once "Parking" is no longer shown.
        waitFor(() -> find(guide.getWindow().getDecorView(), "Parking") == null);

        tap(guide, "Bike racks");
        guide.findViewById(R.id.ivPicture).performClick();
        // After upload the article's picture is served from an /img/info- path on the server.
        assertTrue(openedPicture(guide).contains("/img/info-"));
        shadowOf(guide).clickMenuItem(R.id.menu_item_edit_article);
        idle();
        ((EditText) guide.findViewById(R.id.etTitle)).setText("Bike parking");
        shadowOf(guide).clickMenuItem(R.id.menu_item_save);
        waitFor(() -> guide.findViewById(R.id.etTitle) == null);
        guide.onBackPressed();
        waitForText(guide, "Bike parking");
    }

    @Test
    public void showsRatingsAndRatesAnArticle() {
        FragmentActivity guide = openGuide();
        tap(guide, "Opening hours");
        // " (1)" is the article's rating count; tapping it opens the ratings.
        tap(guide, " (1)");
        waitForText(guide, "Clear and useful");
        tap(guide, guide.getString(R.string.rate_it));
        ((EditText) guide.findViewById(R.id.etComment)).setText("Handy");
        guide.findViewById(R.id.btnSend).performClick();
        // Sending without a name is refused with a toast, and nothing is stored.
        waitFor(() -> "Name can't be blank".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) guide.findViewById(R.id.etName)).setText("Ben");
        guide.findViewById(R.id.btnSend).performClick();
        // Once a name is given, the stored ratings of item 102 grow from one to two.
        waitFor(() -> Realm.getDefaultInstance().where(RealmInformationItem.class).equalTo("id", 102L)
                .findFirst().getRatings().size() == 2);
        waitForText(guide, "Clear and useful");
    }

    @Test
    public void usesAnArticlesContactsAndPicture() {
        FragmentActivity guide = openGuide();
        tap(guide, "Opening hours");
        tap(guide, "+44 20 7946 0001");
        // The phone row opens a tel URI with the spaces removed.
        assertEquals("tel:+442079460001", shadowOf(guide).getNextStartedActivity().getDataString());
        tap(guide, "hello@example.com");
        assertEquals("mailto:hello@example.com", shadowOf(guide).getNextStartedActivity().getDataString());
        tap(guide, "example.com/hours");
        // A bare web address is opened with an http scheme added.
        assertEquals("http://example.com/hours", shadowOf(guide).getNextStartedActivity().getDataString());
        guide.findViewById(R.id.ivPicture).performClick();
        assertEquals(server.baseUrl() + "/img/hours.png", openedPicture(guide));
    }

    private static FragmentActivity openGuide() {
        return (FragmentActivity) openGadget(launchHome(), "Guide");
    }

    private static FragmentActivity startNext(Activity from) {
        return (FragmentActivity) startActivity(shadowOf(from).getNextStartedActivity());
    }

    /** The picture the zoom viewer was started with. */
    private static String openedPicture(Activity from) {
        // Reads the image URL from the fragment_bundle of the next started activity.
        return shadowOf(from).getNextStartedActivity().getBundleExtra("fragment_bundle").getString("arg_image_url");
    }

    /** Taps the text's row or button (scrolled into view); a list row is tapped through its list. */
    private static void tap(Activity activity, String text) {
        waitForText(activity, text);
        View v = find(activity.getWindow().getDecorView(), text);
        // Climbing stops at a ListView child, since a list row reacts to the list's item click
        // rather than its own click.
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof ListView)) {
            v = (View) v.getParent();
        }
        if (v.getParent() instanceof ListView) {
            ListView list = (ListView) v.getParent();
            // The row's position comes from the list; the id passed is 0.
            list.performItemClick(v, list.getPositionForView(v), 0);
        } else {
            v.performClick();
        }
        idle();
    }

    private static void waitForText(Activity activity, String text) {
        waitFor(() -> find(activity.getWindow().getDecorView(), text) != null);
    }

    private static SearchView findSearch(View v) {
        // Returns the first SearchView in depth-first order, or null if there is none.
        if (v instanceof SearchView) return (SearchView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            SearchView f = findSearch(((ViewGroup) v).getChildAt(i));
            if (f != null) return f;
        }
        return null;
    }

    /** The shown view with this text; lists are scrolled through, as a user would, to bring it into view. */
    private static View find(View v, String text) {
        // A hidden view and its whole subtree are skipped.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        View f = null;
        if (v instanceof ViewGroup) for (int i = 0; f == null && i < ((ViewGroup) v).getChildCount(); i++) {
            f = find(((ViewGroup) v).getChildAt(i), text);
        }
        // If the children found nothing, each adapter position is scrolled to and idled so its row
        // is bound, then searched. The list stays scrolled where the text was found, and each
        // position costs one idle.
        if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null) {
            RecyclerView list = (RecyclerView) v;
            for (int p = 0; f == null && p < list.getAdapter().getItemCount(); p++) {
                list.scrollToPosition(p);
                idle();
                for (int i = 0; f == null && i < list.getChildCount(); i++) f = find(list.getChildAt(i), text);
            }
        }
        return f;
    }
}
