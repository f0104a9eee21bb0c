package com.lannoren.appmakerstorenative.events;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lannoren.appmakerstorenative.GadgetTransactionImpl;
import com.lannoren.appmakerstorenative.MainActivity;
import com.lannoren.appmakerstorenative.AppTestSupport;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.adapters.BaseRealmAdapter;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmEventsItem;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.gadgets.events.EventsAttendDialogFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.EventsRoutes;
import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Events (gadget 4), booking (5), the form (6), the email list (7) and the home-screen booking
 * banner, from MainActivity against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsBookingFormsTest {
    private static BackendServer server;

    @BeforeClass
    public static void startServer() {
        // A device in the app's own time zone (the booking screens mix the two).
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        server = AppTestSupport.startBackend();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void aGuestAttendsAnAutoApprovedEventAndAddsItToTheCalendar() {
        FragmentActivity detail = openEvent("Coffee tasting");
        Dialog dialog = attend(detail, "", "ann@example.com");
        assertTrue(dialog.isShowing());
        dialog = attend(detail, "Ann", "ann@example.com");
        Dialog sent = dialog;
        waitFor(() -> !sent.isShowing());
        RecyclerView statuses = detail.findViewById(R.id.list);
        waitFor(() -> statuses.getAdapter().getItemCount() == 3);
        assertEquals("Invited", ((TextView) row(statuses, 1).findViewById(R.id.events_status)).getText().toString());
        assertEquals("1", ((TextView) row(statuses, 0).findViewById(R.id.participants_count)).getText().toString());

        fragment(detail).onOptionsItemSelected(new RoboMenuItem(R.id.events_add_to_calendar));
        Intent calendar = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
        assertEquals("Coffee tasting", calendar.getStringExtra("title"));
    }

    @Test
    public void aGuestCancelsHisPendingRequest() {
        FragmentActivity detail = openEvent("Latte art evening");
        Dialog dialog = attend(detail, "Bob", "bob@example.com");
        waitFor(() -> !dialog.isShowing());
        RecyclerView statuses = detail.findViewById(R.id.list);
        waitFor(() -> statuses.getAdapter().getItemCount() == 3);
        assertEquals("Pending", ((TextView) row(statuses, 1).findViewById(R.id.events_status)).getText().toString());
        row(statuses, 1).findViewById(R.id.events_button_refuse).performClick();
        waitFor(() -> "Cannot go".contentEquals(((TextView) row(statuses, 1).findViewById(R.id.events_status)).getText()));
        assertEquals(View.GONE, row(statuses, 1).findViewById(R.id.events_button_refuse).getVisibility());
    }

    @Test
    public void theEmailListRefusesABadAddressAndSubscribesAGoodOne() {
        FragmentActivity email = openGadget("email", 7);
        waitFor(() -> email.findViewById(R.id.email_email) != null);
        EditText address = email.findViewById(R.id.email_email);
        address.setText("ann@");
        email.findViewById(R.id.email_subscribe).performClick();
        idle();
        assertTrue(address.getError() != null);
        assertTrue(EventsRoutes.state(server).emails.isEmpty());
        address.setText("ann@example.com");
        email.findViewById(R.id.email_subscribe).performClick();
        waitFor(() -> email.getString(R.string.email_success_list_created).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, EventsRoutes.state(server).emails.size());
    }

    // ---------------------------------------------------------------- helpers

    /** Opens a gadget the way a tap on it in the home screen does, once the content has loaded. */
    private static FragmentActivity openGadget(String key, long id) {
        String title = key.equals("events") ? "Events" : key.equals("booking") ? "Booking" : key.equals("form_editor") ? "Contact us" : "Newsletter";
        return (FragmentActivity) AppTestSupport.openGadget(AppTestSupport.launchHome(), title);
    }

    private static FragmentActivity openEvent(String name) {
        FragmentActivity events = openGadget("events", 4);
        RecyclerView list = events.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        @SuppressWarnings("unchecked")
        BaseRealmAdapter<RealmEventsItem> adapter = (BaseRealmAdapter<RealmEventsItem>) list.getAdapter();
        int position = name.equals(event(list, 0).getName()) ? 0 : 1;
        adapter.getOnItemClickListener().onItemClick(position, adapter.getItem(position));
        waitFor(() -> events.findViewById(R.id.list) != null);
        RecyclerView statuses = events.findViewById(R.id.list);
        waitFor(() -> statuses.getAdapter().getItemCount() == 2);
        return events;
    }

    private static Dialog attend(FragmentActivity detail, String name, String email) {
        DialogFragment attend = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag(EventsAttendDialogFragment.Companion.getTAG());
        if (attend == null) {
            fragment(detail).onOptionsItemSelected(new RoboMenuItem(R.id.events_attend));
            idle();
            attend = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag(EventsAttendDialogFragment.Companion.getTAG());
        }
        AlertDialog dialog = (AlertDialog) attend.getDialog();
        ((EditText) dialog.findViewById(R.id.events_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.events_email)).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    private static RealmEventsItem event(RecyclerView list, int position) {
        return (RealmEventsItem) ((BaseRealmAdapter<?>) list.getAdapter()).getItem(position);
    }

    private static View row(RecyclerView list, int position) {
        layOut(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    private static void input(ViewGroup fields, int index, String text) {
        ((EditText) fields.getChildAt(index).findViewById(R.id.edit_text_input)).setText(text);
    }

    private static ListView findListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findListView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static Fragment fragment(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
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
