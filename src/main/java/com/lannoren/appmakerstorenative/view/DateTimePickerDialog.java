/*
 * Chains two system dialogs. show opens a date picker whose pick callback writes the date into a
 * shared Calendar and opens the time picker. The time picker's pick callback completes that
 * Calendar and hands its millis to the listener. Each dialog keeps its own picked flag, checked on
 * dismissal, so a pick and a cancel are never both reported for one dialog.
 */
package com.lannoren.appmakerstorenative.view;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * Asks for a date, then a time, and reports the moment chosen in milliseconds (device time zone).
 * Cancelling either step reports onCanceled.
 */
public class DateTimePickerDialog {

    private final Activity activity;
    /**
     * Read when a callback fires, not when show runs, so it may be set or replaced while a dialog
     * is open.
     */
    private OnDateTimePickedListener listener;

    public DateTimePickerDialog(Activity activity) {
        this.activity = activity;
    }

    public void setOnDateTimePickedListener(OnDateTimePickedListener listener) {
        this.listener = listener;
    }

    /**
     * Starts at the current date and time.
     */
    public void show() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Seeds the date picker, then carries the chosen date into showTimePicker, which adds the
        // time.
        final Calendar calendar = Calendar.getInstance();
        // Set by the picking callbacks, so a dismissal after a pick is not taken for a cancel.
        final boolean[] picked = new boolean[1];
        DatePickerDialog dateDialog = new DatePickerDialog(activity, (view, year, month, dayOfMonth) -> {
            picked[0] = true;
            // The month is zero-based, as the picker reports it: 0 is January.
            calendar.set(year, month, dayOfMonth);
            showTimePicker(calendar);
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dateDialog.setOnDismissListener(dialog -> {
            if (!picked[0]) {
                notifyCanceled();
            }
        });
        dateDialog.show();
    }

    private void showTimePicker(final Calendar calendar) {
        final boolean[] picked = new boolean[1];
        TimePickerDialog timeDialog = new TimePickerDialog(activity, (view, hourOfDay, minute) -> {
            picked[0] = true;
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            // Zeroed so the result does not keep the seconds of when show ran: 10:30 picked at
            // 9:15:42.123 would otherwise give 10:30:42.123.
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            if (listener != null) {
                listener.onDateTimePicked(calendar.getTimeInMillis());
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(activity));
        timeDialog.setOnDismissListener(dialog -> {
            if (!picked[0]) {
                notifyCanceled();
            }
        });
        timeDialog.show();
    }

    private void notifyCanceled() {
        if (listener != null) {
            listener.onCanceled();
        }
    }

    public interface OnDateTimePickedListener {
        void onDateTimePicked(long millis);

        void onCanceled();
    }
}
