/*
 * Drives take-away checkout and the promo menu through the UI against the test backend, then reads
 * the results back from the backend's HTTP API. Most tests first sign up a fresh user. They put
 * one cappuccino in the cart through openOrderForm, choose pick-up or delivery, fill the form with
 * fillIn and press continue. They then answer the payment step for the chosen solution and compare
 * the orders stored on the server. The shop field holds the test's one shop activity, and screen,
 * text and form each read whichever fragment currently sits in its container, returning null so
 * that waits can poll them.
 */
package com.lannoren.appmakerstorenative.shop;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannoren.appmakerstorenative.AppTestSupport;
import com.lannoren.appmakerstorenative.BackendTestCase;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.OrderItem;
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.appmakerstorenative.gadgets.take_away.payment.StripeDialogFragment;
import com.lannoren.appmakerstorenative.gadgets.take_away.process_order.PaymentSolution;
import com.lannoren.appmakerstorenative.gadgets.take_away.process_order.TakeAwayProcessOrderFragment;
import com.midtrans.sdk.corekit.core.MidtransSDK;
import com.midtrans.sdk.corekit.models.TransactionResponse;
import com.midtrans.sdk.corekit.models.snap.TransactionResult;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowActivity;

import backend.AccountState;

import static com.lannoren.appmakerstorenative.AppTestSupport.idle;
import static com.lannoren.appmakerstorenative.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Take-away checkout (order form, payment, confirmation, order details) and the promo menu, from MainActivity. */
@RunWith(CheckoutTest.Runner.class)
public class CheckoutTest extends BackendTestCase {
    /**
     * Path prefix of the take-away gadget on the backend; the cart, product and payment endpoints
     * all sit under it.
     */
    private static final String SHOP = "/gadgets/2/take_away";
    /**
     * Message the form shows once an order is stored; tests wait for it before reading orders.
     */
    private static final String SUBMITTED = "Thank you, your order has been received.";
    /**
     * The shop activity, set by openShop or, in the promo test, from the started intent. screen,
     * text and form all read from it.
     */
    private FragmentActivity shop;
    /**
     * Session token of the user signUp created, used for direct API calls and saved into the app
     * by openShop.
     */
    private String token;
    /**
     * Unique address of that user, needed when setting the user's points on the server.
     */
    private String email;

    @Test
    public void fillsInTheOrderForDeliveryAndPlacesIt() {
        // Stores a delivery location on the server before the form opens, so that the location
        // list has exactly one entry.
        call("POST", "/end_users/locations.json", signUp(), "{\"title\":\"Home\",\"address\":\"1 Rue Neuve\",\"city\":\"Lyon\"}");
        openOrderForm();
        // Chooses delivery, waits for the saved location, and presses continue twice to get
        // through the delivery steps.
        screen().findViewById(R.id.btnChooseDeliveryType).performClick();
        idle();
        screen().findViewById(R.id.btnDeliveryType).performClick();
        RecyclerView locations = screen().findViewById(R.id.rvDeliveryLocations);
        waitFor(() -> locations.getAdapter().getItemCount() == 1);
        screen().findViewById(R.id.btnContinue).performClick();
        idle();
        screen().findViewById(R.id.btnContinue).performClick();
        // Waits for the custom-option dropdowns, then picks the second entry of the first
        // dropdown.
        waitFor(() -> screen().findViewById(R.id.llDropDowns) != null);
        ((Spinner) screen().findViewById(R.id.llDropDowns).findViewById(R.id.spinner)).setSelection(1);

        // The discount chooser is started for a result. The test starts it itself, taps the first
        // discount, and hands the chooser's result back to the shop.
        screen().findViewById(R.id.btnAdditionalDiscount).performClick();
        Intent chooserIntent = shadowOf(shop).getNextStartedActivityForResult().intent;
        Activity chooser = AppTestSupport.startActivity(chooserIntent);
        ListView discounts = chooser.findViewById(android.R.id.list);
        discounts.performItemClick(null, 0, 0);
        shadowOf(shop).receiveResult(chooserIntent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        fillIn("cash");
        // Waits for the total reached after the delivery, option and discount choices.
        waitFor(() -> text(R.id.tvTotalPay).equals("5.64 EUR"));

        screen().findViewById(R.id.btnContinue).performClick();
        waitFor(() -> SUBMITTED.equals(text(R.id.tvMessage)));
        // The stored order carries the form's choices: the total, the delivery address, the
        // option, the custom field and the comment.
        JsonObject order = orders().get(0).getAsJsonObject();
        assertEquals(5.64, order.get("total_price").getAsDouble(), 0.001);
        assertEquals("delivery", order.get("delivery_type").getAsString());
        assertEquals("1 Rue Neuve", order.getAsJsonObject("delivery_location").get("address").getAsString());
        assertEquals("Wooden set", order.getAsJsonArray("custom_options").get(0).getAsJsonObject().get("option_name").getAsString());
        assertEquals("Bo", order.getAsJsonArray("custom_fields").get(0).getAsJsonObject().get("value").getAsString());
        assertEquals("No sugar", order.get("text").getAsString());

        // Sharing the confirmation goes through a chooser whose wrapped intent carries text that
        // begins with the shop's name.
        screen().findViewById(R.id.btnShare).performClick();
        Intent share = shadowOf(shop).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("I ordered from Shop"));
    }

