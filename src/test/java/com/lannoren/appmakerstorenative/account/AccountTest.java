/*
 * End-to-end Robolectric tests of the account screens: sign-in, sign-up, password reset and
 * change, access requests, profile editing, loyalty points, delivery addresses and Facebook
 * linking. They drive real activities and talk to the test server from BackendTestCase. Each test
 * first sets server state, through the status flags or the call helper, then launches
 * MainActivity, taps through views and waits with waitFor for asynchronous results. Screens opened
 * for a result are started by hand and their result is fed back with answer. The home field is
 * shared, so openUserScreen needs openSignIn or openProfile to have run first.
 */
package com.lannoren.appmakerstorenative.account;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.lannoren.appmakerstorenative.AppTestSupport;
import com.lannoren.appmakerstorenative.BackendTestCase;
import com.lannoren.appmakerstorenative.MainActivity;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.realm.Country;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.appmakerstorenative.fragments.GadgetListFragment;
import com.lannoren.appmakerstorenative.fragments.login.LoginFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;


import backend.AccountState;
import backend.HomeRoutes;

import static com.lannoren.appmakerstorenative.AppTestSupport.findDialog;
import static com.lannoren.appmakerstorenative.AppTestSupport.hasText;
import static com.lannoren.appmakerstorenative.AppTestSupport.idle;
import static com.lannoren.appmakerstorenative.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account screens, from MainActivity or the profile menu it opens, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends BackendTestCase {
    /**
     * Home screen set by openSignIn or openProfile and read by openUserScreen. It stays null in
     * tests that call neither.
     */
    private MainActivity home;

    /**
     * Runs before each test. It clears the saved token and puts the server's protection and
     * registration flags back to an open app, so each test starts the same whatever an earlier one
     * set. The Facebook token is reset only once the SDK is initialized.
     */
    @Before
    public void signOut() {
        UserToken.saveUserToken(null);
        server.status().addProperty("is_protection", false);
        server.status().addProperty("can_register", true);
        if (FacebookSdk.isInitialized()) {
            AccessToken.setCurrentAccessToken(null);
        }
    }

    @Test
    public void protectedAppSignsInWithEmailAfterFormAndServerErrors() throws Exception {
        server.status().addProperty("is_protection", true);
        signUpOnServer("ann@example.com", "");
        MainActivity main = AppTestSupport.launch();
        // Waits for both the fragment and its button, so that the click below cannot hit a view
        // that does not exist yet.
        waitFor(() -> fragmentIn(main) instanceof LoginFragment && main.findViewById(R.id.buttonLogin) != null);

        main.findViewById(R.id.buttonLogin).performClick();
        // The empty form is caught on the client: the error is already set right after the click,
        // with no wait.
        assertTrue(((EditText) main.findViewById(R.id.editTextLogin)).getError() != null);

        AppTestSupport.submitSignIn(main, "ann@example.com", "wrong-password");
        waitFor(() -> ShadowToast.showedToast("Invalid login or password"));
        assertFalse(UserToken.isAuthorized());

        AppTestSupport.submitSignIn(main, "ann@example.com", "secret1");
        waitFor(() -> fragmentIn(main) instanceof GadgetListFragment);
        assertTrue(UserToken.isAuthorized());
    }

    @Test
    public void signUpFromTheProfileMenuSendsTheCustomFieldAndSignsIn() throws Exception {
        Activity user = openSignIn();
        user.findViewById(R.id.rbNewCustomer).performClick();
        waitFor(() -> user.findViewById(R.id.btnSubmit) != null);
        ((EditText) user.findViewById(R.id.etEmail)).setText("bob@example.com");
        ((EditText) user.findViewById(R.id.etFirstName)).setText("Bob");
        ((EditText) user.findViewById(R.id.etLastName)).setText("Ray");
        ((EditText) user.findViewById(R.id.etPassword)).setText("secret2");
        ((EditText) ((ViewGroup) user.findViewById(R.id.llCustomFields)).getChildAt(0)).setText("Acme");
        ((CompoundButton) user.findViewById(R.id.switchPrivacyPolicy)).setChecked(true);
        user.findViewById(R.id.btnSubmit).performClick();

        waitFor(user::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(user).getResultCode());
        assertTrue(UserToken.isAuthorized());
        // The check goes through the server rather than the UI, using the token the app saved
        // after sign-up.
        String me = call("GET", "/end_users/me.json", UserToken.getStaticToken(), null);
        assertTrue(me, me.contains("\"first_name\":\"Bob\"") && me.contains("\"value\":\"Acme\"") && !me.contains("\"phone\""));
    }

    @Test
    public void signsInByPhoneWithTheCodeChosenFromTheCountryList() throws Exception {
        signUpOnServer("cy@example.com", ",\"phone\":\"+491701234567\"");
        Activity user = openSignIn();
        user.findViewById(R.id.tvPhoneCode).performClick();
        ShadowActivity.IntentForResult request = shadowOf(user).getNextStartedActivityForResult();
        Activity codes = AppTestSupport.startActivity(request.intent);
        ListView list = codes.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // Index of the first country whose name is Germany. The list fills asynchronously, hence
        // the wait above.
        int germany = 0;
        while (!"Germany".equals(((Country) list.getAdapter().getItem(germany)).getName())) {
            germany++;
        }
        // performItemClick passes the position to the list's item-click listener, so no row view
        // is needed.
        list.performItemClick(null, germany, 0);
        answer(user, request, codes);
        assertEquals("+49", ((TextView) user.findViewById(R.id.tvPhoneCode)).getText().toString());

        ((EditText) user.findViewById(R.id.editTextLogin)).setText("1701234567");
        ((EditText) user.findViewById(R.id.editTextPassword)).setText("secret1");
        // The login field holds only the local number; the +49 code comes from the label set
        // above.
        user.findViewById(R.id.buttonLogin).performClick();
        waitFor(user::isFinishing);
    }

    @Test
    public void restoresThePasswordByEmailAndSignsInWithTheNewOne() throws Exception {
        signUpOnServer("dee@example.com", "");
        Activity user = openSignIn();
        user.findViewById(R.id.btnForgotPassword).performClick();
        idle();
        View form = dialogView(((FragmentActivity) user).getSupportFragmentManager(), "login");
        ((EditText) form.findViewById(R.id.etEmail)).setText("dee@example.com");
        form.findViewById(R.id.button_continue).performClick();
        int sent = R.string.instructions_to_reset_your_password_have_been_emailed_to_you_please_check_your_email;
        waitFor(() -> findDialog(sent) != null);
        findDialog(sent).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The e-mail's link leads to the server's reset page, outside the app; the test plays it.
        call("POST", "/end_users/reset_password.json", null, "{\"end_user\":{\"code\":\""
                + AccountState.resetCode(server, "dee@example.com") + "\",\"password\":\"newpass1\"}}");

        // Signing in with the new password depends on the server having accepted the reset with
        // the code it issued for this address.
        AppTestSupport.submitSignIn(user, "dee@example.com", "newpass1");
        waitFor(user::isFinishing);
    }

    @Test
    public void requestsAccessToAClosedAppWithTheCaptcha() {
        server.status().addProperty("is_protection", true);
        server.status().addProperty("can_register", false);
        MainActivity main = AppTestSupport.launch();
        waitFor(() -> main.findViewById(R.id.btnRequestRegistration) != null
                && main.findViewById(R.id.btnRequestRegistration).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.btnRequestRegistration).performClick();
        idle();
        View form = dialogView(fragmentIn(main).getChildFragmentManager(), "LoginRequestAccessFragment");
        waitFor(() -> ((ImageView) form.findViewById(R.id.ivCaptcha)).getDrawable() != null);
        ((EditText) form.findViewById(R.id.etEmail)).setText("eve@example.com");
        ((EditText) form.findViewById(R.id.edit_text_captcha)).setText(AccountState.lastCaptchaText(server));
        form.findViewById(R.id.button_continue).performClick();
        waitFor(() -> ShadowToast.showedToast(main.getString(R.string.permissions_request_success)));
        // The server records each access request; the first entry must carry the e-mail typed into
        // the form.
        assertEquals("eve@example.com", AccountState.accessRequests(server).get(0).get("email").getAsString());
    }

    @Test
    public void theStartCheckSignsOutAUserTheServerNoLongerKnows() {
        server.status().addProperty("is_protection", true);
        UserToken.saveUserToken("token-of-a-removed-user");
        MainActivity main = AppTestSupport.launch();
        waitFor(() -> fragmentIn(main) instanceof LoginFragment);
        assertFalse(UserToken.isAuthorized());
    }

    @Test
    public void editsTheProfileAndShowsItAgain() throws Exception {
        String token = signUpOnServer("fay@example.com", "");
        Activity user = openProfile("fay@example.com");
        tapRow(user, "Profile");
        waitFor(() -> user.findViewById(R.id.tvFirstName) != null && hasText(user.findViewById(R.id.llFirstName), "Ann"));
        user.findViewById(R.id.btnEditProfile).performClick();
        idle();
        Spinner countries = user.findViewById(R.id.spinnerCountry);
        // Waits until the country spinner has a selected item, so the form has finished loading
        // before it is changed.
        waitFor(() -> countries.getSelectedItemPosition() >= 0);
        ((EditText) user.findViewById(R.id.etFirstName)).setText("Anna");
        ((EditText) ((ViewGroup) user.findViewById(R.id.llCustomFields)).getChildAt(0)).setText("Acme");
        user.findViewById(R.id.btnSubmit).performClick();

        // Both conditions are needed: the toast reports the save, and the edit button shows the
        // view mode is back.
        waitFor(() -> ShadowToast.showedToast("Profile updated") && user.findViewById(R.id.btnEditProfile) != null);
        assertTrue(hasText(user.findViewById(R.id.llFirstName), "Anna"));
        assertTrue(hasText(user.findViewById(R.id.llCustomFields), "Acme"));
        assertTrue(call("GET", "/end_users/me.json", token, null).contains("\"first_name\":\"Anna\""));
    }

    @Test
    public void changesThePasswordOnlyWithTheRightCurrentOne() throws Exception {
        String token = signUpOnServer("gus@example.com", "");
        Activity user = openProfile("gus@example.com");
        tapRow(user, "Profile");
        waitFor(() -> user.findViewById(R.id.btnChangePassword) != null);
        user.findViewById(R.id.btnChangePassword).performClick();
        idle();
        View form = dialogView(((FragmentActivity) user).getSupportFragmentManager(), "login");
        ((EditText) form.findViewById(R.id.edit_text_current_password)).setText("wrong-one");
        ((EditText) form.findViewById(R.id.edit_text_new_password)).setText("secret9");
        ((EditText) form.findViewById(R.id.edit_text_confirm_new_password)).setText("secret9");
        form.findViewById(R.id.btnChangePassword).performClick();
        waitFor(() -> ShadowToast.showedToast("Invalid password"));

        ((EditText) form.findViewById(R.id.edit_text_current_password)).setText("secret1");
        form.findViewById(R.id.btnChangePassword).performClick();
        waitFor(() -> ShadowToast.showedToast("The password is changed"));
        // Signs in with the new password directly on the server rather than through the app.
        call("POST", "/end_users/signin.json", null, "{\"login\":\"gus@example.com\",\"password\":\"secret9\"}");
    }

    @Test
    public void showsTheLoyaltyPointsOfTheShop() throws Exception {
        String token = signUpOnServer("hal@example.com", "");
        AccountState.setPoints(server, "hal@example.com", 2, 42);
        // A second shop without settings gives no points and is left out.
        JsonArray gadgets = HomeRoutes.gadgets(server);
        gadgets.add(JsonParser.parseString("{\"id\":99,\"key\":\"take_away\",\"title\":\"Kiosk\",\"position\":99,\"updated_at\":1700000000}"));
        try {
            Activity user = openProfile("hal@example.com");
            // The profile menu row carries the point total in its label, so the row text includes
            // 42.
            tapRow(user, "My points (42)");
            waitFor(() -> user.findViewById(R.id.rvPointDetails) != null
                    && hasText(user.findViewById(R.id.rvPointDetails), "Available points: 42"));
            assertTrue(hasText(user.findViewById(R.id.rvPointDetails), "Shop"));
        } finally {
            gadgets.remove(gadgets.size() - 1);
        }
    }

    @Test
    public void addsEditsAndDeletesADeliveryAddress() throws Exception {
        String token = signUpOnServer("ida@example.com", "");
        Activity user = openProfile("ida@example.com");
        tapRow(user, "My delivery addresses");
        waitFor(() -> user.findViewById(R.id.btnCreateLocation) != null);
        user.findViewById(R.id.btnCreateLocation).performClick();
        ShadowActivity.IntentForResult request = shadowOf(user).getNextStartedActivityForResult();
        Activity editor = AppTestSupport.startActivity(request.intent);
        // fields and values are paired by index, so the two arrays must keep the same order and
        // length.
        int[] fields = {R.id.etTitle, R.id.etCountry, R.id.etRegion, R.id.etCity, R.id.etAddress, R.id.etZip, R.id.etPhone, R.id.etCompanyNumber};
        String[] values = {"Home", "Ireland", "Leinster", "Dublin", "1 Main St", "D01", "+3531234567", "IE1"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) editor.findViewById(fields[i])).setText(values[i]);
        }
        shadowOf(editor).clickMenuItem(R.id.action_save);
        answer(user, request, editor);
        waitFor(() -> hasText(user.findViewById(R.id.rvDeliveryLocations), "1 Main St"));

        // Tapping the existing row opens the same editor for a result, this time loaded with that
        // address.
        tapRow(user, "Home");
        request = shadowOf(user).getNextStartedActivityForResult();
        editor = AppTestSupport.startActivity(request.intent);
        ((EditText) editor.findViewById(R.id.etAddress)).setText("2 Side St");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        answer(user, request, editor);
        waitFor(() -> hasText(user.findViewById(R.id.rvDeliveryLocations), "2 Side St"));
        assertTrue(call("GET", "/end_users/locations.json", token, null).contains("2 Side St"));

        tapRow(user, "Home");
        request = shadowOf(user).getNextStartedActivityForResult();
        editor = AppTestSupport.startActivity(request.intent);
        editor.findViewById(R.id.btnDeleteAddress).performClick();
        idle();
        // Delete asks for confirmation in an alert, and the editor finishes only after its
        // positive button is clicked.
        findDialog(R.string.message_delivery_address_will_be_removed).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        answer(user, request, editor);
        waitFor(() -> !hasText(user.findViewById(R.id.rvDeliveryLocations), "Home"));
        assertEquals("[]", call("GET", "/end_users/locations.json", token, null));
    }

    @Test
    public void linksAndUnlinksFacebookFromTheProfileEditor() throws Exception {
        String token = signUpOnServer("jo@example.com", "");
        Activity user = openProfile("jo@example.com");
        tapRow(user, "Profile");
        waitFor(() -> user.findViewById(R.id.btnEditProfile) != null);
        user.findViewById(R.id.btnEditProfile).performClick();
        waitFor(() -> user.findViewById(R.id.btnFacebook) != null && hasText(user.findViewById(R.id.btnFacebook), "Connect Facebook account"));
        user.findViewById(R.id.btnFacebook).performClick();
        answerFacebookLogin(user, "1001");
        waitFor(() -> hasText(user.findViewById(R.id.btnFacebook), "Disconnect Facebook account"));
        assertTrue(call("GET", "/end_users/me.json", token, null).contains("\"uid\":\"1001\""));

        user.findViewById(R.id.btnFacebook).performClick();
        waitFor(() -> hasText(user.findViewById(R.id.btnFacebook), "Connect Facebook account"));
        assertFalse(call("GET", "/end_users/me.json", token, null).contains("1001"));
    }

    @Test
    public void signsInWithALinkedFacebookAccount() throws Exception {
        String token = signUpOnServer("kim@example.com", "");
        call("PUT", "/end_users/authentications/link/facebook.json", token, "{\"uid\":\"2002\",\"token\":\"fb\"}");
        server.status().addProperty("is_protection", true);
        MainActivity main = AppTestSupport.launch();
        waitFor(() -> main.findViewById(R.id.facebook_button) != null
                && main.findViewById(R.id.facebook_button).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.facebook_button).performClick();
        answerFacebookLogin(main, "2002");
        waitFor(() -> fragmentIn(main) instanceof GadgetListFragment);
        assertTrue(UserToken.isAuthorized());
    }

    // ---------------------------------------------------------------- helpers

    /** The profile menu opens from the home screen: the sign-in screen when signed out. */
    private Activity openSignIn() {
        // Sets the home field that openUserScreen reads.
        home = AppTestSupport.launchHome();
        Activity user = openUserScreen();
        waitFor(() -> user.findViewById(R.id.buttonLogin) != null);
        return user;
    }

    /**
     * Clicks the profile item in home's options menu, then starts by hand the activity that the
     * click asked for, because Robolectric only records the intent.
     */
    private Activity openUserScreen() {
        shadowOf(home).clickMenuItem(R.id.menu_item_profile);
        return AppTestSupport.startActivity(shadowOf(home).getNextStartedActivity());
    }

    /** Signs in with password secret1 from the profile menu, then opens the menu again: the profile menu. */
    private Activity openProfile(String email) {
        home = AppTestSupport.launchHome();
        // signIn runs before the user screen opens, so the screen opened next shows the profile
        // menu instead of the login form.
        AppTestSupport.signIn(home, email, "secret1");
        return openUserScreen();
    }

    /**
     * Waits until a row with the text is inside the container, clicks it and lets the main looper
     * run what the click posted.
     */
    private static void tapRow(Activity activity, String text) {
        waitFor(() -> row(activity.findViewById(R.id.container), text) != null);
        row(activity.findViewById(R.id.container), text).performClick();
        idle();
    }

    /** The row of a list on the screen that shows this text. */
    private static View row(View view, String text) {
        // Depth-first search. Inside a RecyclerView only its direct children, the rows, are tested
        // for the text and returned whole; anywhere else the search recurses into each child. A
        // view that is not a ViewGroup ends the loop at once and gives null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            View found = view instanceof RecyclerView ? (hasText(child, text) ? child : null) : row(child, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View dialogView(FragmentManager manager, String tag) {
        // The tagged fragment must exist and be a DialogFragment. Its view is ready only after the
        // dialog is shown, hence the idle calls before each use.
        return ((DialogFragment) manager.findFragmentByTag(tag)).getView();
    }

    /** Hands the result of a screen opened for a result back to its caller, as Android does when it closes. */
    private static void answer(Activity caller, ShadowActivity.IntentForResult request, Activity callee) {
        // The callee must finish before its result code and intent are final. receiveResult then
        // hands them to the caller's onActivityResult with the original request intent, and idle
        // lets the work it posts run.
        waitFor(callee::isFinishing);
        shadowOf(caller).receiveResult(request.intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        idle();
    }

    /** Facebook's login screen is not here; on success it sets the new access token, as this does. */
    private static void answerFacebookLogin(Activity caller, String userId) {
        // Confirms the tap really launched the SDK's login activity before the token is set in its
        // place.
        assertEquals(FacebookActivity.class.getName(), shadowOf(caller).getNextStartedActivity().getComponent().getClassName());
        // The token string is fb- followed by the user id, so id 1001 gives fb-1001. The remaining
        // arguments are left null, and idle lets the app react to the new current token.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-" + userId, FacebookSdk.getApplicationId(), userId,
                null, null, null, null, null, null));
        idle();
    }

    private static Fragment fragmentIn(FragmentActivity activity) {
        // The fragment now in the container view, or null when there is none.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Signs a user up with password secret1 directly on the server and returns the session token. */
    private static String signUpOnServer(String email, String moreFields) throws Exception {
        // moreFields is spliced in raw after the privacy flag, so it must be empty or start with a
        // comma, as in the phone test. Every user gets the same first and last name and the
        // password secret1. The response must carry a token field.
        String user = call("POST", "/end_users/signup.json", null, "{\"end_user\":{\"email\":\"" + email
                + "\",\"password\":\"secret1\",\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"privacy_policy_accepted\":true"
                + moreFields + "}}");
        return JsonParser.parseString(user).getAsJsonObject().get("token").getAsString();
    }
}
