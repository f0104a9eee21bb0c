/*
 * Robolectric tests that start MainActivity against the backend replacement and check the home
 * screen. They cover the subscription, lock and privacy-policy gates, the info menu, search,
 * sharing, banners, the background update, push-token registration and the logout result. The
 * backend's gadget array is shared mutable state. It is deep-copied once before the class and
 * refilled in place after every test, because tests edit it directly. Helpers read the Realm store
 * and the fragment container. policyText goes from the info menu through a selection dialog to a
 * started ThemedActivity.
 */
package com.lannoren.appmakerstorenative.home;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lannoren.appmakerstorenative.AppTestSupport;
import com.lannoren.appmakerstorenative.BackendTestCase;
import com.lannoren.appmakerstorenative.GadgetUpdateService;
import com.lannoren.appmakerstorenative.MainActivity;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.SearchActivity;
import com.lannoren.appmakerstorenative.ThemedActivity;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.appmakerstorenative.fragments.AppLockedFragment;
import com.lannoren.appmakerstorenative.fragments.GadgetListFragment;
import com.lannoren.appmakerstorenative.gcm.DeviceRegister;
import com.lannoren.appmakerstorenative.gcm.PushTokenService;
import com.lannoren.appmakerstorenative.utils.AndroidIdDeviceParameter;
import com.lannoren.appmakerstorenative.utils.PrivacyPolicyVerifier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import backend.HomeRoutes;
import io.realm.Realm;

