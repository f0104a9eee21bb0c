/*
 * Robolectric tests of the events gadget and the newsletter gadget, run from MainActivity against
 * the test backend. Each test starts signed out. The team-member test signs up and signs in
 * through the backend before opening the gadget. Events are opened from the list and driven
 * through menu items given straight to the fragment in the container, and through the attend
 * dialog fragment found by its tag. Because the RecyclerViews are measured and laid out by hand
 * before their rows are read, rows can be read and tapped by position or by name. What the server
 * received is checked through EventsRoutes state.
 */
package com.lannoren.appmakerstorenative.events;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.AppTestSupport;
import com.lannoren.appmakerstorenative.BackendTestCase;
import com.lannoren.appmakerstorenative.MainActivity;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.appmakerstorenative.gadgets.events.EventsAttendDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import backend.AccountState;
import backend.EventsRoutes;

import static com.lannoren.appmakerstorenative.AppTestSupport.idle;
import static com.lannoren.appmakerstorenative.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Events (gadget 4) and the email list (7), from MainActivity against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class EventsBookingFormsTest extends BackendTestCase {
    /**
     * Clearing the static token makes each test start as a guest.
     */
    @Before
    public void signOut() {
        UserToken.setStaticToken(null);
    }

    @Test
    public void eventsAreListedLatestFirstBadgedNewAndTheSortTurnsThem() {
        FragmentActivity events = openEvents(AppTestSupport.launchHome());
        RecyclerView list = events.findViewById(R.id.recyclerView);
        waitFor(() -> shown(list).contains("Coffee tasting"));
        // Latest first: "Latte art evening" is listed above "Coffee tasting".
        assertTrue(shown(list).indexOf("Latte art evening") < shown(list).indexOf("Coffee tasting"));
        // The first row shows the "new" badge.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.buble).getVisibility());
        // A fake menu item dispatched straight to the list fragment turns the order.
        fragment(events).onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_sort_events));
        waitFor(() -> shown(list).indexOf("Coffee tasting") == 0);
        assertTrue(shown(list).indexOf("Coffee tasting") < shown(list).indexOf("Latte art evening"));
    }

    @Test
    public void aGuestAttendsAnAutoApprovedEventAddsItToTheCalendarAndRefuses() {
        FragmentActivity detail = openEvent("Coffee tasting");
        // With an empty name the dialog stays open, so the request is refused in the app.
        Dialog dialog = attend(detail, "", "ann@example.com");
        assertTrue(dialog.isShowing());
        // The second call finds the same dialog fragment by its tag and fills it again.
        dialog = attend(detail, "Ann", "ann@example.com");
        // A final copy for the lambda, since dialog is reassigned.
        Dialog sent = dialog;
        waitFor(() -> !sent.isShowing());
        RecyclerView statuses = detail.findViewById(R.id.list);
        // The header and description rows plus the new attendee's row.
        waitFor(() -> statuses.getAdapter().getItemCount() == 3);
        // The event approves automatically, so the attendee row reads "Invited" at once; the
        // header row counts one participant.
        assertEquals("Invited", ((TextView) row(statuses, 1).findViewById(R.id.events_status)).getText().toString());
        assertEquals("1", ((TextView) row(statuses, 0).findViewById(R.id.participants_count)).getText().toString());

        fragment(detail).onOptionsItemSelected(new RoboMenuItem(R.id.events_add_to_calendar));
        // Adding to the calendar starts an ACTION_INSERT on the calendar events URI, with the
        // event's name as title.
        Intent calendar = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
        assertEquals("Coffee tasting", calendar.getStringExtra("title"));

        row(statuses, 1).findViewById(R.id.events_button_refuse).performClick();
        // Refusing turns the attendee's status to "Cannot go" once the server answers.
        waitFor(() -> "Cannot go".contentEquals(((TextView) row(statuses, 1).findViewById(R.id.events_status)).getText()));
    }

    @Test
    public void aGuestSeesAllAttendeesAndCancelsHisPendingRequest() {
        // Shows every attendee for this test only; the finally block removes the setting so later
        // tests see the default.
        EventsRoutes.eventsSettings(server).addProperty("is_show_all_users", true);
        try {
            FragmentActivity detail = openEvent("Latte art evening");
            Dialog dialog = attend(detail, "Bob", "bob@example.com");
            waitFor(() -> !dialog.isShowing());
            RecyclerView statuses = detail.findViewById(R.id.list);
            waitFor(() -> statuses.getAdapter().getItemCount() == 3);
            assertEquals("bob@example.com", ((TextView) row(statuses, 1).findViewById(R.id.events_email)).getText().toString());
            // This event does not approve on its own, so the request stays "Pending".
            assertEquals("Pending", ((TextView) row(statuses, 1).findViewById(R.id.events_status)).getText().toString());
            row(statuses, 1).findViewById(R.id.events_button_refuse).performClick();
            waitFor(() -> "Cannot go".contentEquals(((TextView) row(statuses, 1).findViewById(R.id.events_status)).getText()));
            // Once refused, the row's refuse button is hidden.
            assertEquals(View.GONE, row(statuses, 1).findViewById(R.id.events_button_refuse).getVisibility());
        } finally {
            EventsRoutes.eventsSettings(server).remove("is_show_all_users");
        }
    }

    @Test
    public void aTeamMemberCreatesAnEventAndEditsIt() throws Exception {
        // Signs up through the backend, then marks the account as a team member before the app
        // starts and signs in.
        call("POST", "/end_users/signup.json", null, "{\"end_user\":{\"email\":\"team@example.com\",\"password\":\"secret1\","
                + "\"first_name\":\"Tom\",\"last_name\":\"Lee\",\"privacy_policy_accepted\":true}}");
        AccountState.setTeamMember(server, "team@example.com", true);
        MainActivity main = AppTestSupport.launchHome();
        AppTestSupport.signIn(main, "team@example.com", "secret1");

        FragmentActivity events = openEvents(main);
        // For this team member the add-event item is visible.
        assertTrue(shadowOf(events).getOptionsMenu().findItem(R.id.menu_item_add_event).isVisible());
        fragment(events).onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_add_event));
        idle();
        fragment(events).onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_save));
        EditText title = events.findViewById(R.id.etTitle);
        // Saving with an empty title sets an error on the title field.
        assertTrue(title.getError() != null);
        title.setText("Barista workshop");
        fragment(events).onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_save));
        // With a title but no date, a toast asks for the date.
        assertEquals(events.getString(R.string.error_set_event_date), ShadowToast.getTextOfLatestToast());
        events.findViewById(R.id.tvDate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 9 is October, since DatePickerDialog months are zero based. Confirming the date
        // opens the time dialog, shown after idling.
        date.updateDate(2026, 9, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(18, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        fragment(events).onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_save));

        waitFor(() -> events.findViewById(R.id.recyclerView) != null && shown(events.findViewById(R.id.recyclerView)).contains("Barista workshop"));
        RecyclerView list = events.findViewById(R.id.recyclerView);
        // The new event is listed second.
        assertEquals(1, shown(list).indexOf("Barista workshop"));
        tap(list, "Barista workshop");
        waitFor(() -> events.findViewById(R.id.list) != null);
        fragment(events).onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_edit_event));
        waitFor(() -> events.findViewById(R.id.etTitle) != null);
        EditText edited = events.findViewById(R.id.etTitle);
        // The edit form opens filled with the saved title.
        assertEquals("Barista workshop", edited.getText().toString());
        edited.setText("Barista masterclass");
        File png = new File(events.getCacheDir(), "event.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        events.findViewById(R.id.ivPicture).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        Intent gallery = shadowOf(events).getNextStartedActivityForResult().intent;
        shadowOf(events).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        fragment(events).onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_save));
        waitFor(() -> events.findViewById(R.id.list) != null
                && AppTestSupport.hasText(row(events.findViewById(R.id.list), 0), "Barista masterclass"));
        // After saving, the detail header shows the new title and the picture's image view is
        // visible.
        assertEquals(View.VISIBLE, row(events.findViewById(R.id.list), 0).findViewById(R.id.image).getVisibility());
    }

    @Test
    public void theEmailListRefusesABadAddressAndSubscribesAGoodOne() {
        FragmentActivity email = (FragmentActivity) AppTestSupport.openGadget(AppTestSupport.launchHome(), "Newsletter");
        waitFor(() -> email.findViewById(R.id.email_email) != null);
        EditText address = email.findViewById(R.id.email_email);
        address.setText("ann@");
        email.findViewById(R.id.email_subscribe).performClick();
        idle();
        // "ann@" is refused in the app: the field shows an error and the server holds no address.
        assertTrue(address.getError() != null);
        assertTrue(EventsRoutes.state(server).emails.isEmpty());
        address.setText("ann@example.com");
        email.findViewById(R.id.email_subscribe).performClick();
        waitFor(() -> email.getString(R.string.email_success_list_created).equals(ShadowToast.getTextOfLatestToast()));
        // The valid address reached the server as one subscription.
        assertEquals(1, EventsRoutes.state(server).emails.size());
    }

    // ---------------------------------------------------------------- helpers

    private static FragmentActivity openEvents(MainActivity main) {
        return (FragmentActivity) AppTestSupport.openGadget(main, "Events");
    }

    /** Opens the events gadget and taps the event's row; its status list shows header and description. */
    private static FragmentActivity openEvent(String name) {
        FragmentActivity events = openEvents(AppTestSupport.launchHome());
        RecyclerView list = events.findViewById(R.id.recyclerView);
        waitFor(() -> shown(list).contains(name));
        tap(list, name);
        waitFor(() -> events.findViewById(R.id.list) != null);
        RecyclerView statuses = events.findViewById(R.id.list);
        // Two rows: the header and the description.
        waitFor(() -> statuses.getAdapter().getItemCount() == 2);
        return events;
    }

    /** The event names the list shows, top to bottom. */
    private static List<String> shown(RecyclerView list) {
        // Laid out by hand first, so the list's current rows exist as children to read.
        layOut(list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return names;
    }

    private static void tap(RecyclerView list, String name) {
        // The row is found by the name's position among the shown rows; a name not shown gives -1
        // here.
        list.getChildAt(shown(list).indexOf(name)).performClick();
        idle();
    }

    private static Dialog attend(FragmentActivity detail, String name, String email) {
        // Reuses the attend dialog fragment if it is already open; otherwise the attend menu item
        // opens it.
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

    private static View row(RecyclerView list, int position) {
        layOut(list);
        // Laying out first gives the position a bound view holder to return.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void layOut(View view) {
        // A fixed 1080x4000 exact size stands in for a screen, tall enough for these short lists'
        // rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    private static Fragment fragment(FragmentActivity activity) {
        // The fragment in the container is the one that menu items are dispatched to.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