    @Test
    public void requiredFieldsAreRefusedBeforeSending() {
        signUp();
        openOrderForm();
        // Pressing continue with nothing chosen first asks for a delivery type.
        screen().findViewById(R.id.btnContinue).performClick();
        idle();
        assertTrue(AppTestSupport.findDialog(R.string.please_choose_delivery_type) != null);

        // With pick-up chosen, the empty required custom field is flagged and the form stays on
        // screen.
        choosePickUp();
        screen().findViewById(R.id.btnContinue).performClick();
        idle();
        ViewGroup fields = screen().findViewById(R.id.llCustomFields);
        assertEquals("This field is required", ((MaterialEditText) fields.getChildAt(0)).getError().toString());
        assertTrue(form().getView() == screen());
        // The server cart has no pick-up delivery type, so the form's choices were not sent.
        assertTrue(!call("GET", SHOP + "/cart.json", token, null).contains("pick_up"));
    }

    @Test
    public void paysByEachPaymentSolutionTheShopOffers() {
        signUp();
        // Sets the new user's points on the server before any order is placed.
        AccountState.setPoints(server, email, 2, 100);
        // The same user orders once per solution, each time with a newly added cappuccino in the
        // cart.
        String[] solutions = {"invoice", "card_delivery", "points", "midtrans"};
        for (int i = 0; i < solutions.length; i++) {
            String solution = solutions[i];
            openOrderForm();
            choosePickUp();
            fillIn(solution);
            // Clearing the singleton lets the wait below see the instance this order creates, not
            // one left from an earlier round.
            MidtransSDK.instance = null;
            screen().findViewById(R.id.btnContinue).performClick();
            if (solution.equals("midtrans")) {
                waitFor(() -> MidtransSDK.getInstance() != null);
                // Ends the SDK's flow with a success result for this order.
                MidtransSDK.getInstance().finishTransaction(new TransactionResult(new TransactionResponse("T1", "Success"), "success", false));
                // Midtrans reports the payment to the merchant's server.
                call("POST", SHOP + "/cart/midtrans/notification.json", null, "{\"order_id\":\""
                        + MidtransSDK.getInstance().getTransactionRequest().getOrderId() + "\",\"transaction_status\":\"settlement\"}");
            }
            waitFor(() -> SUBMITTED.equals(text(R.id.tvMessage)));
            JsonArray orders = orders();
            // Each round adds one order and the newest comes first, so index 0 must carry this
            // round's solution.
            assertEquals(i + 1, orders.size());
            assertEquals(solution, orders.get(0).getAsJsonObject().get("payment_solution").getAsString());
            // Back leaves the confirmation, so that the next round's openOrderForm starts from the
            // shop.
            shop.onBackPressed();
            idle();
        }
    }

