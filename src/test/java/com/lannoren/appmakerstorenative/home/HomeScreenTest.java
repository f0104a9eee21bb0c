package com.lannoren.appmakerstorenative.home;

import android.app.Activity;
import android.app.Dialog;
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

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lannoren.appmakerstorenative.AMSApplication;
import com.lannoren.appmakerstorenative.GadgetUpdateService;
import com.lannoren.appmakerstorenative.MainActivity;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.SearchActivity;
import com.lannoren.appmakerstorenative.ThemedActivity;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.fragments.AppLockedFragment;
import com.lannoren.appmakerstorenative.fragments.GadgetListFragment;
import com.lannoren.appmakerstorenative.fragments.SubscriptionFragment;
import com.lannoren.appmakerstorenative.gcm.DeviceRegister;
import com.lannoren.appmakerstorenative.utils.AndroidIdDeviceParameter;
import com.lannoren.appmakerstorenative.utils.PrivacyPolicyVerifier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.HomeRoutes;
import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen's gates and extras, from MainActivity against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private static BackendServer server;
    private static JsonArray original;

    @BeforeClass
    public static void startServer() {
        server = BackendServer.start(0);
        original = HomeRoutes.gadgets(server).deepCopy();
        System.setProperty(AMSApplication.API_URL, server.baseUrl());
        System.setProperty(AMSApplication.SECURE_API_URL, server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Each test is a fresh install: a new process, so nothing accepted yet. */
    @Before
    public void newProcess() throws Exception {
        Field verified = PrivacyPolicyVerifier.class.getDeclaredField("isVerified");
        verified.setAccessible(true);
        verified.setBoolean(null, false);
    }

    @After
    public void restoreGadgets() {
        JsonArray gadgets = HomeRoutes.gadgets(server);
        while (gadgets.size() > 0) {
            gadgets.remove(0);
        }
        gadgets.addAll(original.deepCopy());
    }

    @Test
    public void unpaidAppShowsTheSubscriptionDialogWhoseExitClosesTheApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = waitForDialog(R.string.subscription_message);
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void lockedAppShowsTheLockedScreenWhichOpensThePricingPlan() {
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
        MainActivity main = launchList();
        AlertDialog policy = waitForDialog(R.string.by_using_app_you_agree_policy);
        assertFalse(shadowOf(policy).isCancelable());
        policy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        main.finish();
        newProcess();

        ShadowDialog.reset();
        launchList();
        assertNull(findDialog(R.string.by_using_app_you_agree_policy));
    }

    @Test
    public void menuOpensThePrivacyPolicyAndTheUserAgreement() {
        MainActivity main = launchList();
        assertTrue(policyText(main, 0).startsWith("Privacy policy\n"));
        assertTrue(policyText(main, 1).contains("Sample Store keeps only the data you enter"));
    }

    @Test
    public void searchFindsSampleContentAndOpensTheHitsItem() {
        MainActivity main = launchList();
        assertTrue(main.getSupportActionBar().getCustomView() instanceof SearchView);

        Intent query = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "cappuccino");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, query).setup().get();
        ListView results = search.findViewById(android.R.id.list);
        waitFor(() -> results.getAdapter() != null);
        assertEquals("Results: 1", ((TextView) search.findViewById(android.R.id.text1)).getText().toString());
        shadowOf(results).performItemClick(0);
        assertOpens(shadowOf(search).getNextStartedActivity(), "TakeAwayDetailsFragment", 2, 204);
    }

    @Test
    public void shareSendsTheSharingTextAndTheStoreLink() {
        MainActivity main = launchList();
        listFragment(main).onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_share));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Have a look at the Sample Store app https://play.google.com/store/apps/details?id="
                + main.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backgroundUpdateRefetchesChangedGadgetsAndDropsGoneOnes() {
        MainActivity main = launchList();
        JsonArray gadgets = HomeRoutes.gadgets(server);
        for (int i = gadgets.size() - 1; i >= 0; i--) {
            JsonObject gadget = gadgets.get(i).getAsJsonObject();
            if (gadget.get("id").getAsLong() == 9) {
                gadget.addProperty("title", "Journal");
                gadget.addProperty("updated_at", 1800000000L);
            } else if (gadget.get("id").getAsLong() == 1) {
                gadgets.remove(i);
            }
        }
        runUpdateService(main);
        waitFor(() -> "Journal".equals(gadget(9) == null ? null : gadget(9).getTitle()));
        assertNull(gadget(1));
        RecyclerView list = main.findViewById(R.id.rvGadgets);
        waitFor(() -> shows(list, "Journal"));
        assertFalse(shows(list, "Guide"));
    }

    @Test
    public void bannersOpenTheirGadgetThenTheirItem() {
        MainActivity main = launchList();
        View banner = main.findViewById(R.id.free_banner);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        banner.performClick();
        assertOpens(shadowOf(main).getNextStartedActivity(), "InformationMainFragment", 1, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        banner.performClick();
        assertOpens(shadowOf(main).getNextStartedActivity(), "TakeAwayDetailsFragment", 2, 204);
    }

    @Test
    public void facebookLikeShowsAndTheAdMobStandInShowsNoAd() {
        MainActivity main = launchList();
        waitFor(() -> main.findViewById(R.id.likeView) != null && main.findViewById(R.id.likeView).isShown());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void pushRegistrationIsRecordedByTheServer() {
        MainActivity main = launchList();
        DeviceRegister.register(main, "push-token-1");
        waitFor(() -> "push-token-1".equals(DeviceRegister.getRegistrationId(main)));
        List<JsonObject> devices = HomeRoutes.devices(server);
        assertEquals(1, devices.size());
        assertEquals("push-token-1", devices.get(0).get("registration_id").getAsString());
        assertEquals(AndroidIdDeviceParameter.generateAndroidId(main), devices.get(0).get("device_id").getAsString());
    }

    @Test
    public void logoutInThisVariantDropsTheGadgets() {
        MainActivity main = launchList();
        listFragment(main).onActivityResult(11, 11, null);
        assertEquals(0, Realm.getDefaultInstance().where(RealmGadget.class).count());
    }

    // ---------------------------------------------------------------- helpers

    private static MainActivity launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog gate = waitForDialog(R.string.subscription_message);
        Fragment billing = main.getSupportFragmentManager().findFragmentByTag(SubscriptionFragment.TAG);
        String json = "{\"orderId\":\"GPA.1\",\"packageName\":\"" + main.getPackageName() + "\",\"productId\":\""
                + main.getString(R.string.subscription_id) + "\",\"purchaseTime\":1700000000000,\"purchaseState\":0,"
                + "\"purchaseToken\":\"t\",\"autoRenewing\":true}";
        ((BillingProcessor.IBillingHandler) billing).onProductPurchased(main.getString(R.string.subscription_id),
                new TransactionDetails(new PurchaseInfo(json, "")));
        assertFalse(gate.isShowing());
        return main;
    }

    private static MainActivity launchList() {
        MainActivity main = launch();
        waitFor(() -> listFragment(main) != null && gadget(9) != null);
        return main;
    }

    private static GadgetListFragment listFragment(MainActivity main) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.container);
        return fragment instanceof GadgetListFragment ? (GadgetListFragment) fragment : null;
    }

    private static void assertOpens(Intent intent, String fragment, long gadgetId, long itemId) {
        assertTrue(intent.getStringExtra("fragment_name").endsWith("." + fragment));
        assertEquals(gadgetId, intent.getBundleExtra("fragment_bundle").getLong("gadget_id"));
        assertEquals(itemId, intent.getBundleExtra("fragment_bundle").getLong("param_id"));
    }

    private static RealmGadget gadget(long id) {
        return Realm.getDefaultInstance().where(RealmGadget.class).equalTo("id", id).findFirst();
    }

    /** Robolectric records started services without running them; this runs the update the list asked for. */
    private static void runUpdateService(MainActivity main) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull(intent);
        } while (!GadgetUpdateService.class.getName().equals(intent.getComponent().getClassName()));
        Robolectric.buildService(GadgetUpdateService.class, intent).create().startCommand(0, 1);
    }

    private static String policyText(MainActivity main, int choice) {
        listFragment(main).onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_info));
        idle();
        AlertDialog selector = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = selector.getListView();
        items.performItemClick(items.getChildAt(choice), choice, choice);
        Intent themed = shadowOf(main).getNextStartedActivity();
        assertEquals(ThemedActivity.class.getName(), themed.getComponent().getClassName());
        Activity policy = Robolectric.buildActivity(ThemedActivity.class, themed).setup().get();
        return ((TextView) policy.findViewById(R.id.tvText)).getText().toString();
    }

    private static boolean shows(RecyclerView list, String text) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (containsText(list.getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsText(View view, String text) {
        if (view instanceof TextView) {
            return text.contentEquals(((TextView) view).getText());
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (containsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static AlertDialog findDialog(int message) {
        String text = RuntimeEnvironment.getApplication().getString(message);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView view = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && view != null && text.contentEquals(view.getText())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static AlertDialog waitForDialog(int message) {
        waitFor(() -> findDialog(message) != null);
        return findDialog(message);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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
