/*
 * Robolectric tests of the booking gadget, its call banner and the "Contact us" form, run from
 * MainActivity against the test backend. For the booking tests the device zone is set to
 * Singapore, while the expected days and epoch seconds are computed in London's zone. A second
 * client books a slot by posting straight to the server, and the test then expects the app to
 * offer the next free slot and to store the booking the user accepts. The form tests fill or leave
 * empty the nine fields, whose views have ids 601 upwards by index, and read what reached the
 * server from EventsRoutes state. The helpers find the shown dialog by its message and the first
 * view of a type in a view tree.
 */
package com.lannoren.appmakerstorenative.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonObject;
import com.lannoren.appmakerstorenative.AppTestSupport;
import com.lannoren.appmakerstorenative.BackendTestCase;
import com.lannoren.appmakerstorenative.MainActivity;
import com.lannoren.appmakerstorenative.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import backend.EventsRoutes;

/** Booking (gadget "Booking"), its banner on the home and booking screens and the form (gadget "Contact us"), from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class BookingFormsTest extends BackendTestCase {
    /**
     * The app's zone; the booked day and its epoch seconds are worked out here so they match the
     * app whatever the device zone is.
     */
    private static final ZoneId LONDON = ZoneId.of("Europe/London");
    /**
     * The JVM default zone taken before the class's first test and put back after its last.
     */
    private static TimeZone deviceZone;

    @BeforeClass
    public static void keepDeviceZone() {
        deviceZone = TimeZone.getDefault();
    }

    @Before
    public void putTheDeviceInAnotherZoneThanTheApps() {
        // The booking form keeps to the app's zone (London's), wherever the device is; Singapore's offset
        // also differs from its own of 1970, the year the server's slot (no year) parses in, all year round.
        // Set per test: when another test class ran first, the zone was back to the JVM's by the test's start.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Singapore"));
    }

    @AfterClass
    public static void restoreDeviceZone() {
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void aSlotTakenMeanwhileOffersTheNextFreeOneWhichIsBooked() throws Exception {
        Activity booking = AppTestSupport.openGadget(AppTestSupport.launchHome(), "Booking");
        // A day one week ahead in London's calendar.
        LocalDate day = LocalDate.now(LONDON).plusDays(7);
        openForm(booking, day);
        // Another client books 10:00-11:00 (the first service's 60 min) after the app fetched the day: only the server knows it.
        HttpURLConnection other = (HttpURLConnection) new URL(server.baseUrl() + "/native/api/v17/apps/YOUR_APP_UID/gadgets/5/booking/create.json").openConnection();
        other.setDoOutput(true);
        other.getOutputStream().write(String.format("{\"day\":%d,\"month\":%d,\"year\":%d,\"hour\":10,\"minutes\":0,\"widget_booking_data\":"
                + "{\"client_name\":\"Bob\",\"client_email\":\"bob@example.com\"}}", day.getDayOfMonth(), day.getMonthValue(), day.getYear()).getBytes(StandardCharsets.UTF_8));
        // getResponseCode sends the request; 204 means the server took the booking and returned no
        // body.
        assertEquals(204, other.getResponseCode());

        ((EditText) booking.findViewById(R.id.edit_text_name)).setText("Ann");
        ((EditText) booking.findViewById(R.id.etEmail)).setText("ann@example.com");
        ((EditText) booking.findViewById(R.id.etPhone)).setText("+44 20 7946 0000");
        ((EditText) booking.findViewById(R.id.edit_text_text)).setText("A class for two");
        // The services list is the first RecyclerView found in the window's view tree.
        RecyclerView services = find(booking.getWindow().getDecorView(), RecyclerView.class);
        // Scrolling to the last item and idling lays out the lower rows, so the "Private tasting"
        // row is among the attached children the loop visits.
        services.scrollToPosition(services.getAdapter().getItemCount() - 1);
        AppTestSupport.idle();
        for (int i = 0; i < services.getChildCount(); i++) {
            if (AppTestSupport.hasText(services.getChildAt(i), "Private tasting")) {
                // The row's button1 selects that service for the booking.
                services.getChildAt(i).findViewById(android.R.id.button1).performClick();
            }
        }
        shadowOf(booking).clickMenuItem(R.id.booking_submit);
        // Bob holds 10:00-11:00, so the form's 10:00 request is answered with an offer of 11:00 on
        // the same day, in the slot helper's format.
        String offer = booking.getString(R.string.booking_next_available_timeslot, slot(day, "11:00"));
        AppTestSupport.waitFor(() -> dialog(offer) != null);
        dialog(offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> dialog(booking.getString(R.string.your_request_has_been_sent)) != null);
        List<JsonObject> booked = EventsRoutes.state(server).bookings;
        // Worked example: 11:00 London time on the chosen day as epoch seconds, and an end 1800
        // seconds later, so the chosen service lasts 30 minutes. The app's booking is the last one
        // in the server list.
        long start = day.atTime(11, 0).atZone(LONDON).toEpochSecond();
        assertEquals(start, booked.get(booked.size() - 1).get("start_at").getAsLong());
        assertEquals(start + 30 * 60, booked.get(booked.size() - 1).get("end_at").getAsLong());
        dialog(booking.getString(R.string.your_request_has_been_sent)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();

        // Now the day the app fetches holds both bookings: its own check offers 12:00 for an hour; the form kept the fields.
        openForm(booking, day);
        // The name typed for the first booking is still in the reopened form.
        assertEquals("Ann", ((EditText) booking.findViewById(R.id.edit_text_name)).getText().toString());
        shadowOf(booking).clickMenuItem(R.id.booking_submit);
        AppTestSupport.idle();
        assertTrue(dialog(booking.getString(R.string.booking_next_available_timeslot, slot(day, "12:00"))) != null);
    }

    @Test
    public void theHomeScreenShowsTheBookingBannerWhoseButtonDials() {
        // This first launch only fetches and stores the content; its activity is not used.
        AppTestSupport.launchHome();
        // The banner comes from the stored content, so the app's next start shows it.
        MainActivity main = AppTestSupport.launchHome();
        shownBannerCall(main).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The scheme-specific part of the dial URI is the number without its tel: scheme.
        assertEquals("+44 20 7946 0002", dial.getData().getSchemeSpecificPart());
    }

    @Test
    public void theBookingScreenShowsItsGadgetsBanner() {
        // The assertions inside shownBannerCall are what this test checks.
        shownBannerCall(AppTestSupport.openGadget(AppTestSupport.launchHome(), "Booking"));
    }

    @Test
    public void aFormWithEveryFieldTypeIsSent() throws Exception {
        Activity form = openForm();
        ViewGroup fields = form.findViewById(R.id.llGadget);
        // Indexes 0, 1 and 4 are text fields with ids 601, 602 and 605.
        input(fields, 0, "Ann");
        input(fields, 1, "ann@example.com");
        input(fields, 4, "Great coffee");
        // View 603 opens a choice dialog. Picking list position 1 is sent as "2" under field[603],
        // as asserted below.
        form.findViewById(603).performClick();
        AppTestSupport.idle();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 1, 1);
        AppTestSupport.idle();
        // The choice makes the conditional field at index 5 visible; before any choice it is GONE.
        assertEquals(View.VISIBLE, fields.getChildAt(5).getVisibility());
        form.findViewById(11).performClick();
        ((DatePicker) form.findViewById(604)).updateDate(2027, 0, 15);

        // A 64x48 PNG in the cache dir stands as the picture a gallery would return.
        File png = new File(form.getCacheDir(), "shop.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Field 6's button opens a source dialog. Its item 1 starts a GET_CONTENT activity for a
        // result, which receives the PNG's file URI.
        fields.getChildAt(6).findViewById(R.id.button).performClick();
        AppTestSupport.idle();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 1, 1);
        AppTestSupport.idle();
        ShadowActivity.IntentForResult gallery = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        shadowOf(form).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

        ((Spinner) fields.getChildAt(7).findViewById(R.id.spinner)).setSelection(1);
        // Fills field 8 through its time button; the server then receives a field[609][end_at]
        // entry.
        fields.getChildAt(8).findViewById(R.id.btnTime).performClick();
        AppTestSupport.idle();
        List<Map<String, String>> results = EventsRoutes.state(server).formResults;
        // The size is taken before sending, so the new entry is found at that index whatever
        // earlier tests left in the server state.
        int before = results.size();
        form.findViewById(R.id.btnSend).performClick();
        AppTestSupport.waitFor(() -> AppTestSupport.findDialog(R.string.data_sent_successfully) != null);
        Map<String, String> sent = results.get(before);
        assertEquals("Ann", sent.get("field[601]"));
        assertEquals("2", sent.get("field[603]"));
        // The picker's month 0 is January, and the form sends day.month.year without padding: 15
        // January 2027 becomes "15.1.2027".
        assertEquals("15.1.2027", sent.get("field[604]"));
        assertEquals("11", sent.get("field[606]"));
        assertTrue(sent.get("field[607]").startsWith("/9j/"));
        // Spinner position 1 in field 7 is sent as its title under field[608][title].
        assertEquals("Market Street", sent.get("field[608][title]"));
        assertTrue(sent.containsKey("field[609][end_at]"));
    }

    @Test
    public void aFormWithEmptyRequiredFieldsIsRefusedAndItsConditionalFieldHidden() {
        Activity form = openForm();
        ViewGroup fields = form.findViewById(R.id.llGadget);
        assertEquals(View.GONE, fields.getChildAt(5).getVisibility());
        int before = EventsRoutes.state(server).formResults.size();
        form.findViewById(R.id.btnSend).performClick();
        AppTestSupport.idle();
        assertTrue(AppTestSupport.findDialog(R.string.please_fix_errors_and_try_again) != null);
        // The text field's error is set on the EditText itself, while fields 7 and 8 use their own
        // tvError lines.
        assertTrue(((EditText) fields.getChildAt(0).findViewById(601)).getError() != null);
        // The required place and stopwatch show their own error lines.
        assertEquals(View.VISIBLE, fields.getChildAt(7).findViewById(R.id.tvError).getVisibility());
        assertEquals(View.VISIBLE, fields.getChildAt(8).findViewById(R.id.tvError).getVisibility());
        // The refused form sent nothing to the server.
        assertEquals(before, EventsRoutes.state(server).formResults.size());
    }

    // ---------------------------------------------------------------- helpers

    /** On the booking screen: picks the day at 10:00 and asks for the form. */
    private static void openForm(Activity booking, LocalDate day) {
        // The booking screen is loaded once its create button exists.
        AppTestSupport.waitFor(() -> booking.findViewById(R.id.btnCreateBooking) != null);
        ((DatePicker) booking.findViewById(R.id.datePicker)).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        TimePicker time = booking.findViewById(R.id.timePicker);
        time.setHour(10);
        time.setMinute(0);
        booking.findViewById(R.id.btnCreateBooking).performClick();
        // The form is shown once its name field exists.
        AppTestSupport.waitFor(() -> booking.findViewById(R.id.edit_text_name) != null);
    }

    /** The booking banner's call button, once the banner has slid up on this screen. */
    private static TextView shownBannerCall(Activity screen) {
        AppTestSupport.waitFor(() -> screen.findViewById(R.id.bookingPopup) != null);
        TextView call = screen.findViewById(R.id.bookingPopup).findViewById(R.id.button);
        assertEquals(View.VISIBLE, call.getVisibility());
        // The call button reads the phone label, a space and the banner's number.
        assertEquals(screen.getString(R.string.phone) + " +44 20 7946 0002", call.getText().toString());
        SlidingUpPanelLayout panel = screen.findViewById(R.id.sliding_layout);
        // The panel slides up after 2 s; Robolectric draws no frames, so each wait step runs the animation step a frame would.
        AppTestSupport.waitFor(() -> {
            panel.computeScroll();
            return panel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED;
        });
        return call;
    }

    private static String slot(LocalDate day, String time) {
        // Formats the slot as the app's offer text does, using the default locale; in an English
        // locale, 5 March at 11:00 gives "05 Mar 11:00".
        return day.format(DateTimeFormatter.ofPattern("dd MMM", Locale.getDefault())) + " " + time;
    }

    private static Activity openForm() {
        Activity form = AppTestSupport.openGadget(AppTestSupport.launchHome(), "Contact us");
        // The form is ready once all nine field views (indexes 0 to 8, ids 601 to 609) are built.
        AppTestSupport.waitFor(() -> ((ViewGroup) form.findViewById(R.id.llGadget)).getChildCount() == 9);
        return form;
    }

    /**
     * Each field's input view has id 601 plus its index.
     */
    private static void input(ViewGroup fields, int index, String text) {
        ((EditText) fields.getChildAt(index).findViewById(601 + index)).setText(text);
    }

    /** The shown dialog with this message. */
    private static AlertDialog dialog(String message) {
        // The shown-dialogs list can include dialogs that have since been dismissed, hence the
        // isShowing check. The message is compared as text to the dialog's message view.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView view = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && view != null && message.contentEquals(view.getText())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /**
     * Depth-first, parent before children. Returns the first view of the type found, or null when
     * the tree holds none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
