/*
 * Shows a booking form for one gadget's chosen time slot, sends it to the server, and offers the
 * next free slot when the requested one is taken. The form is inflated as the header of a
 * RecyclerView, so the form and the list of selectable services scroll together. On submit the
 * form is validated, then checked against locally stored bookings for that day, and only then
 * posted. A server 422 answer can also carry a suggested slot. Accepting a suggestion rewrites the
 * stored date fields and runs the whole submit path again. Name, email, phone and text are saved
 * after a successful request and restored the next time the form opens.
 */
package com.lannoren.appmakerstorenative.gadgets.booking;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.adapters.BaseRealmAdapter;
import com.lannoren.appmakerstorenative.adapters.BookingServicesAdapter;
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmBookingItem;
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener;
import com.lannoren.appmakerstorenative.data.network.request.BookingCreateRequest;
import com.lannoren.appmakerstorenative.data.realm.BookingService;
import com.lannoren.appmakerstorenative.data.realm.GadgetSettings;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.data.user_realm.BookingFields;
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment;
import com.lannoren.appmakerstorenative.managers.RealmUtils;
import com.lannoren.appmakerstorenative.utils.AndroidIdDeviceParameter;
import com.lannoren.appmakerstorenative.utils.AppContentSettings;
import com.lannoren.appmakerstorenative.utils.KeyboardUtil;
import com.lannoren.appmakerstorenative.utils.ListUtils;
import com.lannoren.appmakerstorenative.utils.METMassValidator;
import com.lannoren.appmakerstorenative.utils.Toaster;
import com.lannoren.appmakerstorenative.view.ActionBarUtils;
import com.lannoren.appmakerstorenative.view.CustomDatePicker;
import com.rengwuxian.materialedittext.MaterialEditText;

import io.realm.Realm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Also receives taps on rows of the services list, which move a service from the available list
 * into the selected list.
 */
