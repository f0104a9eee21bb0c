/*
 * Drives the media gadgets end to end, starting from the home screen and working against the test
 * backend. Each test opens a gadget by its title through open, then polls the decor view with
 * waitFor until backend content appears. It taps rows through tapRow, which finds them with the
 * depth-first search in findRow, and checks either the intents the gadget starts or the URLs its
 * WebView loads. The gallery test also grants storage permission and registers an output stream,
 * so that saving an image and sharing it can be checked.
 */
package com.lannoren.appmakerstorenative.media;

import static com.lannoren.appmakerstorenative.AppTestSupport.hasText;
import static com.lannoren.appmakerstorenative.AppTestSupport.idle;
import static com.lannoren.appmakerstorenative.AppTestSupport.nextStarted;
import static com.lannoren.appmakerstorenative.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.AppTestSupport;
import com.lannoren.appmakerstorenative.BackendTestCase;
import com.lannoren.appmakerstorenative.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;


@RunWith(RobolectricTestRunner.class)
public class MediaGadgetsTest extends BackendTestCase {
    @Test
    public void youTubeShowsVideoAndChannelTabsWithTheVideos() throws InterruptedException {
        FragmentActivity gadget = open("Videos");
        View screen = gadget.getWindow().getDecorView();
        waitFor(() -> hasText(screen, "How we roast"));
        assertTrue(hasText(screen, "Pouring latte art"));
        ((RecyclerView) screen.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        // The first video row, tapped just above, starts a view intent with that video's watch
        // URL.
        assertEquals("https://www.youtube.com/watch?v=sampleRoast", nextStarted(gadget).getDataString());

        // The second tab shows the channel's videos in a paged grid.
        TabLayout tabs = screen.findViewById(com.bikinapp.apps.appSTIETenggarong.R.id.tabLayout);
        tabs.getTabAt(1).select();
        waitFor(() -> hasText(screen, "Sample Store episode 100"));
        GridView grid = screen.findViewById(R.id.grid);
        // The user scrolls to the end until the next page has come: two full pages, the last with no next-page token.
        waitFor(() -> {
            grid.setSelection(grid.getAdapter().getCount() - 1);
            return grid.getAdapter().getCount() == 100;
        });
        // For about a second afterwards (40 rounds, with a 25 ms sleep in the loop's update step),
        // staying on the last cell must not load a third page, so the count has to stay at 100.
        for (int i = 0; i < 40; i++, Thread.sleep(25)) {
            grid.setSelection(99);
            idle();
            assertEquals(100, grid.getAdapter().getCount());
        }
        // Clicking the last cell starts an activity with that video's URL.
        grid.performItemClick(null, 99, 99);
        assertEquals("https://www.youtube.com/watch?v=sampleVid1", nextStarted(gadget).getDataString());
    }

    @Test
    public void blogListsItsPostsWithTheirDates() {
        View screen = open("Blog").getWindow().getDecorView();
        // Both posts must appear once the backend feed has been bound.
        waitFor(() -> hasText(screen, "Our new roaster"));
        assertTrue(hasText(screen, "Why we bake at dawn"));
    }

    @Test
    public void aparatChannelListsItsVideosAndAVideoOpensItsFrame() {
        FragmentActivity gadget = open("Aparat");
        View screen = gadget.getWindow().getDecorView();
        waitFor(() -> hasText(screen, "Espresso in slow motion"));
        // Switches from the video list to the channel view before the channel is tapped.
        screen.findViewById(R.id.rbChannel).performClick();
        tapRow(screen, "Sample Store channel");
        waitFor(() -> hasText(screen, "Milk foam at home"));
        tapRow(screen, "Grinding the beans");
        // The video screen is started from the intent the gadget fired, so that its WebView's
        // loaded URL can be checked.
        Activity frame = AppTestSupport.startActivity(nextStarted(gadget));
        assertEquals(server.baseUrl() + "/web/aparat-2211.html",
                shadowOf((WebView) frame.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void facebookPageShowsItsPostsWithPhotosAndLinks() {
        FragmentActivity gadget = open("Facebook");
        View screen = gadget.getWindow().getDecorView();
        // The page row opens the page's feed, and its posts load from the backend.
        tapRow(screen, "Sample Store page");
        waitFor(() -> hasText(screen, "The autumn menu is here!"));
        assertTrue(hasText(screen, "New roaster, same love for coffee."));
        // A post with a link starts a view intent for that link's URL on the backend.
        tapRow(screen, "Our autumn menu");
        assertEquals(server.baseUrl() + "/web/autumn-menu.html", nextStarted(gadget).getDataString());
        // Tapping the page name on a post opens that post's photo page on Facebook.
        tapRow(screen, "Sample Store");
        assertEquals("https://www.facebook.com/samplestore/photos/200000000000001",
                nextStarted(gadget).getDataString());
    }

    @Test
    public void flickrShowsASetAndAFeedAndOpensAPhotoFullScreen() {
        FragmentActivity gadget = open("Flickr");
        View screen = gadget.getWindow().getDecorView();
        // Opens the album, waits for its photo titles, and then waits until the third cell's image
        // has loaded before going back.
        tapRow(screen, "Shop album");
        waitFor(() -> hasText(screen, "Terrace"));
        assertTrue(hasText(screen, "Fresh beans"));
        GridView set = screen.findViewById(R.id.gridViewFlickr);
        waitFor(() -> ((ImageView) set.getChildAt(2).findViewById(android.R.id.icon)).getDrawable() != null);
        // Back returns to the list of sources, so the feed can be opened next.
        gadget.onBackPressed();
        tapRow(screen, "Latest photos");
        waitFor(() -> hasText(screen, "Morning queue"));
        GridView grid = screen.findViewById(R.id.gridViewFlickr);
        // Tapping the second photo must open the full-screen pager at index 1, on that same photo.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        idle();
        waitFor(() -> hasText(screen, "Morning queue") && screen.findViewById(R.id.viewPager) != null);
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void instagramItemOpensItsPage() {
        FragmentActivity gadget = open("Instagram");
        View screen = gadget.getWindow().getDecorView();
        // The row loads its page in a WebView on the same screen instead of starting an activity.
        tapRow(screen, "Latte art");
        assertEquals(server.baseUrl() + "/web/instagram-latte.html",
                shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void galleryOpensAPhotoFullScreenAndSavesAndSharesIt() {
        FragmentActivity gadget = open("Gallery");
        View screen = gadget.getWindow().getDecorView();
        RecyclerView grid = screen.findViewById(R.id.recyclerView);
        // Waits until both gallery photos are bound before tapping the second one.
        waitFor(() -> grid.getChildCount() == 2);
        grid.getChildAt(1).performClick();
        waitFor(() -> hasText(screen, "Morning bake") && hasText(screen, "Croissants fresh from the oven"));

        ViewPager pager = screen.findViewById(R.id.viewPager);
        // The long-click needs the shown image to be loaded, and the pager's last child is the one
        // checked and pressed.
        waitFor(() -> ((ImageView) pager.getChildAt(pager.getChildCount() - 1)).getDrawable() != null);
        // Grants the storage permission up front, so saving goes ahead without a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // The device's picture store: Robolectric has no media provider, so the test supplies where the file goes.
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(gadget.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
        // The long-click asks in a dialog whether to save. Confirming writes the image to the
        // registered stream, shows a toast, and inserts a media row titled with the photo's title.
        pager.getChildAt(pager.getChildCount() - 1).performLongClick();
        AlertDialog save = AppTestSupport.findDialog(R.string.save_image_to_gallery);
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(gadget.getString(R.string.the_image_is_saved), ShadowToast.getTextOfLatestToast());
        assertEquals("Morning bake", shadowOf(gadget.getContentResolver()).getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.Images.Media.TITLE));
        assertTrue(saved.size() > 0);

        Fragment content = gadget.getSupportFragmentManager().findFragmentById(R.id.container);
        // Share is triggered on the content fragment directly. The started intent is a chooser
        // that wraps an ACTION_SEND carrying a stream.
        content.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_share));
        Intent[] chooser = new Intent[1];
        // Polls until an activity has been started, and keeps the first one found.
        waitFor(() -> chooser[0] != null || (chooser[0] = nextStarted(gadget)) != null);
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM) != null);
    }

    @Test
    public void forecastShowsTodayAndTenDaysAndSettingsChangeTheCity() {
        FragmentActivity gadget = open("Weather");
        View screen = gadget.getWindow().getDecorView();
        // The first sample temperature is 6 degrees, less 2.6 for London's latitude (1.5 for Paris's).
        waitFor(() -> hasText(screen, "London") && hasText(screen, "3\u00b0"));
        TabLayout tabs = screen.findViewById(com.bikinapp.apps.appSTIETenggarong.R.id.tabLayout);
        // The second tab lists ten forecast days, one of which shows 4° / 7°.
        tabs.getTabAt(1).select();
        idle();
        ListView days = screen.findViewById(R.id.listView);
        assertEquals(10, days.getAdapter().getCount());
        assertTrue(hasText(screen, "4\u00b0 / 7\u00b0"));

        tabs.getTabAt(0).select();
        // Opens the forecast settings from the first tab's fragment menu; the dialog that appears
        // lists cities.
        gadget.getSupportFragmentManager().findFragmentById(R.id.container).onOptionsItemSelected(new RoboMenuItem(R.id.forecast_settings));
        idle();
        DialogFragment settings = (DialogFragment) gadget.getSupportFragmentManager().findFragmentByTag("");
        ListView cities = settings.getDialog().findViewById(R.id.lvCities);
        // Choosing the second city switches to Paris, where 6 less 1.5 gives 4.5 and the test
        // expects 5°, just as London's 3.4 shows as 3°.
        cities.performItemClick(null, 1, 1);
        waitFor(() -> hasText(screen, "Paris"));
        assertEquals("5\u00b0", ((TextView) screen.findViewById(R.id.text_view_temperature)).getText().toString());
    }

    /** The next screen the app started, past the location-permission request the home screen makes when its update is done. */
    private static FragmentActivity open(String title) {
        return (FragmentActivity) AppTestSupport.openGadget(AppTestSupport.launchHome(), title);
    }

    /** Waits for a visible row (list, grid or feed) with this text and taps it. */
    private static void tapRow(View screen, String text) {
        // A one-element array, because the lambda can only assign into an effectively final
        // holder.
        View[] row = new View[1];
        // Polls, because rows exist only after the backend answer has been bound.
        waitFor(() -> (row[0] = findRow(screen, text)) != null);
        row[0].performClick();
        // Idles so that the tap's effects, such as a new fragment, have run before the caller
        // checks anything.
        idle();
    }

    /**
     * Depth-first search for the view to tap for this text, or null if there is none.
     */
    private static View findRow(View view, String text) {
        // A clickable TextView showing the text is itself the target, which puts it ahead of the
        // row that holds it.
        if (view instanceof TextView && view.hasOnClickListeners() && hasText(view, text)) {
            return view;
        }
        // Children are searched before the view itself, so the innermost match wins; for views
        // that are not groups, the loop never runs.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View row = findRow(((ViewGroup) view).getChildAt(i), text);
            if (row != null) {
                return row;
            }
        }
        // Otherwise a view is a hit only as the direct child of a list or grid that contains the
        // text, that is, a whole row. For example, a feed row whose title is not clickable is
        // returned as the row itself.
        boolean inList = view.getParent() instanceof RecyclerView || view.getParent() instanceof AbsListView;
        return inList && hasText(view, text) ? view : null;
    }
}
