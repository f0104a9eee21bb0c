/*
 * Robolectric tests that open the news, podcast, Telegram and radio gadgets the way the home
 * screen does, then drive them by visible text. Each test starts with openGadget, which launches
 * MainActivity, runs the GadgetUpdateService start it records so the items reach Realm, and starts
 * the gadget's host activity. The tap and find helpers walk the decor view for an exact text
 * match, and waitFor polls while asynchronous loads finish. Downloads go through the
 * TransferringDownloadManager shadow, which copies from the test server and leaves the request in
 * a static field that the podcast test reads. The radio test runs MediaStreamingService by hand
 * with intents fetched by nextPlay.
 */
package com.lannoren.appmakerstorenative.feeds;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.GadgetTransactionImpl;
import com.lannoren.appmakerstorenative.GadgetUpdateService;
import com.lannoren.appmakerstorenative.MainActivity;
import com.lannoren.appmakerstorenative.AppTestSupport;
import com.lannoren.appmakerstorenative.BackendTestCase;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.realm.RssItem;
import com.lannoren.appmakerstorenative.fragments.rss.RssFileDownloader;
import com.lannoren.appmakerstorenative.gadgets.radio.MediaStreamingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import io.realm.Realm;

import static com.lannoren.appmakerstorenative.AppTestSupport.idle;
import static com.lannoren.appmakerstorenative.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** News, podcasts, Telegram and radio gadgets, from MainActivity, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FeedGadgetsTest.TransferringDownloadManager.class)
public class FeedGadgetsTest extends BackendTestCase {
    @Test
    public void readsNewsOpensTheLinkAndKeepsFavourites() {
        FragmentActivity news = openGadget("news", 17);
        tap(news, "Shop news");
        tap(news, "Autumn menu is here");
        waitFor(() -> find(news, "Pumpkin pie and spiced latte are back.") != null);
        tap(news, news.getString(R.string.open_link));
        // The open-link button starts a view intent whose data is the item's page on the test
        // server.
        assertEquals(server.baseUrl() + "/feeds/news/2.html", shadowOf(news).getNextStartedActivity().getDataString());

        // The favourite toggle is driven through the detail fragment's menu handler with a
        // RoboMenuItem, so the options menu does not have to be inflated; one stored RssItem
        // becomes favourite.
        news.getSupportFragmentManager().findFragmentById(R.id.container).onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_favorite));
        assertEquals(1, Realm.getDefaultInstance().where(RssItem.class).equalTo("favorite", true).count());
        news.getSupportFragmentManager().popBackStackImmediate();
        // Back on the list, the same menu item switches the list to favourites, so only the marked
        // item stays and "New opening hours" disappears.
        news.getSupportFragmentManager().findFragmentById(R.id.container).onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_favorite));
        idle();
        waitFor(() -> find(news, "Autumn menu is here") != null && find(news, "New opening hours") == null);
        tap(news, "Autumn menu is here");
        // Toggling again on the reopened item clears the mark, bringing the favourite count back
        // to 0.
        news.getSupportFragmentManager().findFragmentById(R.id.container).onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_favorite));
        assertEquals(0, Realm.getDefaultInstance().where(RssItem.class).equalTo("favorite", true).count());
    }

    @Test
    public void playsAndDownloadsAPodcastEpisode() throws Exception {
        FragmentActivity podcasts = openGadget("podcasts", 18);
        tap(podcasts, "Brew talk");
        tap(podcasts, "Episode 1: Espresso basics");
        String episode = server.baseUrl() + "/feeds/brew-talk/2.mp3";
        podcasts.findViewById(R.id.btnPlay).performClick();
        Intent play = shadowOf(podcasts).getNextStartedActivity();
        assertEquals(episode, play.getDataString());
        assertEquals("audio/*", play.getType());

        // Write access is granted before the download click, since the download goes to public
        // storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // One shared storage, as on a device (Robolectric puts the public directories elsewhere).
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        podcasts.findViewById(R.id.btnDownload).performClick();
        // The shadow's enqueue has already copied the file synchronously, so the request and file
        // can be checked at once.
        DownloadManager.Request request = TransferringDownloadManager.last;
        assertEquals(episode, shadowOf(request).getUri().toString());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(request).getAllowedNetworkTypes());
        File file = new File(shadowOf(request).getDestination().getPath());
        // The colon in the title "Episode 1: Espresso basics" is absent from the saved name.
        assertTrue(file.getPath().endsWith("Download/Episode 1 Espresso basics.mp3"));
        NotificationManager notifications = (NotificationManager) podcasts.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification follows the completion broadcast, which enqueue posts to the main
        // looper, so the test waits for it.
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        // The saved size must equal the Content-Length the server reports for the same URL.
        assertEquals(new URL(episode).openConnection().getContentLengthLong(), file.length());
        assertEquals("Episode 1 Espresso basics",
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle().toString());

        // An enclosure that gives no type is saved as audio.
        new RssFileDownloader(podcasts, episode, "Episode 1", "");
        // The constructor enqueues by itself; with an empty type the name gets the .mp3 extension.
        assertTrue(shadowOf(TransferringDownloadManager.last).getDestination().getPath().endsWith("Download/Episode 1.mp3"));
    }

    @Test
    public void readsATelegramChannel() {
        FragmentActivity telegram = openGadget("telegram", 19);
        tap(telegram, "samplestore");
        // Both channel posts must show, not just the first one loaded.
        waitFor(() -> find(telegram, "We are hiring") != null && find(telegram, "Fresh croissants at 8") != null);
    }

    @Test
    public void playsPausesAndStopsARadioStream() {
        FragmentActivity radio = openGadget("radio", 20);
        tap(radio, "Cafe jazz");
        // Robolectric only records the start, so the intent carrying the stream URL is fetched and
        // run by hand.
        Intent play = nextPlay();
        assertEquals(server.baseUrl() + "/streams/jazz.mp3", play.getStringExtra(MediaStreamingService.EXTRA_URL));
        // The service is built with the recorded intent and its command is run with start id 1;
        // later commands use ids 2 to 5 in order.
        ServiceController<MediaStreamingService> service = Robolectric.buildService(MediaStreamingService.class, play).create().startCommand(0, 1);
        // The foreground notification may not exist yet, so it is null-checked until its actions
        // appear; while playing, the first action is Pause.
        waitFor(() -> notification(service) != null && notification(service).actions != null);
        assertEquals("Pause", notification(service).actions[0].title.toString());
        // The status icon sits in the same row as the station title, so it is found through the
        // title's parent.
        ImageView status = (ImageView) ((View) find(radio, "Cafe jazz").getParent()).findViewById(R.id.status);
        waitFor(() -> shadowOf(status.getDrawable()).getCreatedFromResId() == R.drawable.ic_media_pause);

        // The Pause action's pending intent is unwrapped to its saved intent and delivered to the
        // same service, as tapping the notification would.
        Intent pause = shadowOf(notification(service).actions[0].actionIntent).getSavedIntent();
        service.withIntent(pause).startCommand(0, 2);
        idle();
        assertEquals("Play", notification(service).actions[0].title.toString());
        assertEquals(R.drawable.ic_media_play, shadowOf(status.getDrawable()).getCreatedFromResId());

        // The second action is Stop, after which the service has left the foreground.
        service.withIntent(shadowOf(notification(service).actions[1].actionIntent).getSavedIntent()).startCommand(0, 3);
        idle();
        assertTrue(shadowOf(service.get()).isForegroundStopped());

        // After Stop one tap plays the station again; a stream that cannot be played is reported.
        tap(radio, "Cafe jazz");
        service.withIntent(nextPlay()).startCommand(0, 4);
        waitFor(() -> shadowOf(status.getDrawable()).getCreatedFromResId() == R.drawable.ic_media_pause);
        // "Night talk" is a stream that cannot be played, so the service reports it with a toast
        // instead of showing the pause icon.
        tap(radio, "Night talk");
        service.withIntent(nextPlay()).startCommand(0, 5);
        waitFor(() -> "Sorry, your phone cannot play radio stream".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Consumes recorded starts of MediaStreamingService until one carries EXTRA_URL; starts
     * without the URL are taken and dropped.
     */
    private static Intent nextPlay() {
        Intent play;
        do play = nextService(MediaStreamingService.class); while (!play.hasExtra(MediaStreamingService.EXTRA_URL));
        return play;
    }

    /**
     * Null until the service has gone to the foreground, so callers check it before reading
     * actions.
     */
    private static Notification notification(ServiceController<MediaStreamingService> service) {
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    /** Robolectric records started services without running them; the test runs them as the device would. */
    private static Intent nextService(Class<?> type) {
        // A one-element array lets the polling lambda hand its result out.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Drains the recorded started services until one names the wanted class; non-matching
            // intents are removed from the queue and lost.
            for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Opens a gadget as a tap on the home screen does, once the background update has stored its items. */
    private static FragmentActivity openGadget(String key, long id) {
        // setup runs create, start and resume; the start records a GadgetUpdateService start,
        // which is run here so the gadget items are stored before the gadget opens.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.buildService(GadgetUpdateService.class, nextService(GadgetUpdateService.class)).create().startCommand(0, 1);
        // Selecting the gadget starts its host activity; that activity's class is read from the
        // intent and built with the same intent so it gets its extras.
        new GadgetTransactionImpl(main).onNewGadgetSelected(key, id);
        Intent next = shadowOf(main).getNextStartedActivity();
        try {
            Class<? extends Activity> host = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(host, next).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            // An unknown host class fails the test.
            throw new AssertionError(e);
        }
    }

    /**
     * Waits for the text, then climbs to the first clickable ancestor, since a row's label is
     * often not clickable itself; idle lets the click's posted work run.
     */
    private static void tap(Activity activity, String text) {
        waitFor(() -> find(activity, text) != null);
        View v = find(activity, text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    private static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search; visibility is checked only on the matching TextView, so children of a
     * hidden group are still searched. The match is exact, not a substring.
     */
    private static View find(View v, String text) {
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * The device's download manager: Robolectric's records requests only; this one also transfers
     * the file to its destination, counting the bytes, and announces the completion.
     */
    @Implements(DownloadManager.class)
    public static class TransferringDownloadManager extends ShadowDownloadManager {
        /**
         * Overwritten by every enqueue and shared by all tests in the run.
         */
        static DownloadManager.Request last;

        @Implementation
        @Override
        protected long enqueue(DownloadManager.Request request) {
            // The destination path is rebuilt as a file URI and set back on the request before the
            // parent records it.
            File file = new File(shadowOf(request).getDestination().getPath());
            request.setDestinationUri(Uri.fromFile(file));
            long id = super.enqueue(request);
            last = request;
            ShadowRequest shadow = shadowOf(request);
            // The copy runs on the calling thread, so RUNNING is visible only during this call.
            shadow.setStatus(DownloadManager.STATUS_RUNNING);
            try (InputStream in = new URL(shadow.getUri().toString()).openStream()) {
                file.getParentFile().mkdirs();
                // Files.copy returns the number of bytes written, used as both progress and total;
                // REPLACE_EXISTING lets a file of the same name be downloaded again.
                shadow.setBytesSoFar(Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING));
                shadow.setTotalSize(file.length());
                shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (Exception e) {
                shadow.setStatus(DownloadManager.STATUS_FAILED);
            }
            // Posted rather than sent directly, so receivers run on a later idle, after the caller
            // has the returned id to compare with EXTRA_DOWNLOAD_ID.
            new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)));
            return id;
        }
    }
}