public class BookingFormEditorFragment extends BaseRealmGadgetFragment
        implements BaseRealmAdapter.OnItemClickListener<BookingService> {

    /**
     * Bundle key for the slot step in minutes, which is also the booking length when no service is
     * selected.
     */
    public static final String ARG_INTERVAL_MINUTES = "arg_interval_minutes";

    /**
     * Bundle keys for the requested start. The month is zero-based, as Calendar.MONTH uses it, and
     * 1 is added only when the request body is built.
     */
    public static final String ARG_DAY = "day";
    public static final String ARG_MONTH = "month";
    public static final String ARG_YEAR = "year";
    public static final String ARG_HOUR = "hour";
    public static final String ARG_MINUTES = "minutes";

    private MaterialEditText etEmail;
    private MaterialEditText etName;
    private MaterialEditText etPhone;
    private MaterialEditText etText;
    private LinearLayout llServicesContainer;
    private LinearLayout llBirthdate;
    private LinearLayout llPhone;
    private LinearLayout llText;
    /**
     * Slot step in minutes, used both as the default duration and as the shift applied when
     * searching for a free slot.
     */
    private int mIntervalMinutes;
    private int mDay;
    private int mMonth;
    private int mYear;
    private int mHour;
    private int mMinutes;
    private CheckBox chbIsUrgent;
    /**
     * Field switches copied from the gadget settings. They decide which rows are shown, which are
     * validated and which values are sent.
     */
    private boolean mShowPhone;
    private boolean mShowBorn;
    private boolean mShowText;
    /**
     * Days ahead within which the urgent checkbox is offered. It stays 0 when the gadget has no
     * settings.
     */
    private int mUrgentDays;

    private BookingServicesAdapter mBookingServiceAdapter;
    /**
     * Detached copies of the gadget's services that are still available to pick. Selected items
     * are removed from this list and added back when they are unselected. It stays null if the
     * gadget has no services.
     */
    private List<BookingService> mListBookingServices;
    /**
     * Services the user has selected, in tap order. Their durations are summed into the booking
     * length.
     */
    private List<BookingService> mAddedBookingServices = new ArrayList<>();
    private ProgressBar progressBar;
    private TextView tvSelectedServicesLabel;
    private TextView tvServicesLabel;
    private SearchView searchView;
    private String mFilterString;
    private TextView tvNoData;
    private RecyclerView rvContent;
    /**
     * Time zone from the app content settings, used for every calendar calculation and date format
     * here.
     */
    private TimeZone mTimeZone;
    private CustomDatePicker datePicker;


    /**
     * Packs the gadget id under the key gadget_id, plus the slot step and the requested start,
     * into the arguments that onCreateView reads.
     */
    public static BookingFormEditorFragment newInstance(long gadgetId, int intervalMinutes,
                                                        int day, int month, int year, int hour, int minutes) {
        Bundle args = new Bundle();
        args.putLong("gadget_id", gadgetId);
        args.putInt(ARG_INTERVAL_MINUTES, intervalMinutes);
        args.putInt(ARG_DAY, day);
        args.putInt(ARG_MONTH, month);
        args.putInt(ARG_YEAR, year);
        args.putInt(ARG_HOUR, hour);
        args.putInt(ARG_MINUTES, minutes);
        BookingFormEditorFragment fragment = new BookingFormEditorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * TimeZone.getTimeZone falls back to GMT when the configured id is not recognised.
     */
    public BookingFormEditorFragment() {
        mTimeZone = TimeZone.getTimeZone(AppContentSettings.getInstance().getTimezone());
    }

    /**
     * The adapter must exist before initSettings runs, because initSettings hands the services to
     * it. The arguments must be read before getUrgent runs, because it uses the requested date.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ActionBarUtils.setTitle(getActivity(), getString(R.string.create_booking));

        rvContent = new RecyclerView(getActivity());
        rvContent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rvContent.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvContent.setItemAnimator(new DefaultItemAnimator());
        int padding = getResources().getDimensionPixelSize(R.dimen.default_margin);
        rvContent.setPadding(padding, padding, padding, padding);
        rvContent.setClipToPadding(false);
        // The form layout becomes the adapter header, so every view below is looked up in the
        // header rather than in the fragment root.
        View header = inflater.inflate(R.layout.fragment_gadget_booking_form_editor_freagment, rvContent, false);

        mBookingServiceAdapter = new BookingServicesAdapter(getActivity());
        mBookingServiceAdapter.setHeaderView(header);
        mBookingServiceAdapter.setOnItemClickListener(this);
        rvContent.setAdapter(mBookingServiceAdapter);

        Bundle arguments = getArguments();
        mIntervalMinutes = arguments.getInt(ARG_INTERVAL_MINUTES);
        mDay = arguments.getInt(ARG_DAY);
        mMonth = arguments.getInt(ARG_MONTH);
        mYear = arguments.getInt(ARG_YEAR);
        mHour = arguments.getInt(ARG_HOUR);
        mMinutes = arguments.getInt(ARG_MINUTES);

        chbIsUrgent = (CheckBox) header.findViewById(R.id.check_box_is_urgent);
        etName = (MaterialEditText) header.findViewById(R.id.edit_text_name);
        etEmail = (MaterialEditText) header.findViewById(R.id.etEmail);
        llPhone = (LinearLayout) header.findViewById(R.id.llPhone);
        llBirthdate = (LinearLayout) header.findViewById(R.id.llBirthdate);
        llText = (LinearLayout) header.findViewById(R.id.linear_layout_text);
        llServicesContainer = (LinearLayout) header.findViewById(R.id.llServicesContainer);
        etPhone = (MaterialEditText) header.findViewById(R.id.etPhone);
        etText = (MaterialEditText) header.findViewById(R.id.edit_text_text);
        datePicker = (CustomDatePicker) header.findViewById(R.id.datePickerBirthdate);
        progressBar = (ProgressBar) header.findViewById(R.id.progressBar);
        tvSelectedServicesLabel = (TextView) header.findViewById(R.id.tvSelectedServicesLabel);
        tvServicesLabel = (TextView) header.findViewById(R.id.tvServicesLabel);
        searchView = (SearchView) header.findViewById(R.id.searchView);
        tvNoData = (TextView) header.findViewById(R.id.tvNoData);

//       Setting maximum date to today
        datePicker.setMaxDate(new Date().getTime());

        // settings must be loaded first, getUrgent() depends on mUrgentDays
        initSettings();

        // When the requested day is too far ahead, the checkbox is hidden and can never be
        // checked, so no urgent flag is sent.
        if (getUrgent()) {
            chbIsUrgent.setVisibility(View.VISIBLE);
        } else {
            chbIsUrgent.setVisibility(View.GONE);
        }

        initSavedFields();
        return rvContent;
    }

    /**
     * Prefills the contact fields from the first BookingFields stored in the user Realm, if there
     * is one. The birthdate picker is not restored.
     */
    private void initSavedFields() {
        Realm realm = RealmUtils.getUserRealm();
        BookingFields bookingFields = realm.where(BookingFields.class).findFirst();
        if (bookingFields != null) {
            etEmail.setText(bookingFields.getEmail());
            etName.setText(bookingFields.getName());
            etPhone.setText(bookingFields.getPhone());
            etText.setText(bookingFields.getText());
        }
        realm.close();
    }

    /**
     * Reads the gadget's settings and services from the default Realm. The services are copied out
     * with copyFromRealm so that the lists can still be changed after the Realm is closed below.
     */
    private void initSettings() {
        Realm realm = Realm.getDefaultInstance();

        RealmGadget gadgetHasSettings = realm.where(RealmGadget.class).equalTo("id", getGadgetId()).findFirst();
        if (gadgetHasSettings != null) {

            GadgetSettings settings = gadgetHasSettings.getSettings();
            mUrgentDays = settings.getUrgentDays();
            mShowBorn = settings.isFieldBorn();
            mShowPhone = settings.isFieldPhone();
            mShowText = settings.isFieldText();

            setVisibility(mShowPhone, llPhone);
            setVisibility(mShowBorn, llBirthdate);
            setVisibility(mShowText, llText);

            // Without services, the search view keeps its layout visibility and no filter listener
            // is attached.
            if (!ListUtils.isEmpty(gadgetHasSettings.getBookingServices())) {
                mListBookingServices = realm.copyFromRealm(gadgetHasSettings.getBookingServices());
                mBookingServiceAdapter.setData(mListBookingServices);
                initFilter();
            }
        }

        realm.close();
    }

    /**
     * Filters on every keystroke. Submitting returns false, so the SearchView handles submit its
     * own default way.
     */
    private void initFilter() {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mFilterString = newText;
                filterServices();
                return true;
            }
        });

        searchView.setVisibility(View.VISIBLE);
    }

    /**
     * Measures from midnight today to 23:59:59 on the requested day, in seconds, and compares that
     * span with mUrgentDays scaled by 86440. The result is true when the span does not exceed that
     * limit, so a day within range, or one in the past, counts as urgent-eligible.
     */
    private boolean getUrgent() {
        Calendar calendar = Calendar.getInstance(mTimeZone);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        long timestampStart = calendar.getTimeInMillis() / 1000L;

        calendar.set(Calendar.YEAR, mYear);
        calendar.set(Calendar.MONTH, mMonth);
        calendar.set(Calendar.DAY_OF_MONTH, mDay);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        long timestampEnd = calendar.getTimeInMillis() / 1000L;

        long urgentSeconds = mUrgentDays * 86440;
        long intervalSeconds = timestampEnd - timestampStart;

        return !(intervalSeconds > urgentSeconds);

    }

    /**
     * Only ever turns a row visible. When the switch is off, the row keeps whatever visibility the
     * layout gives it.
     */
    private void setVisibility(boolean isShow, LinearLayout linearLayout) {
        if (isShow) {
            linearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds an empty-field check for an optional field only when that field is shown, so hidden
     * fields never block submission.
     */
    private void setValidateIsEmpty(boolean isShow, METMassValidator validator, MaterialEditText et) {
        if (isShow) {
            validator.add(et, new METMassValidator.EmptyValidator(getString(R.string.formvalidations_empty)));
        }
    }

    /**
     * Name and email are always required and the email must also be well formed. The birthdate has
     * no validator.
     */
    private void createBooking() {
        KeyboardUtil.hide(getView());

        METMassValidator validator = new METMassValidator();
        METMassValidator.EmptyValidator emptyValidator = new METMassValidator.EmptyValidator(getString(R.string.formvalidations_empty));
        validator.add(etName, emptyValidator);
        validator.add(etEmail, emptyValidator);
        validator.add(etEmail, new METMassValidator.EmailValidator(getString(R.string.formvalidations_not_email)));
        setValidateIsEmpty(mShowPhone, validator, etPhone);
        setValidateIsEmpty(mShowText, validator, etText);

        if (!validator.validate()) {
            showErrorDialog();
        } else {
            // When the slot overlaps a stored booking, hasIntersections opens a dialog instead,
            // and nothing is sent on this call.
            if (!hasIntersections()) {

                // The argument order is day, month made one-based, year, minutes, then hour.
                BookingCreateJson bookingCreateJson = new BookingCreateJson(mDay, mMonth + 1, mYear, mMinutes, mHour);

                BookingCreateJson.Request request = new BookingCreateJson.Request();
                request.setDeviceUdid(AndroidIdDeviceParameter.generateAndroidId(getActivity()));
                bookingCreateJson.setRequest(request);

                BookingCreateJson.WidgetBookingData widgetBookingData = new BookingCreateJson.WidgetBookingData();

                // The urgent flag is set only when the box is checked. Otherwise the object's
                // default value is left in place.
                if (chbIsUrgent.isChecked()) {
                    widgetBookingData.setIsUrgent(1);
                }

                if (mBookingServiceAdapter != null) {
                    widgetBookingData.setBookingServices(mAddedBookingServices);
                }

                widgetBookingData.setClientName(etName.getText().toString());
                widgetBookingData.setClientEmail(etEmail.getText().toString());
                if (mShowPhone) {
                    widgetBookingData.setClientPhone(etPhone.getText().toString());
                }
                if (mShowBorn) {
                    // The picker month is zero-based, so 1 is added, just as for the booking
                    // month.
                    widgetBookingData.setClientBornYear(String.valueOf(datePicker.getYear()));
                    widgetBookingData.setClientBornMonth(String.valueOf(datePicker.getMonth() + 1));
                    widgetBookingData.setClientBornDay(String.valueOf(datePicker.getDayOfMonth()));
                }
                if (mShowText) {
                    widgetBookingData.setClientText(etText.getText().toString());
                }

                bookingCreateJson.setWidgetBookingData(widgetBookingData);
                // The progress bar is shown here and hidden again in each request callback.
                progressBar.setVisibility(View.VISIBLE);
                requestBookingCreate(bookingCreateJson);
            }
        }
    }

    /**
     * The booking length is the sum of the selected services' durations, or mIntervalMinutes when
     * none is selected. Stored bookings for this gadget that start on the requested day are
     * loaded, sorted by start. If the span overlaps one of them, the start is moved forward by
     * mIntervalMinutes until it is free, and that start is offered in a dialog.
     */
    private boolean hasIntersections() {
        int duration = 0;
        if (!ListUtils.isEmpty(mAddedBookingServices)) {
            for (BookingService bookingService : mAddedBookingServices) {
                duration += bookingService.getIntervalMinutes();
            }
        } else {
            duration = mIntervalMinutes;
        }

        Calendar calendar = Calendar.getInstance(mTimeZone);
        calendar.set(Calendar.YEAR, mYear);
        calendar.set(Calendar.MONTH, mMonth);
        calendar.set(Calendar.DAY_OF_MONTH, mDay);
        calendar.set(Calendar.HOUR_OF_DAY, mHour);
        calendar.set(Calendar.MINUTE, mMinutes);
        calendar.set(Calendar.SECOND, 0);
        int beginTimestamp = (int) (calendar.getTimeInMillis() / 1000);
        int endTimestamp = beginTimestamp + (60 * duration);

        // The seconds field is still 0 from above, so the day window runs from 00:00:00 to
        // 23:59:00.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        int dayBeginTimestamp = (int) (calendar.getTimeInMillis() / 1000);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        int dayEndTimestamp = (int) (calendar.getTimeInMillis() / 1000);

        List<RealmBookingItem> items = getRealm().where(RealmBookingItem.class)
                .equalTo("gadgetId", getGadgetId())
                .between("startAt", dayBeginTimestamp, dayEndTimestamp)
                .findAllSorted("startAt");

        // Example with a stored booking from 10:00 to 10:30, a 10:00 request, a 30 minute duration
        // and a 15 minute step. 10:15–10:45 overlaps, but 10:30–11:00 does not, so 10:30 is
        // offered.
        if (hasIntersections(items, beginTimestamp, endTimestamp)) {
            do {
                calendar.setTimeInMillis(beginTimestamp * 1000L);
                calendar.add(Calendar.MINUTE, mIntervalMinutes);
                beginTimestamp = (int) (calendar.getTimeInMillis() / 1000);
                endTimestamp = beginTimestamp + (60 * duration);
            }
            while (hasIntersections(items, beginTimestamp, endTimestamp));

            bookNextAvailablePeriod(calendar.getTimeInMillis());
            return true;
        }
        return false;
    }

    /**
     * This is a strict overlap test: a span that ends exactly when a booking starts, or starts
     * exactly when one ends, does not count as overlapping.
     */
    private boolean hasIntersections(List<RealmBookingItem> items, long beginSelectedPeriod, long endSelectedPeriod) {
        for (RealmBookingItem bookingItem : items) {
            if (beginSelectedPeriod < bookingItem.getEndAt() && endSelectedPeriod > bookingItem.getStartAt()) {
                return true;
            }
        }
        return false;
    }

    /**
     * On OK, the requested date fields are replaced by the offered time, read in mTimeZone, and
     * createBooking runs again. That call validates again and checks for overlaps again. Cancel
     * only closes the dialog.
     */
    private void bookNextAvailablePeriod(long availableTime) {
        final SimpleDateFormat sdf = new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault());
        sdf.setTimeZone(mTimeZone);
        final String message = getString(R.string.booking_next_available_timeslot);
        final Date newDate = new Date(availableTime);
        new AlertDialog.Builder(getActivity())
                .setMessage(String.format(message, sdf.format(newDate)))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    Calendar calendar = Calendar.getInstance(mTimeZone);
                    calendar.setTime(newDate);
                    mYear = calendar.get(Calendar.YEAR);
                    mMonth = calendar.get(Calendar.MONTH);
                    mDay = calendar.get(Calendar.DAY_OF_MONTH);
                    mHour = calendar.get(Calendar.HOUR_OF_DAY);
                    mMinutes = calendar.get(Calendar.MINUTE);
                    createBooking();
                }).setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                }).show();

    }

    /**
     * Every callback checks isAdded before touching views, because the answer can arrive after the
     * fragment has been detached.
     */
    private void requestBookingCreate(BookingCreateJson bookingCreateJson) {
        getSpiceManager().execute(new BookingCreateRequest(getGadgetId(), bookingCreateJson), new BaseErrorRequestListener<Void>(getActivity()) {
            @Override
            public void onRequestSuccess(Void response) {
                if (isAdded()) {
                    showProgress(false);
                    showSuccessDialog();
                }
            }

            @Override
            public void onRequestFailure(int status, ErrorResponse errorResponse) {
                if (isAdded()) {
                    showProgress(false);
                    // Only a 422 that carries a details.base list is read for a suggested slot.
                    // Any other failure goes to the base listener's default handling.
                    if (status == 422 && errorResponse != null && errorResponse.error != null
                            && errorResponse.error.details != null
                            && errorResponse.error.details.base != null) {
                        extractNextUpdateFromError(errorResponse.error.details.base);
                    } else {
                        super.onRequestFailure(status, errorResponse);
                    }
                }
            }

            @Override
            public void onNoNetwork() {
                if (isAdded()) {
                    showProgress(false);
                    super.onNoNetwork();
                }
            }
        });
    }

    /**
     * Looks for the first message that starts with the fixed English prefix and parses the rest as
     * "dd MMM HH:mm" with the US locale. For example, "Next available slot is 05 Mar 14:30" gives
     * 5 March at 14:30. When no message has the prefix, the generic not-available toast is shown.
     */
    private void extractNextUpdateFromError(ArrayList<String> base) {
        String text = "Next available slot is ";
        for (String error : base) {
            if (error.startsWith(text)) {
                String serverDate = error.replace(text, "");
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM HH:mm", Locale.US);
                dateFormat.setTimeZone(mTimeZone);
                try {
                    Date date = dateFormat.parse(serverDate);
                    Calendar calendar = Calendar.getInstance(mTimeZone);
                    calendar.setTime(date);

                    // The pattern has no year, so the parsed date falls in 1970. The requested
                    // year is put in instead.
                    calendar.set(Calendar.YEAR, mYear);
                    bookNextAvailablePeriod(calendar.getTimeInMillis());
                    return;
                } catch (ParseException e) {
                    e.printStackTrace();
                    showError();
                }
                break;
            }
        }
        showError();
    }

    private void showError() {
        Toaster.showLongAndGravity(getActivity(), getString(R.string.this_interval_is_not_available), Gravity.TOP);
    }

    private void showErrorDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.please_fix_errors_and_try_again))
                .setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> {
                }).show();
    }

    /**
     * On OK, the contact fields are saved, the target fragment receives result code 10 with the
     * extra "request" set to true, and the screen is popped. A target fragment must have been set,
     * because the result is delivered to it without a null check.
     */
    private void showSuccessDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.your_request_has_been_sent))
                .setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> {
                    saveFieldsToRealm();
                    Intent intent = new Intent();
                    intent.putExtra("request", true);
                    getTargetFragment().onActivityResult(getTargetRequestCode(), 10, intent);
                    getActivity().onBackPressed();
                }).show();

    }

    /**
     * Writes the current contact values with insertOrUpdate inside a transaction on the user
     * Realm. Hidden fields are saved as well.
     */
    private void saveFieldsToRealm() {
        Realm realm = RealmUtils.getUserRealm();
        realm.executeTransaction(transactionRealm -> {
            BookingFields bookingFields = new BookingFields(etEmail.getText().toString(), etName.getText().toString(),
                    etPhone.getText().toString(), etText.getText().toString());
            transactionRealm.insertOrUpdate(bookingFields);
        });
        realm.close();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.create_booking_menu, menu);
    }

    /**
     * The submit menu item starts createBooking. All other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        if (item.getItemId() == R.id.booking_submit) {
            createBooking();
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    private void showProgress(boolean show) {
        if (isAdded()) {
            progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Matching is a case-insensitive substring test done by upper-casing both sides. An empty or
     * null filter shows the full available list again. The list must not be null here, which holds
     * only when initSettings found services.
     */
    private void filterServices() {
        if (!TextUtils.isEmpty(mFilterString)) {
            List<BookingService> filterList = new ArrayList<>();
            for (BookingService bookingService : mListBookingServices) {
                if (bookingService.getName().toUpperCase().contains(mFilterString.toUpperCase())) {
                    filterList.add(bookingService);
                }
            }
            mBookingServiceAdapter.setData(filterList);
        } else {
            mBookingServiceAdapter.setData(mListBookingServices);
        }

        checkViewsVisibility();


    }

    /**
     * Builds a row for the picked service in the selected area with a Remove button, then moves
     * the service from the available list to the selected list. Remove reverses both moves. The
     * returned service goes to the end of the available list, so its original position is not
     * kept.
     */
    @Override
    public void onItemClick(int position, final BookingService item) {
        final View serviceView = mBookingServiceAdapter.getServiceView(llServicesContainer);
        Button button = (Button) serviceView.findViewById(android.R.id.button1);
        button.setText(R.string.remove);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llServicesContainer.removeView(serviceView);
                mAddedBookingServices.remove(item);

                mListBookingServices.add(item);
                filterServices();
            }
        });
        TextView tvTitle = (TextView) serviceView.findViewById(android.R.id.text1);
        tvTitle.setText(item.getName());
        TextView tvSubtitle = (TextView) serviceView.findViewById(android.R.id.text2);
        tvSubtitle.setText(getString(R.string.duration_minutes, item.getIntervalMinutes()));
        llServicesContainer.addView(serviceView);
        mAddedBookingServices.add(item);

        mListBookingServices.remove(item);
        filterServices();
    }


    /**
     * The no-data text shows when services remain but the filter leaves the adapter holding only
     * its header rows. The search view and its label hide once every service has been selected.
     */
    private void checkViewsVisibility() {
        if (mListBookingServices.isEmpty()) {
            searchView.setVisibility(View.GONE);
            tvServicesLabel.setVisibility(View.GONE);
        } else {
            searchView.setVisibility(View.VISIBLE);
            tvServicesLabel.setVisibility(View.VISIBLE);
            if (mBookingServiceAdapter.getItemCount() == mBookingServiceAdapter.getHeadersCount()) {
                tvNoData.setVisibility(View.VISIBLE);
            } else {
                tvNoData.setVisibility(View.GONE);
            }
        }

        if (mAddedBookingServices.isEmpty()) {
            tvSelectedServicesLabel.setVisibility(View.GONE);
        } else {
            tvSelectedServicesLabel.setVisibility(View.VISIBLE);
        }
    }

}