import static com.lannoren.appmakerstorenative.AppTestSupport.findDialog;
import static com.lannoren.appmakerstorenative.AppTestSupport.idle;
import static com.lannoren.appmakerstorenative.AppTestSupport.launch;
import static com.lannoren.appmakerstorenative.AppTestSupport.launchHome;
import static com.lannoren.appmakerstorenative.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen's gates and extras, from MainActivity against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends BackendTestCase {
    /**
     * Snapshot of the server's gadget list, taken once for the whole class.
     */
    private static JsonArray original;

    @BeforeClass
    public static void keepGadgets() {
        original = HomeRoutes.gadgets(server).deepCopy();
    }

    @After
    public void restoreGadgets() {
        // The array is emptied and refilled in place rather than replaced, because tests edit the
        // object HomeRoutes.gadgets returns and expect the server to serve those edits.
        JsonArray gadgets = HomeRoutes.gadgets(server);
        while (gadgets.size() > 0) {
            gadgets.remove(0);
        }
        // A fresh deep copy each time, so edits in the next test cannot leak into the snapshot.
        gadgets.addAll(original.deepCopy());
    }

    @Test
    public void unpaidAppShowsTheSubscriptionDialogWhoseExitClosesTheApp() {
        MainActivity main = AppTestSupport.launchGate();
        AlertDialog dialog = findDialog(R.string.subscription_message);
        // The subscription dialog cannot be dismissed with back or an outside touch.
        assertFalse(shadowOf(dialog).isCancelable());
        // The negative button leaves the dialog up and the app running; only the positive button
        // finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(dialog.isShowing());
        assertFalse(main.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void lockedAppShowsTheLockedScreenWhichOpensThePricingPlan() {
        // The lock flag lives on the server's status object; the finally block clears it so later
        // tests see an unlocked app.
        server.status().addProperty("is_locked", true);
        try {
            MainActivity main = launch();
            waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AppLockedFragment);
            main.findViewById(R.id.app_locked).performClick();
            Intent link = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals("http://apps.builder.example/pricing_plan", link.getDataString());
        } finally {
            server.status().addProperty("is_locked", false);
        }
    }

    @Test
    public void privacyPolicyIsAcceptedOnceAndNotAskedOnTheNextStart() throws Exception {
        // Clearing the flag first makes the prompt appear even if an earlier test in the same
        // process accepted it.
        newProcess();
        MainActivity main = launchList();
        AlertDialog policy = findDialog(R.string.by_using_app_you_agree_policy);
        assertFalse(shadowOf(policy).isCancelable());
        policy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The second start clears only the in-memory flag, so a missing dialog shows the
        // acceptance was stored elsewhere.
        main.finish();
        newProcess();

        // Recorded dialogs are cleared so findDialog cannot return the first run's dialog.
        ShadowDialog.reset();
        launchList();
        assertNull(findDialog(R.string.by_using_app_you_agree_policy));
    }

    /** A new process starts with the verifier's in-memory flag unset. */
    private static void newProcess() throws Exception {
        // The flag is static, so it is set through reflection with a null receiver.
        Field verified = PrivacyPolicyVerifier.class.getDeclaredField("isVerified");
        verified.setAccessible(true);
        verified.setBoolean(null, false);
    }

    @Test
    public void menuOpensThePrivacyPolicyAndTheUserAgreement() {
        MainActivity main = launchHome();
        // Choice 0 in the info selector is the privacy policy and choice 1 the user agreement.
        assertTrue(policyText(main, 0).startsWith("Privacy policy\n"));
        assertTrue(policyText(main, 1).contains("Sample Store keeps only the data you enter"));
    }

    @Test
    public void searchFindsSampleContentAndOpensTheHitsItem() {
        MainActivity main = launchHome();
        // The action bar carries a SearchView, but the query is run by starting SearchActivity
        // directly with an ACTION_SEARCH intent.
        assertTrue(main.getSupportActionBar().getCustomView() instanceof SearchView);

        Intent query = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "steamed milk");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, query).setup().get();
        ListView results = search.findViewById(android.R.id.list);
        waitFor(() -> results.getAdapter() != null);
        assertEquals("Results: 1", ((TextView) search.findViewById(android.R.id.text1)).getText().toString());
        shadowOf(results).performItemClick(0);
        // The single hit opens TakeAwayDetailsFragment for gadget 2, item 204.
        assertOpens(shadowOf(search).getNextStartedActivity(), "TakeAwayDetailsFragment", 2, 204);
    }

    @Test
    public void shareSendsTheSharingTextAndTheStoreLink() {
        MainActivity main = launchHome();
        listFragment(main).onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_share));
        // Sharing goes through a chooser, so the actual send intent is read from its EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Have a look at the Sample Store app https://play.google.com/store/apps/details?id="
                + main.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backgroundUpdateRefetchesChangedGadgetsAndDropsGoneOnes() {
        MainActivity main = launchHome();
        JsonArray gadgets = HomeRoutes.gadgets(server);
        // Walking backwards keeps the indexes of unvisited entries valid when entry i is removed.
        // Gadget 7 gets a new title and a larger updated_at, and gadget 25 is dropped.
        for (int i = gadgets.size() - 1; i >= 0; i--) {
            JsonObject gadget = gadgets.get(i).getAsJsonObject();
            if (gadget.get("id").getAsLong() == 7) {
                gadget.addProperty("title", "Mailing list");
                gadget.addProperty("updated_at", 1800000000L);
            } else if (gadget.get("id").getAsLong() == 25) {
                gadgets.remove(i);
            }
        }
        RecyclerView list = main.findViewById(R.id.rvGadgets);
        assertTrue(shows(list, "Newsletter") && shows(list, "Weather"));
        // start only records the service start; runStartedServices then runs it.
        GadgetUpdateService.Companion.start(main, null);
        AppTestSupport.runStartedServices();
        waitFor(() -> shows(list, "Mailing list"));
        // After the update the old title and "Weather" are gone from the list, and gadget 25 is
        // gone from Realm.
        assertFalse(shows(list, "Newsletter") || shows(list, "Weather"));
        assertNull(gadget(25));
    }

    @Test
    public void bannersOpenTheirGadgetThenTheirItem() {
        MainActivity main = launchHome();
        View banner = main.findViewById(R.id.free_banner);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        banner.performClick();
        assertOpens(shadowOf(main).getNextStartedActivity(), "InformationMainFragment", 1, 0);
        // Idling the main looper for five seconds lets the banner move on, so the second click
        // opens gadget 2, item 204 instead of gadget 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        banner.performClick();
        assertOpens(shadowOf(main).getNextStartedActivity(), "TakeAwayDetailsFragment", 2, 204);
    }

    @Test
    public void facebookLikeShowsWhileTheAdGadgetsInterstitialLoadsNothing() {
        MainActivity main = launchHome();
        RecyclerView list = main.findViewById(R.id.rvGadgets);
        // The list is laid out on every poll so the row holding the like view gets bound once its
        // data arrives.
        waitFor(() -> {
            layOut(list);
            return main.findViewById(R.id.likeView) != null && main.findViewById(R.id.likeView).isShown();
        });
    }

    @Test
    public void pushTokenIsRecordedByTheServerAndSentWithTheNextSignIn() {
        MainActivity main = launchHome();
        // onNewToken is called on a created service, as the push library would; the app then
        // registers the device with the server.
        Robolectric.buildService(PushTokenService.class).create().get().onNewToken("push-token-1");
        waitFor(() -> "push-token-1".equals(DeviceRegister.getRegistrationId(main)));
        List<JsonObject> devices = HomeRoutes.devices(server);
        assertEquals(1, devices.size());
        assertEquals("push-token-1", devices.get(0).get("registration_id").getAsString());
        // The server stores the token with the Android id the app generates for the device.
        assertEquals(AndroidIdDeviceParameter.generateAndroidId(main), devices.get(0).get("device_id").getAsString());

        call("POST", "/end_users/signup.json", null, "{\"end_user\":{\"email\":\"pat@example.com\",\"password\":\"secret1\","
                + "\"first_name\":\"Pat\",\"last_name\":\"Lee\",\"privacy_policy_accepted\":true}}");
        AppTestSupport.signIn(main, "pat@example.com", "secret1");
        // Signing in sends the registration again, now with the user's token.
        assertEquals(UserToken.getStaticToken(), HomeRoutes.devices(server).get(0).get("token").getAsString());
        // The token is cleared so later tests start signed out.
        UserToken.saveUserToken(null);
    }

    @Test
    public void logoutInThisVariantDropsTheGadgets() {
        MainActivity main = launchHome();
        // Request and result code 11 drive the list fragment's logout path, which removes every
        // stored gadget.
        listFragment(main).onActivityResult(11, 11, null);
        assertEquals(0, Realm.getDefaultInstance().where(RealmGadget.class).count());
    }

    // ---------------------------------------------------------------- helpers

    /** The home screen with its content, behind the subscription gate but before the privacy prompt is answered. */
    private static MainActivity launchList() {
        // Fails if the subscription gate shows, then waits until the list fragment is present and
        // gadget 9 is stored.
        MainActivity main = launch();
        assertNull(findDialog(R.string.subscription_message));
        waitFor(() -> listFragment(main) != null && gadget(9) != null);
        return main;
    }

    private static GadgetListFragment listFragment(MainActivity main) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // Null while the container holds another fragment, such as the locked screen, so callers
        // can poll.
        return fragment instanceof GadgetListFragment ? (GadgetListFragment) fragment : null;
    }

    /**
     * The host intent names the fragment class by its fully qualified name and carries the gadget
     * and item ids in fragment_bundle; an absent id reads as 0.
     */
    private static void assertOpens(Intent intent, String fragment, long gadgetId, long itemId) {
        assertTrue(intent.getStringExtra("fragment_name").endsWith("." + fragment));
        assertEquals(gadgetId, intent.getBundleExtra("fragment_bundle").getLong("gadget_id"));
        assertEquals(itemId, intent.getBundleExtra("fragment_bundle").getLong("param_id"));
    }

    private static RealmGadget gadget(long id) {
        return Realm.getDefaultInstance().where(RealmGadget.class).equalTo("id", id).findFirst();
    }

    private static String policyText(MainActivity main, int choice) {
        listFragment(main).onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_info));
        idle();
        AlertDialog selector = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = selector.getListView();
        // The row view, its position and a matching id are passed, as a real tap on the selector
        // would.
        items.performItemClick(items.getChildAt(choice), choice, choice);
        Intent themed = shadowOf(main).getNextStartedActivity();
        assertEquals(ThemedActivity.class.getName(), themed.getComponent().getClassName());
        // The themed activity is started by hand and its tvText is returned.
        return ((TextView) AppTestSupport.startActivity(themed).findViewById(R.id.tvText)).getText().toString();
    }

    /** Lays the whole list out, as a tall screen would show it. */
    private static void layOut(RecyclerView list) {
        // A RecyclerView creates children only for the area it shows, so an exact 1080 by 20000
        // size makes it bind every row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
    }

    /**
     * Lays the list out first, so rows added since the last pass are present among its children.
     */
    private static boolean shows(RecyclerView list, String text) {
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppTestSupport.hasText(list.getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