    @Test
    public void midtransGetsTheCartTotalAndACancelledPaymentStoresNoOrder() {
        // Reset so that the wait below sees the instance this order creates.
        MidtransSDK.instance = null;
        continueToPayBy("midtrans");
        waitFor(() -> MidtransSDK.getInstance() != null);
        // The gross amount handed to the SDK equals the cart total of one cappuccino, 3.15.
        assertEquals(3.15, MidtransSDK.getInstance().getTransactionRequest().getGrossAmount(), 0.001);
        // A canceled result with no response must show the cancel message and store no order.
        MidtransSDK.getInstance().finishTransaction(new TransactionResult(null, null, true));
        waitFor(() -> "Transaction Canceled".equals(text(R.id.tvMessage)));
        assertEquals(0, orders().size());
    }

    @Test
    public void paysWithPayPal() throws Exception {
        signUp();
        openOrderForm();
        choosePickUp();
        fillIn("paypal");
        screen().findViewById(R.id.btnContinue).performClick();
        // Holder for the PayPal intent. While polling, started activities other than
        // PaymentActivity are taken from the queue and skipped.
        Intent[] started = new Intent[1];
        waitFor(() -> {
            ShadowActivity.IntentForResult next = shadowOf(shop).getNextStartedActivityForResult();
            if (next != null && new ComponentName(shop, PaymentActivity.class).equals(next.intent.getComponent())) {
                started[0] = next.intent;
            }
            return started[0] != null;
        });
        Intent paypal = started[0];
        // Reads back the payment the app built from the intent; its description names the item and
        // its quantity.
        PayPalPayment payment = paypal.getParcelableExtra("com.paypal.android.sdk.payment");
        assertEquals("Cappuccino x1", payment.toJSONObject().getString("short_description"));
        // The confirmation and proof types have non-public constructors, so reflection builds the
        // confirmation that PaymentActivity would return.
        java.lang.reflect.Constructor<ProofOfPayment> proof = ProofOfPayment.class.getDeclaredConstructor(String.class, String.class, String.class, String.class, String.class);
        java.lang.reflect.Constructor<PaymentConfirmation> confirmation = PaymentConfirmation.class.getDeclaredConstructor(String.class, PayPalPayment.class, ProofOfPayment.class);
        proof.setAccessible(true);
        confirmation.setAccessible(true);
        Intent result = new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION,
                confirmation.newInstance("live", payment, proof.newInstance("approved", "PAY-1", "2026-12-14T00:00:00Z", "sale", "TX-1")));
        // Delivered as the activity's OK result, the confirmation makes the app submit the order
        // with the proof's payment id as its payment proof.
        shadowOf(shop).receiveResult(paypal, Activity.RESULT_OK, result);
        waitFor(() -> SUBMITTED.equals(text(R.id.tvMessage)));
        JsonObject order = orders().get(0).getAsJsonObject();
        assertEquals("paypal", order.get("payment_solution").getAsString());
        assertEquals("PAY-1", order.get("payment_proof").getAsString());
    }

    @Test
    public void paysByCardWithTheTokenStripeHandsBack() {
        DialogFragment stripe = openCardDialog();
        // Stripe's server is not here: the test hands the card dialog's caller the token as the dialog does on Stripe's answer.
        stripe.getTargetFragment().onActivityResult(StripeDialogFragment.Companion.getSTRIPE_DIALOG_REQUEST_CODE(), Activity.RESULT_OK,
                new Intent().putExtra(StripeDialogFragment.Companion.getSTRIPE_TOKEN_ARG(), "tok_1"));
        stripe.dismiss();
        waitFor(() -> SUBMITTED.equals(text(R.id.tvMessage)));
        JsonObject order = orders().get(0).getAsJsonObject();
        assertEquals("stripe", order.get("payment_solution").getAsString());
        assertEquals("tok_1", order.get("payment_proof").getAsString());
    }

    @Test
    public void cancelledCardPaymentLeavesTheOrderUnconfirmed() {
        Fragment stripe = openCardDialog();
        // Cancel in the card dialog shows the cancel message; no order is stored and the
        // cappuccino stays in the cart.
        stripe.getView().findViewById(com.bikinapp.apps.appSTIETenggarong.R.id.btnCancel).performClick();
        waitFor(() -> "Payment canceled".equals(text(R.id.tvMessage)));
        assertEquals(0, orders().size());
        assertTrue(call("GET", SHOP + "/cart.json", token, null).contains("\"quantity\":1"));
    }

    @Test
    public void orderDetailsShowItsItemsOptionsAndDelivery() {
        signUp();
        // The order is built entirely through the API: add the product, set delivery, an option
        // and a custom field, process with cash, then request an invoice.
        call("POST", SHOP + "/cart/products/204/add.json", token, "{}");
        call("PUT", SHOP + "/cart.json", token, "{\"cart\":{\"delivery_type\":\"delivery\",\"delivery_location\":{\"id\":1,\"address\":\"1 Rue Neuve\"},"
                + "\"options\":{\"1\":12},\"custom_fields\":{\"2\":\"Bo\"}}}");
        // Form-encoded body, cart[payment_solution]=cash with the brackets percent-encoded.
        call("POST", SHOP + "/cart/process.json", token, "cart%5Bpayment_solution%5D=cash");
        call("POST", SHOP + "/cart/request_invoice.json", token, "");
        openShop();
        shop.findViewById(R.id.btnHistory).performClick();
        // Waits for the history list to hold exactly the one order.
        waitFor(() -> screen().findViewById(R.id.rvOrders) != null && ((RecyclerView) screen().findViewById(R.id.rvOrders)).getAdapter().getItemCount() == 1);
        RecyclerView orders = screen().findViewById(R.id.rvOrders);
        // A RecyclerView creates its child views only during layout, so it is laid out before its
        // first row is tapped.
        orders.layout(0, 0, 320, 480);
        orders.getChildAt(0).performClick();
        waitFor(() -> screen().findViewById(R.id.llPricesContainer) != null);
        View details = screen();
        assertTrue(AppTestSupport.hasText(details, "Cappuccino (1)"));
        assertTrue(AppTestSupport.hasText(details, "Wooden set"));
        // The custom field shows as its label, a colon and its value, followed by a newline.
        assertTrue(AppTestSupport.hasText(details, "Name on the cup: Bo\n"));
        assertTrue(AppTestSupport.hasText(details, shop.getString(R.string.take_away_delivery_name_delivery)));
        assertTrue(AppTestSupport.hasText(details, shop.getString(R.string.take_away_payment_names_cash)));
    }

    @Test
    public void anOrderItemStaysAvailableWhenTheOrderFormIsRestored() {
        // An available item written to a parcel and read back must still be available.
        OrderItem item = new OrderItem();
        item.available = true;
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds, so that reading starts at the first byte written.
        parcel.setDataPosition(0);
        assertTrue(OrderItem.CREATOR.createFromParcel(parcel).available);
    }

    @Test
    public void promoMenuShowsNewestDiscountedAndHotWithTheirCart() {
        FragmentActivity promo = (FragmentActivity) AppTestSupport.openGadget(AppTestSupport.launchHome(), "Offers");
        // The promo gadget lists a shop row alongside product rows.
        waitFor(() -> promoRow(promo, "Shop") != null && promoRow(promo, "Croissant") != null);
        SearchView search = (SearchView) ((Toolbar) promo.findViewById(R.id.action_bar)).getMenu().findItem(R.id.search).getActionView();
        // Submitting a search narrows the list to the cappuccino row, which shows 3.15 3.50 €, and
        // drops the shop row.
        search.setQuery("Cappuccino", true);
        waitFor(() -> promoRow(promo, "Shop") == null && promoRow(promo, "3.15 3.50 €") != null);
        // Clearing the query without submitting brings the shop row back.
        search.setQuery("", false);
        waitFor(() -> promoRow(promo, "Shop") != null);
        RecyclerView tabs = promo.findViewById(R.id.rvTabs);
        // The tabs are laid out so that their children exist. The third tab lists espresso but not
        // croissant, and after going back the second lists cappuccino but not espresso.
        tabs.layout(0, 0, 320, 100);
        tabs.getChildAt(2).performClick();
        waitFor(() -> promoRow(promo, "Espresso") != null);
        assertTrue(promoRow(promo, "Croissant") == null);
        promo.onBackPressed();
        idle();
        // After back, the tabs are looked up and laid out again before the next tap.
        tabs = promo.findViewById(R.id.rvTabs);
        tabs.layout(0, 0, 320, 100);
        tabs.getChildAt(1).performClick();
        waitFor(() -> promoRow(promo, "Cappuccino") != null);
        assertTrue(promoRow(promo, "Espresso") == null);

        // The shop row's cart button starts the shop activity. Storing it in shop lets screen()
        // check that the cart shows its empty view.
        promoRow(promo, "Shop").findViewById(R.id.btnCart).performClick();
        shop = (FragmentActivity) AppTestSupport.startActivity(shadowOf(promo).getNextStartedActivity());
        waitFor(() -> screen() != null && screen().findViewById(android.R.id.empty).isShown());
    }

    @Test
    public void addsAProductFromTheOffersOnceToItsShopsCart() {
        // Clears both static tokens, so the product goes into the cart of the session token read
        // below.
        UserToken.setStaticToken(null);
        SessionToken.clearStaticToken();
        FragmentActivity promo = (FragmentActivity) AppTestSupport.openGadget(AppTestSupport.launchHome(), "Offers");
        waitFor(() -> promoRow(promo, "Croissant") != null);
        promoRow(promo, "Croissant").findViewById(R.id.btnAddToCart).performClick();
        // The cart for that session is read through a URL parameter instead of a user token.
        String cart = SHOP + "/cart.json?api_session_token=" + SessionToken.getSessionToken();
        waitFor(() -> call("GET", cart, null, null).contains("Croissant"));
        idle();
        // After one tap, the row's in-cart count is 1 and the server cart holds quantity 1, so the
        // product was added exactly once.
        assertEquals("1", ((TextView) promoRow(promo, "Croissant").findViewById(R.id.tvCountInCart)).getText().toString());
        assertTrue(call("GET", cart, null, null).contains("\"quantity\":1"));
    }

    /** card.io's classes (which PayPal looks up) come without stack map frames; instrumenting them has the frames computed, else they fail verification. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> c) throws InitializationError {
            super(c);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod m) {
            // Keeps each test method's default configuration and adds io.card to the packages
            // Robolectric instruments.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(m)).addInstrumentedPackage("io.card").build();
        }
    }

    // ---------------------------------------------------------------- steps

    /** Signs a new user up on the server and returns the session token. */
    private String signUp() {
        // nanoTime varies between calls, so each call signs up a different user on the same
        // server.
        email = "buyer" + System.nanoTime() + "@example.com";
        String user = call("POST", "/end_users/signup.json", null, "{\"end_user\":{\"email\":\"" + email
                + "\",\"password\":\"secret1\",\"first_name\":\"Bo\",\"last_name\":\"Li\",\"privacy_policy_accepted\":true}}");
        // The signup answer is JSON; its token field is kept for API calls and for openShop.
        token = JsonParser.parseString(user).getAsJsonObject().get("token").getAsString();
        return token;
    }

    private void openShop() {
        // The shop opens only once per test; later calls reuse the same activity and its fragment
        // stack.
        if (shop == null) {
            com.lannoren.appmakerstorenative.MainActivity main = AppTestSupport.launchHome();
            // The token is saved before the shop gadget opens, so the shop starts with this user
            // signed in.
            UserToken.saveUserToken(token);
            shop = (FragmentActivity) AppTestSupport.openGadget(main, "Shop");
        }
    }

    /** Puts a cappuccino in the signed-in user's cart, opens the cart and goes on to the order form. */
    private void openOrderForm() {
        // Adds the product through the API before the cart is opened, so the cart screen already
        // holds it.
        call("POST", SHOP + "/cart/products/204/add.json", token, "{}");
        openShop();
        shop.findViewById(R.id.btnCart).performClick();
        // Waits until the cart total shows 3.15, the price of one cappuccino, before going on.
        waitFor(() -> text(R.id.tvTotal) != null && text(R.id.tvTotal).contains("3.15"));
        screen().findViewById(R.id.btnContinue).performClick();
        // The form is ready once its fragment has a view and its continue button is enabled.
        waitFor(() -> form() != null && form().getView() != null && screen().findViewById(R.id.btnContinue).isEnabled());
    }

    private void choosePickUp() {
        // Opens the delivery choice, picks pick-up and continues; the step is done when the form's
        // view is back on top.
        screen().findViewById(R.id.btnChooseDeliveryType).performClick();
        idle();
        screen().findViewById(R.id.btnPickupType).performClick();
        screen().findViewById(R.id.btnContinue).performClick();
        waitFor(() -> form() != null && form().getView() == screen());
    }

    /** Writes the comment and the name on the cup and chooses the payment solution. */
    private void fillIn(String solution) {
        ((EditText) screen().findViewById(R.id.etBlockText)).setText("No sugar");
        ((EditText) ((ViewGroup) screen().findViewById(R.id.llCustomFields)).getChildAt(0)).setText("Bo");
        // Selects the spinner row whose payment solution has this alias; if no alias matches, the
        // selection stays as it was.
        Spinner payments = screen().findViewById(R.id.spinnerPaymentSolution);
        for (int i = 0; i < payments.getCount(); i++) {
            if (solution.equals(((PaymentSolution) payments.getItemAtPosition(i)).getAlias())) {
                payments.setSelection(i);
            }
        }
        // Idles so the selection listeners have run before the caller presses continue.
        idle();
    }

    // ---------------------------------------------------------------- reading the screen and the server

    private Fragment form() {
        // The process-order fragment, found by its tag, or null before the form has been opened.
        return shop.getSupportFragmentManager().findFragmentByTag(TakeAwayProcessOrderFragment.Companion.getTAG_FRAGMENT_PROCESS_ORDER());
    }

    private View screen() {
        // Whichever fragment is in the container right now, or null if there is none, so that
        // waits can poll before any screen exists.
        Fragment top = shop.getSupportFragmentManager().findFragmentById(R.id.container);
        return top == null ? null : top.getView();
    }

    private String text(int id) {
        View screen = screen();
        TextView view = screen == null ? null : screen.findViewById(id);
        // Null when there is no screen or no view with this id, which waits treat as not ready
        // yet.
        return view == null ? null : view.getText().toString();
    }

    private static View promoRow(FragmentActivity promo, String text) {
        RecyclerView list = promo.findViewById(R.id.rvProducts);
        // Null until both the list and its adapter exist, so that waits can poll.
        if (list == null || list.getAdapter() == null) {
            return null;
        }
        // Lays the list out 4000 px tall so that every row gets a child view, because a
        // RecyclerView creates children only during layout.
        list.layout(0, 0, 320, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppTestSupport.hasText(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Signs up, fills in a pick-up order paid by this payment solution and continues to the payment. */
    private void continueToPayBy(String solution) {
        // Each call signs up a new user first, so the cart and the orders start empty.
        signUp();
        openOrderForm();
        choosePickUp();
        fillIn(solution);
        screen().findViewById(R.id.btnContinue).performClick();
    }

    /** Goes on to the Stripe card dialog with a pick-up order paid by card. */
    private DialogFragment openCardDialog() {
        continueToPayBy("stripe");
        // The card dialog is found by its tag once the payment step has shown it.
        waitFor(() -> shop.getSupportFragmentManager().findFragmentByTag("StripeDialogFragment") != null);
        return (DialogFragment) shop.getSupportFragmentManager().findFragmentByTag("StripeDialogFragment");
    }

    /** The user's orders as the server keeps them, newest first. */
    private JsonArray orders() {
        // The signed-in user's orders for all periods, taken from the orders array in the server's
        // answer.
        return JsonParser.parseString(call("GET", "/end_users/orders/period/all.json", token, null)).getAsJsonObject().getAsJsonArray("orders");
    }
}
