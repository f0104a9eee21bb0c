package com.lannoren.appmakerstorenative.shop;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.AppTestSupport;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The take-away shop (gadget 2, "Shop": Coffee and Bakery), from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    private static BackendServer server;
    private FragmentActivity shop;

    @BeforeClass
    public static void startServer() {
        server = AppTestSupport.startBackend();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void openShop() {
        shop = (FragmentActivity) AppTestSupport.openGadget(AppTestSupport.launchHome(), "Shop");
        waitFor(() -> list() != null && list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
    }

    @Test
    public void browsesCategoriesAndProducts() {
        assertEquals("Coffee", text(0, R.id.tvTitle));
        list().getChildAt(0).performClick();
        waitFor(() -> list() != null && "Espresso".equals(text(1, android.R.id.text1)));
        assertEquals("Cappuccino", text(2, android.R.id.text1));
    }

    @Test
    public void addsToTheCartAndEditsIt() throws Exception {
        list().getChildAt(0).performClick();
        waitFor(() -> list() != null && "Espresso".equals(text(1, android.R.id.text1)));
        row(1).findViewById(R.id.btnAddToCart).performClick();
        waitFor(() -> cart().contains("\"quantity\":1"));
        waitFor(() -> "1".contentEquals(((TextView) shop.findViewById(R.id.tvCount)).getText()));

        shop.findViewById(R.id.btnCart).performClick();
        waitFor(() -> list() != null && list().getAdapter() != null && list().getAdapter().getItemCount() == 1);
        waitFor(() -> ((TextView) shop.findViewById(R.id.tvTotal)).getText().toString().contains("2.00"));
        row(0).findViewById(R.id.take_away_remove_position).performClick();
        waitFor(() -> !cart().contains("\"quantity\""));
        waitFor(() -> shop.findViewById(android.R.id.empty).isShown());
    }

    @Test
    public void historyShowsAPlacedOrderAndReorderRefillsTheCart() throws Exception {
        String user = call("POST", "/end_users/signup.json", null, "{\"end_user\":{\"email\":\"bo@example.com\",\"password\":\"secret1\",\"first_name\":\"Bo\",\"last_name\":\"Li\",\"privacy_policy_accepted\":true}}");
        String token = com.google.gson.JsonParser.parseString(user).getAsJsonObject().get("token").getAsString();
        String shopPath = "/gadgets/2/take_away";
        call("POST", shopPath + "/cart/products/204/add.json", token, "{}");
        call("PUT", shopPath + "/cart.json", token, "{\"cart\":{\"delivery_type\":\"pick_up\"}}");
        call("POST", shopPath + "/cart/process.json", token, "cart%5Bpayment_solution%5D=cash");
        call("POST", shopPath + "/cart/request_invoice.json", token, "");
        com.lannoren.appmakerstorenative.data.user_realm.UserToken.saveUserToken(token);

        shop.findViewById(R.id.btnHistory).performClick();
        waitFor(() -> orders() != null && orders().getAdapter() != null && orders().getAdapter().getItemCount() == 1);
        orders().layout(0, 0, 320, 480);
        assertTrue(((TextView) orders().getChildAt(0).findViewById(R.id.tvTotal)).getText().toString().contains("3.15"));
        orders().getChildAt(0).findViewById(R.id.btnCart).performClick();
        waitFor(() -> call("GET", shopPath + "/cart.json", token, null).contains("\"quantity\":1"));
    }

    private RecyclerView orders() {
        View screen = shop.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        return screen == null ? null : screen.findViewById(R.id.rvOrders);
    }

    private static String call(String method, String path, String token, String body) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + "/native/api/v17/apps/YOUR_APP_UID" + path).openConnection();
            c.setRequestMethod(method);
            if (token != null) c.setRequestProperty("Authorization", "Token " + token);
            if (body != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            assertEquals(path, 200, c.getResponseCode() == 204 ? 200 : c.getResponseCode());
            return new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private String cart() {
        try (java.io.InputStream in = new java.net.URL(server.baseUrl() + "/native/api/v17/apps/YOUR_APP_UID/gadgets/2/take_away/cart.json?api_session_token="
                + com.lannoren.appmakerstorenative.data.user_realm.SessionToken.getSessionToken()).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private View row(int position) {
        list().scrollToPosition(position);
        list().layout(0, 0, 320, 480);
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private RecyclerView list() {
        View screen = shop.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        return screen == null ? null : screen.findViewById(R.id.rvProducts);
    }

    private String text(int row, int id) {
        View child = row(row);
        TextView view = child == null ? null : child.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    static void waitFor(BooleanSupplier condition) {
        AppTestSupport.waitFor(condition);
    }
}
