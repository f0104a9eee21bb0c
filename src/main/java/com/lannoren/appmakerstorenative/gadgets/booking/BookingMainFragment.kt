package com.lannoren.appmakerstorenative.gadgets.booking

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.TimePicker
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.BookingGetRequest
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.view.BookingPopupView

/**
 * Booking: the user picks a day and a time; the day's bookings are fetched (the form checks the
 * slot against them), then the booking form for that slot opens. The form reports a sent request
 * back here (request code 10) before it closes.
 */
class BookingMainFragment : BaseRealmGadgetFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.content_booking, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val datePicker = view.findViewById<DatePicker>(R.id.datePicker)
        val timePicker = view.findViewById<TimePicker>(R.id.timePicker)
        // Past days cannot be picked. The second's margin keeps today at or after the minimum.
        datePicker.minDate = System.currentTimeMillis() - 1000
        timePicker.setIs24HourView(true)
        val bookingPopup = view.findViewById<BookingPopupView>(R.id.bookingPopup)
        bookingPopup.init(view.findViewById(R.id.sliding_layout), false)
        gadgetSettings?.let { bookingPopup.setFromSettings(it) }
        view.findViewById<View>(R.id.btnCreateBooking).setOnClickListener {
            // hour and minute exist from API 23. Older devices only have the deprecated getters.
            val hour = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) timePicker.hour else timePicker.currentHour
            val minute = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) timePicker.minute else timePicker.currentMinute
            val day = datePicker.dayOfMonth
            val month = datePicker.month
            val year = datePicker.year
            // DatePicker months are 0-based, so the request gets month + 1 while the form gets the
            // 0-based month.
            spiceManager.execute(BookingGetRequest(gadgetId, year, month + 1, day),
                    object : BaseErrorRequestListener<BookingDayJson>(activity) {
                        override fun onRequestFinished(isSuccess: Boolean) {
                            // The reply can arrive after the fragment has left. Opening a child
                            // then would fail, so only success while still added opens the form.
                            if (isSuccess && isAdded) openBookingForm(day, month, year, hour, minute)
                        }
                    })
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setDefaultTitle()
        initRootSubgadgets()
    }

    /**
     * month is 0-based. Slots step by the first service's duration, or by an hour when the
     * gadget has no services.
     */
    private fun openBookingForm(day: Int, month: Int, year: Int, hour: Int, minutes: Int) {
        // E.g. a first service of 30 minutes gives 30-minute slots.
        val interval = realmGadget?.bookingServices?.firstOrNull()?.intervalMinutes ?: 60
        val fragment = BookingFormEditorFragment.newInstance(gadgetId, interval, day, month, year, hour, minutes)
        // The target lets the form report back under REQUEST_CODE.
        fragment.setTargetFragment(this, REQUEST_CODE)
        openChildFragment(fragment, true)
    }

    companion object {
        private const val REQUEST_CODE = 10
    }
}
