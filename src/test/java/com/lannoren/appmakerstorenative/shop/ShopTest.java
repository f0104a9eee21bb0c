/*
 * Drives the take-away shop screen through Robolectric while it talks to the backend at
 * server.baseUrl(). Before each test, openShop clears the static user and session tokens, opens
 * the gadget from the home screen and waits for the first list to fill. Each test then taps rows,
 * buttons and menu items and polls with waitFor until the views, or the cart JSON read from the
 * server, show the expected state. The current screen is always the view of the fragment in
 * R.id.container, so helpers look it up again on every poll instead of holding on to it.
 */
package com.lannoren.appmakerstorenative.shop;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.data.user_realm.SessionToken;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.appmakerstorenative.fragments.ZoomImageViewerFragment;
import com.lannoren.appmakerstorenative.gadgets.take_away.details.EditCustomPriceDialog;
import com.rengwuxian.materialedittext.MaterialEditText;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.AppTestSupport;
import com.lannoren.appmakerstorenative.BackendTestCase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The take-away shop (gadget 2, "Shop": Coffee and Bakery), from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest extends BackendTestCase {
    /**
     * The activity opened in openShop; every helper reaches views and fragments through it, and it
     * is replaced before each test.
     */
    private FragmentActivity shop;

    @Before
    public void openShop() {
        // A new process: no signed-in user and no cart session in memory.
        UserToken.setStaticToken(null);
        SessionToken.clearStaticToken();
        // The cast to FragmentActivity is needed because the helpers use getSupportFragmentManager
        // to find the current screen.
        shop = (FragmentActivity) AppTestSupport.openGadget(AppTestSupport.launchHome(), "Shop");
        // Requiring at least one row means the top-level categories have loaded before any test
        // reads or taps a row.
        waitFor(() -> list() != null && list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
    }

    @Test
    public void browsesCategoriesAndProducts() {
        // Category rows carry their name in tvTitle, while product rows, checked below, carry it
        // in android.R.id.text1.
        assertEquals("Coffee", text(0, R.id.tvTitle));
        list().getChildAt(0).performClick();
        // In a product level the first product is read at adapter position 1, and every product
        // check in this class uses the same offset.
        waitFor(() -> list() != null && "Espresso".equals(text(1, android.R.id.text1)));
        assertEquals("Cappuccino", text(2, android.R.id.text1));
        // A level of products shows a grid until the user picks the list view.
        assertTrue(list().getLayoutManager() instanceof GridLayoutManager);
        // Calls the activity's menu handling directly with the toolbar item, just as a tap on that
        // item would.
        shop.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(R.id.take_away_view_mode));
        // Cappuccino stays at position 2 after the switch, so changing the layout keeps the same
        // adapter content.
        assertFalse(list().getLayoutManager() instanceof GridLayoutManager);
        assertEquals("Cappuccino", text(2, android.R.id.text1));
    }

    @Test
    public void loadsTheNextPageAtTheEndOfALongCategory() {
        // Passing this::list lets tap look the list up again on each poll, because the screen can
        // be swapped while it waits.
        tap(this::list, "Tea");
        // Position n shows "Tea no. n", so at least 21 rows with "Tea no. 1" at position 1 means
        // the first page is in.
        waitFor(() -> list() != null && list().getAdapter().getItemCount() >= 21 && "Tea no. 1".equals(text(1, android.R.id.text1)));
        // Scrolling far past the end reaches the last row, which is what triggers loading the next
        // page.
        list().scrollBy(0, 100000);
        // Exactly 22 rows means the next page added one product, "Tea no. 21", at position 21.
        waitFor(() -> list().getAdapter().getItemCount() == 22 && "Tea no. 21".equals(text(21, android.R.id.text1)));
    }

    @Test
    public void searchesTheShopsProducts() {
        MenuItem search = menu(R.id.search);
        // The action view has to be expanded before its SearchView accepts a query.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("muffin", false);
        // setQuery with submit false only changes the text, so the single result at position 0
        // comes from the screen reacting to typed text.
        waitFor(() -> list().getAdapter().getItemCount() == 1 && "Blueberry muffin".equals(text(0, android.R.id.text1)));
    }

    @Test
    public void goesToTheNextAndPreviousCategoryAndPicksOne() {
        tap(this::list, "Coffee");
        waitFor(() -> list() != null && "Espresso".equals(text(1, android.R.id.text1)));
        // true drags the finger upward, which moves to the next category; here that is Bakery,
        // whose first product is Croissant.
        swipe(list(), true);
        waitFor(() -> "Croissant".equals(text(1, android.R.id.text1)));
        assertEquals("Bakery", ((TextView) shop.findViewById(R.id.llCategoryPicker).findViewById(R.id.tvSubtitle)).getText().toString());
        swipe(list(), false);
        waitFor(() -> "Espresso".equals(text(1, android.R.id.text1)));

        // The picker starts an activity for a result. Robolectric only records that intent, so the
        // test starts the chooser itself.
        shop.findViewById(R.id.llCategoryPicker).performClick();
        Intent request = shadowOf(shop).getNextStartedActivityForResult().intent;
        FragmentActivity chooser = (FragmentActivity) AppTestSupport.startActivity(request);
        // Both the category and the subcategory fragments use rvCategories for their lists, so
        // each tap names its fragment explicitly.
        tap(() -> chooser.getSupportFragmentManager().findFragmentById(R.id.categoryFragment).getView().findViewById(R.id.rvCategories), "Tea");
        tap(() -> chooser.getSupportFragmentManager().findFragmentById(R.id.subcategoryFragment).getView().findViewById(R.id.rvCategories), "Tea");
        // Picking the subcategory ends the chooser, which makes its result code and intent
        // available to hand back.
        assertTrue(chooser.isFinishing());
        // Delivers the chooser's result to the shop, as the framework would on return, and the
        // shop then opens the Tea products.
        shadowOf(shop).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        waitFor(() -> "Tea no. 1".equals(text(1, android.R.id.text1)));
    }

    @Test
    public void detailsAddTheChosenSizeAndRemoveIt() {
        openProduct("Coffee", "Espresso");
        View details = screen();
        Spinner sizes = details.findViewById(R.id.spinnerPrice);
        // Espresso offers two sizes; index 1 is the size named "Double" in the cart.
        assertEquals(2, sizes.getAdapter().getCount());
        sizes.setSelection(1);
        details.findViewById(R.id.btnAddToCart).performClick();
        // cart() returns raw JSON, so these checks look for substrings rather than parsing the
        // response.
        waitFor(() -> cart().contains("\"name\":\"Double\"") && cart().contains("\"total_price\":2.8"));
        // Both the counter on the details screen and the toolbar badge tvCount must show the
        // single unit.
        waitFor(() -> "1".contentEquals(((TextView) details.findViewById(R.id.tvCountInCart)).getText())
                && "1".contentEquals(((TextView) shop.findViewById(R.id.tvCount)).getText()));
        details.findViewById(R.id.btnRemoveFromCart).performClick();
        // Removing the last unit asks for confirmation first, and the positive button confirms the
        // removal.
        confirmRemoval().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // No "quantity" key left in the cart JSON means no position remains.
        waitFor(() -> !cart().contains("\"quantity\""));
        waitFor(() -> !details.findViewById(R.id.tvCountInCart).isShown() && !shop.findViewById(R.id.tvCount).isShown());
    }

    @Test
    public void detailsAddTheChosenSubProducts() {
        openProduct("Coffee", "Cappuccino");
        // The sub-product radio buttons are found by the plain ids 21 and 22 rather than by R ids.
        RadioButton oatMilk = screen().findViewById(21);
        // The label joins the option name and its price with the currency.
        assertEquals("Oat milk - 0.40 EUR", oatMilk.getText().toString());
        oatMilk.performClick();
        screen().findViewById(22).performClick();
        screen().findViewById(R.id.btnAddToCart).performClick();
        waitFor(() -> cart().contains("\"total_price\":4.15"));
    }

    @Test
    public void customPriceMustBeAboveZeroAndIsCharged() {
        openProduct("Bakery", "Croissant");
        // Croissant has no fixed price, so the first add opens EditCustomPriceDialog instead of
        // adding to the cart.
        screen().findViewById(R.id.btnAddToCart).performClick();
        waitFor(() -> shop.getSupportFragmentManager().findFragmentByTag(EditCustomPriceDialog.Companion.getTAG()) != null);
        Fragment dialog = shop.getSupportFragmentManager().findFragmentByTag(EditCustomPriceDialog.Companion.getTAG());
        MaterialEditText price = dialog.getView().findViewById(R.id.etPrice);
        price.setText("0");
        dialog.getView().findViewById(R.id.btnSubmit).performClick();
        // A zero price leaves the dialog open and shows the error on the field.
        assertEquals(shop.getString(R.string.zero_price_is_not_allowed), String.valueOf(price.getError()));
        price.setText("2.5");
        dialog.getView().findViewById(R.id.btnSubmit).performClick();
        // A valid price closes the dialog, and the details screen then shows it with two decimals,
        // as "2.50".
        waitFor(() -> !dialog.isAdded());
        assertEquals("2.50", ((TextView) screen().findViewById(R.id.tvPrice)).getText().toString());
        // The second add uses the entered price, so the cart total becomes 2.5.
        screen().findViewById(R.id.btnAddToCart).performClick();
        waitFor(() -> cart().contains("\"total_price\":2.5"));
    }

    @Test
    public void detailsGoToTheNextAndPreviousProductZoomAndShare() {
        openProduct("Coffee", "Espresso");
        // Swiping the details scroll view moves between the products of the level, Espresso to
        // Cappuccino and back.
        swipe(screen().findViewById(R.id.scrollView), true);
        waitFor(() -> "Cappuccino".contentEquals(((TextView) screen().findViewById(R.id.tvTitle)).getText()));
        swipe(screen().findViewById(R.id.scrollView), false);
        waitFor(() -> "Espresso".contentEquals(((TextView) screen().findViewById(R.id.tvTitle)).getText()));

        // null only taps the picture, which opens the image viewer in a new activity that the test
        // starts itself.
        swipe(screen().findViewById(R.id.ivPicture), null);
        FragmentActivity viewer = (FragmentActivity) AppTestSupport.startActivity(shadowOf(shop).getNextStartedActivity());
        assertTrue(viewer.getSupportFragmentManager().getFragments().get(0) instanceof ZoomImageViewerFragment);

        shop.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(R.id.menu_item_share));
        // The share item starts a chooser; the actual send intent is wrapped inside it under
        // EXTRA_INTENT.
        Intent send = shadowOf(shop).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the web link to this gadget's product.
        assertEquals("http://apps.mobile-builder.example/appm/YOUR_APP_ID/#!/take_away/2/item/203", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void fastButtonsAddAndRemoveAndTheBadgeFollows() {
        tap(this::list, "Coffee");
        waitFor(() -> list() != null && "Espresso".equals(text(1, android.R.id.text1)));
        // Each product row has its own add and remove buttons, so items can be added without
        // opening the details screen.
        row(1).findViewById(R.id.btnAddToCart).performClick();
        waitFor(() -> cart().contains("\"quantity\":1") && "1".contentEquals(((TextView) row(1).findViewById(R.id.tvCountInCart)).getText())
                && "1".contentEquals(((TextView) shop.findViewById(R.id.tvCount)).getText()));
        // Taps closer than 500 ms to the last one are dropped: tap until the removal asks for confirmation.
        waitFor(() -> {
            // Tapping only while no confirmation is showing stops further taps once the dialog is
            // up.
            if (confirmRemoval() == null) {
                row(1).findViewById(R.id.btnRemoveFromCart).performClick();
            }
            return confirmRemoval() != null;
        });
        // The same confirmation as on the details screen guards removal of the last unit here.
        confirmRemoval().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !cart().contains("\"quantity\""));
        waitFor(() -> !row(1).findViewById(R.id.tvCountInCart).isShown() && !shop.findViewById(R.id.tvCount).isShown());
    }

    @Test
    public void anEmptyCartSaysSo() {
        shop.findViewById(R.id.btnCart).performClick();
        // An empty cart shows android.R.id.empty, and the condition waits for the cart screen to
        // replace the product list.
        waitFor(() -> screen() != null && screen().findViewById(android.R.id.empty) != null && screen().findViewById(android.R.id.empty).isShown());
        assertEquals(shop.getString(R.string.take_away_cart_empty), ((TextView) screen().findViewById(android.R.id.empty)).getText().toString());
    }

    @Test
    public void addsToTheCartAndEditsIt() throws Exception {
        // Row 0 of the top level is the Coffee category, as the first test checks.
        list().getChildAt(0).performClick();
        waitFor(() -> list() != null && "Espresso".equals(text(1, android.R.id.text1)));
        row(1).findViewById(R.id.btnAddToCart).performClick();
        waitFor(() -> cart().contains("\"quantity\":1"));
        waitFor(() -> "1".contentEquals(((TextView) shop.findViewById(R.id.tvCount)).getText()));

        shop.findViewById(R.id.btnCart).performClick();
        // The cart screen also lists its positions in rvProducts, so list() and row() work on it
        // too.
        waitFor(() -> list() != null && list().getAdapter() != null && list().getAdapter().getItemCount() == 1);
        // One Espresso in the default size brings the total to 2.00.
        waitFor(() -> ((TextView) shop.findViewById(R.id.tvTotal)).getText().toString().contains("2.00"));
        // This remove button on a cart position takes the product out without a confirmation
        // dialog.
        row(0).findViewById(R.id.take_away_remove_position).performClick();
        waitFor(() -> !cart().contains("\"quantity\""));
        waitFor(() -> shop.findViewById(android.R.id.empty).isShown());
    }

    @Test
    public void historyShowsAPlacedOrderAndReorderRefillsTheCart() throws Exception {
        // Creates a user directly on the backend with call, outside the app, and then takes the
        // token from the response.
        String user = call("POST", "/end_users/signup.json", null, "{\"end_user\":{\"email\":\"bo@example.com\",\"password\":\"secret1\",\"first_name\":\"Bo\",\"last_name\":\"Li\",\"privacy_policy_accepted\":true}}");
        String token = com.google.gson.JsonParser.parseString(user).getAsJsonObject().get("token").getAsString();
        String shopPath = "/gadgets/2/take_away";
        // Adding a product, choosing pick-up, paying cash (sent as the URL-encoded form field
        // cart[payment_solution]) and requesting the invoice leaves one placed order for this
        // user.
        call("POST", shopPath + "/cart/products/204/add.json", token, "{}");
        call("PUT", shopPath + "/cart.json", token, "{\"cart\":{\"delivery_type\":\"pick_up\"}}");
        call("POST", shopPath + "/cart/process.json", token, "cart%5Bpayment_solution%5D=cash");
        call("POST", shopPath + "/cart/request_invoice.json", token, "");
        // Saving the token makes the app act as this user, so the history screen lists that user's
        // orders.
        com.lannoren.appmakerstorenative.data.user_realm.UserToken.saveUserToken(token);

        shop.findViewById(R.id.btnHistory).performClick();
        waitFor(() -> orders() != null && orders().getAdapter() != null && orders().getAdapter().getItemCount() == 1);
        // The orders list is given an explicit frame so that getChildAt(0) has a laid-out row.
        orders().layout(0, 0, 320, 480);
        assertTrue(((TextView) orders().getChildAt(0).findViewById(R.id.tvTotal)).getText().toString().contains("3.15"));
        // The cart button in an order row reorders it; the result is checked in the user's
        // server-side cart, not in the session cart read by cart().
        orders().getChildAt(0).findViewById(R.id.btnCart).performClick();
        waitFor(() -> call("GET", shopPath + "/cart.json", token, null).contains("\"quantity\":1"));
    }

    /**
     * Returns null while the history fragment has no view yet, so wait conditions stay false
     * instead of failing.
     */
    private RecyclerView orders() {
        View screen = shop.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        return screen == null ? null : screen.findViewById(R.id.rvOrders);
    }

    /**
     * Reads the session cart straight from the server, using the session token the app currently
     * holds, and returns the body unparsed.
     */
    private String cart() {
        try (java.io.InputStream in = new java.net.URL(server.baseUrl() + "/native/api/v17/apps/YOUR_APP_UID/gadgets/2/take_away/cart.json?api_session_token="
                + com.lannoren.appmakerstorenative.data.user_realm.SessionToken.getSessionToken()).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // The IOException is rethrown unchecked because cart() is called inside
            // BooleanSupplier lambdas, which cannot throw checked exceptions.
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * The list is laid out first so that a holder for this position exists; the result is null if
     * that position is still not bound.
     */
    private View row(int position) {
        lay(list(), position);
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /**
     * The view of whichever fragment is currently in R.id.container; this changes as the shop
     * moves between levels, details and cart.
     */
    private View screen() {
        return shop.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    private RecyclerView list() {
        View screen = screen();
        return screen == null ? null : screen.findViewById(R.id.rvProducts);
    }

    private MenuItem menu(int id) {
        // Menu items are read from the Toolbar with id action_bar.
        return ((Toolbar) shop.findViewById(R.id.action_bar)).getMenu().findItem(id);
    }

    /**
     * Taps the category, then the product, and returns only once the details screen titles that
     * product.
     */
    private void openProduct(String category, String product) {
        tap(this::list, category);
        tap(this::list, product);
        waitFor(() -> screen() != null && screen().findViewById(R.id.tvTitle) != null
                && product.contentEquals(((TextView) screen().findViewById(R.id.tvTitle)).getText()));
    }

    /** The question shown before the last unit of a product (its minimum amount) leaves the cart. */
    private AlertDialog confirmRemoval() {
        // getShownDialogs also lists dialogs already dismissed, so only those still showing are
        // considered.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
            // A dialog counts only if its message equals the minimum-amount warning formatted with
            // 1.
            if (message != null && shop.getString(R.string.warning_cart_minimum_amount_of_product, 1).contentEquals(message.getText())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static void lay(RecyclerView list, int position) {
        // Scrolling to the position and then forcing an exact 320x480 measure and layout makes the
        // RecyclerView bind holders around that position.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 480);
    }

    /** Taps the row showing this text, once the list shows it. */
    private static void tap(Supplier<RecyclerView> lists, String text) {
        // A one-element array lets the lambda record the row it found, since a captured local
        // variable must be effectively final.
        View[] found = new View[1];
        waitFor(() -> {
            RecyclerView list = lists.get();
            // The scan stops at the first matching row; a null list leaves found empty so waitFor
            // keeps polling.
            for (int position = 0; list != null && found[0] == null && position < list.getAdapter().getItemCount(); position++) {
                lay(list, position);
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
                found[0] = holder != null && AppTestSupport.hasText(holder.itemView, text) ? holder.itemView : null;
            }
            return found[0] != null;
        });
        // Clicks outside the wait, then idles so that work posted by the click runs before the
        // caller continues.
        found[0].performClick();
        AppTestSupport.idle();
    }

    /** Drags a finger up (next) or down (previous) past the view's edge, or just taps it (null). */
    private static void swipe(View view, Boolean next) {
        // Finger travel: -200 for next (upward), 200 for previous, 0 for a tap.
        float dy = next == null ? 0 : next ? -200 : 200;
        // Scrolls the view fully to its end first, to the bottom for next and the top for
        // previous, so the drag starts at the edge the listener checks.
        view.scrollBy(0, next == null ? 0 : next ? 100000 : -100000);
        // The events go straight to the view's own touch listener rather than through the view
        // hierarchy.
        View.OnTouchListener touch = shadowOf(view).getOnTouchListener();
        long time = SystemClock.uptimeMillis();
        // The three events share one time stamp and start at x 10, y 300; for next the finger
        // moves from y 300 to 100, and for a tap it goes down and up at the same point.
        touch.onTouch(view, MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 300, 0));
        touch.onTouch(view, MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 10, 300 + dy, 0));
        touch.onTouch(view, MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 10, 300 + dy, 0));
        AppTestSupport.idle();
    }

    /**
     * Returns null while the row or the view is missing, so a check like "Espresso".equals(text(1,
     * ...)) is simply false until the row is bound.
     */
    private String text(int row, int id) {
        View child = row(row);
        TextView view = child == null ? null : child.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /**
     * A static wrapper so that the static helpers tap and swipe can poll as well.
     */
    static void waitFor(BooleanSupplier condition) {
        AppTestSupport.waitFor(condition);
    }
}
