/*
 * Robolectric tests for the content gadgets, each opened from the home screen with
 * AppTestSupport.openGadget against the backend's sample data. Most tests tap a row through tapRow
 * and read the detail screen that replaces the list in the container. The go-to-web tests instead
 * read the intent the gadget activity starts. The POI test also builds the detail and map
 * activities by hand from the recorded intents.
 */
package com.lannoren.appmakerstorenative.content;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.google.gson.JsonObject;
import com.lannoren.appmakerstorenative.AppTestSupport;
import com.lannoren.appmakerstorenative.BackendTestCase;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.gadgets.poi.PoiMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;


import static com.lannoren.appmakerstorenative.AppTestSupport.idle;
import static com.lannoren.appmakerstorenative.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * QR codes, points of interest, employees, goods, links and go-to-web, each opened from MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentGadgetsTest extends BackendTestCase {
    /** Taps the list row at the position and returns the screen then shown in the container. */
    private static View tapRow(FragmentActivity activity, int position) {
        // Waits until the list has more children than position, then clicks that child. Only rows
        // on screen exist as children, so position must be a visible row. After idle, the fragment
        // in the container is taken to be the detail screen.
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() > position);
        list.getChildAt(position).performClick();
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void qrCodeItemShowsItsCode() {
        View content = tapRow((FragmentActivity) AppTestSupport.openGadget(AppTestSupport.launchHome(), "QR codes"), 1);
        assertEquals("Menu", text(content, R.id.tvTitle));
        assertEquals(View.VISIBLE, content.findViewById(R.id.ivPicture).getVisibility());
    }

    @Test
    public void goodsItemShowsNameAndPrice() {
        View content = tapRow((FragmentActivity) AppTestSupport.openGadget(AppTestSupport.launchHome(), "Goods"), 0);
        assertEquals("Coffee beans 1 kg", text(content, R.id.tvTitle));
        // Only the start of the price is checked, so whatever format follows the amount does not
        // affect the test.
        assertTrue(text(content, R.id.tvSubtitle).startsWith("18"));
    }

    @Test
    public void employeeDetailsOpenTheirQrCode() {
        FragmentActivity activity = (FragmentActivity) AppTestSupport.openGadget(AppTestSupport.launchHome(), "Team");
        View content = tapRow(activity, 0);
        assertEquals("Maria Rossi", text(content, R.id.textViewNameEmployeesContent));
        content.findViewById(R.id.buttonQrcodeEmployeesContent).performClick();
        idle();
        // The QR code opens as a fragment tagged qrcode on the activity, and Glide loads its
        // image. The wait ends once a Glide drawable is set.
        ImageView qr = activity.getSupportFragmentManager().findFragmentByTag("qrcode").getView().findViewById(R.id.imageViewEmployeesQrcode);
        waitFor(() -> qr.getDrawable() instanceof GlideDrawable);
    }

    @Test
    public void linkOpensItsPageWithAGoButton() {
        View content = tapRow((FragmentActivity) AppTestSupport.openGadget(AppTestSupport.launchHome(), "Links"), 0);
        // The detail's WebView must have loaded the server's base URL plus the item's path.
        assertEquals(server.baseUrl() + "/web/coffee-guide.html", shadowOf((android.webkit.WebView) content.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, content.findViewById(R.id.btnGo).getVisibility());
    }

    @Test
    public void singleGoToWebItemOpensItsLinkDirectly() {
        FragmentActivity activity = (FragmentActivity) AppTestSupport.openGadget(AppTestSupport.launchHome(), "Website");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.baseUrl() + "/web/index.html", browser.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void goToWebOpensAMailLink() {
        // The first item of the server's gadget with id 14 gets a mailto url. The finally block
        // restores the old url because the JSON object is the server's live data.
        JsonObject item = server.findGadget(14).getAsJsonArray("items").get(0).getAsJsonObject();
        String url = item.get("url").getAsString();
        item.addProperty("url", "mailto:shop@example.com");
        try {
            FragmentActivity activity = (FragmentActivity) AppTestSupport.openGadget(AppTestSupport.launchHome(), "Website");
            assertEquals("mailto:shop@example.com", shadowOf(activity).getNextStartedActivity().getDataString());
        } finally {
            item.addProperty("url", url);
        }
    }

    @Test
    public void poiDetailsCallAndShareAndTheMapListsThePoints() {
        FragmentActivity list = (FragmentActivity) AppTestSupport.openGadget(AppTestSupport.launchHome(), "Locations");
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        waitFor(() -> rows.getChildCount() == 2);
        rows.getChildAt(0).performClick();
        Intent detailsIntent = shadowOf(list).getNextStartedActivity();
        FragmentActivity details = (FragmentActivity) Robolectric.buildActivity(
                com.lannoren.appmakerstorenative.GadgetActivityNoActionBar.class, detailsIntent).setup().get();
        idle();
        details.findViewById(R.id.call).performClick();
        assertEquals("tel:+44 20 7946 0004", shadowOf(details).getNextStartedActivity().getDataString());
        // The menu item goes straight to the fragment's onOptionsItemSelected as a RoboMenuItem,
        // without inflating any menu.
        details.getSupportFragmentManager().findFragmentById(R.id.container).onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_share));
        Intent share = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("City shop https://www.google.com/maps/search/51.5079,-0.0877", share.getStringExtra(Intent.EXTRA_TEXT));

        list.getSupportFragmentManager().findFragmentById(R.id.container).onOptionsItemSelected(new RoboMenuItem(R.id.open_on_map));
        Intent mapIntent = shadowOf(list).getNextStartedActivity();
        FragmentActivity map = (FragmentActivity) Robolectric.buildActivity(
                com.lannoren.appmakerstorenative.GadgetActivity.class, mapIntent).setup().get();
        assertTrue(map.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PoiMapFragment);
        // Here the tap starts a geo intent. The view returned from the container is only checked
        // for being non-null.
        View riverside = tapRow(map, 1);
        assertTrue(shadowOf(map).getNextStartedActivity().getDataString().startsWith("geo:51.5055,-0.0754"));
        assertTrue(riverside != null);
    }
}
