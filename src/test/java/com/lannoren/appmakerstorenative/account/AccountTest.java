package com.lannoren.appmakerstorenative.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.lannoren.appmakerstorenative.MainActivity;
import com.lannoren.appmakerstorenative.AppTestSupport;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.ShowUserActivity;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.appmakerstorenative.fragments.GadgetListFragment;
import com.lannoren.appmakerstorenative.fragments.login.LoginFragment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static BackendServer server;

    @BeforeClass
    public static void startServer() {
        server = AppTestSupport.startBackend();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void signOut() {
        UserToken.saveUserToken(null);
        server.status().addProperty("is_protection", false);
    }

    @Test
    public void protectedAppSignsInWithEmailAfterFormAndServerErrors() throws Exception {
        server.status().addProperty("is_protection", true);
        signUpOnServer("ann@example.com", "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> fragmentIn(main) instanceof LoginFragment && main.findViewById(R.id.buttonLogin) != null);

        main.findViewById(R.id.buttonLogin).performClick();
        assertTrue(((EditText) main.findViewById(R.id.editTextLogin)).getError() != null);

        signIn(main, "ann@example.com", "wrong-password");
        waitFor(() -> ShadowToast.showedToast("Invalid login or password"));
        assertFalse(UserToken.isAuthorized());

        signIn(main, "ann@example.com", "secret1");
        waitFor(() -> fragmentIn(main) instanceof GadgetListFragment);
        assertTrue(UserToken.isAuthorized());
    }

    @Test
    public void signUpFromTheProfileMenuSendsTheCustomFieldAndSignsIn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> fragmentIn(main) instanceof GadgetListFragment);
        shadowOf(main).clickMenuItem(R.id.menu_item_profile);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ShowUserActivity user = Robolectric.buildActivity(ShowUserActivity.class, intent).setup().get();
        waitFor(() -> user.findViewById(R.id.rbNewCustomer) != null);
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
        String me = get("/end_users/me.json", UserToken.getStaticToken());
        assertTrue(me, me.contains("\"first_name\":\"Bob\"") && me.contains("\"value\":\"Acme\""));
    }

    private String get(String path, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl()
                + "/native/api/v17/apps/YOUR_APP_UID" + path).openConnection();
        connection.setRequestProperty("Authorization", "Token " + token);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void signIn(Activity screen, String email, String password) {
        if (screen.findViewById(R.id.tvPhoneCode).getVisibility() == View.VISIBLE) {
            screen.findViewById(R.id.btnLoginType).performClick();
        }
        ((EditText) screen.findViewById(R.id.editTextLogin)).setText(email);
        ((EditText) screen.findViewById(R.id.editTextPassword)).setText(password);
        screen.findViewById(R.id.buttonLogin).performClick();
    }

    private static Fragment fragmentIn(AppCompatActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private String signUpOnServer(String email, String password) throws Exception {
        String body = "{\"end_user\":{\"email\":\"" + email + "\",\"password\":\"" + password
                + "\",\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"privacy_policy_accepted\":true}}";
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl()
                + "/native/api/v17/apps/YOUR_APP_UID/end_users/signup.json").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met; last toast: " + ShadowToast.getTextOfLatestToast(), condition.getAsBoolean());
    }
}
