/*
 * Hosts the forecast gadget screen: it finds coordinates, fetches a ForecastItem and shows it in a
 * Today or Week child fragment chosen by a TabLayout. initData prefers coordinates saved in
 * ForecastSettings, then a stored RealmForecastItem, and otherwise asks the LocationManager for a
 * single fix. On the way it may show a GPS prompt, open the location settings screen or request
 * runtime permissions, and each of these calls getCoordinates again on return. A fix or stored
 * item is written into ForecastSettings by saveSettingsAndUpdateDay. updateDay then runs a
 * ForecastRequest whose success stores mForecastItem and reopens the selected tab, and menu
 * actions and settings-dialog results call back into updateDay or setDay.
 */
package com.lannoren.appmakerstorenative.gadgets.forecast;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmForecastItem;
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener;
import com.lannoren.appmakerstorenative.data.network.request.ForecastRequest;
import com.lannoren.appmakerstorenative.data.realm.ForecastSettings;
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment;
import com.lannoren.appmakerstorenative.gadgets.forecast.model.ForecastItem;
import com.lannoren.appmakerstorenative.utils.CheckInternetConnection;
import com.lannoren.appmakerstorenative.utils.PermissionUtils;

public class ForecastMainFragment extends BaseRealmGadgetFragment {

    /**
     * Bundle key under which openTab hands the loaded forecast to the child fragment.
     */
    public static final String ARG_FORECAST_ITEM = "arg_forecast_item";

    /**
     * Intent extra key for the RealmForecastItem that the settings dialog returns with
     * RESULT_CODE_CITY.
     */
    public static final String FORECAST_CITY = "forecast_city";
    /**
     * Name prefix and resource type used to look up weather and moon icons by name at runtime.
     */
    public static final String IC_FORECAST_ = "ic_forecast_";
    public static final String DRAWABLE = "drawable";
    public static final char DEGREES = (char) 0x00B0;

    /**
     * Request code given to the settings dialog as its target; onActivityResult branches on the
     * two result codes below.
     */
    public static final int REQUEST_CODE_FORECAST_MAIN_FRAGMENT = 10;
    public static final int RESULT_CODE_TEMPERATURE_SCALE = 11;
    public static final int RESULT_CODE_CITY = 12;

    /**
     * Last successful response; it stays null until a request succeeds, and the refresh and
     * settings menu items do nothing while it is null.
     */
    private ForecastItem mForecastItem;

    private TabLayout tabLayout;

    private LocationManager mLocationManager;
    private LocationListener mLocationListener;
    /**
     * Opening a tab replaces the child fragment, so unselect and reselect need no work.
     */
    private TabLayout.OnTabSelectedListener mOnTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            openTab(tab.getPosition());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Location fixes come back through MyLocationListener as a RealmForecastItem. The isAdded
        // check drops results that arrive after the fragment has left its activity, because saving
        // needs Realm and updateDay needs the activity.
        mLocationListener = new MyLocationListener(new MyLocationListener.ForecastLocationCallback() {
            @Override
            public void onForecastItemReady(RealmForecastItem realmForecastItem) {
                if (isAdded()) {
                    saveSettingsAndUpdateDay(realmForecastItem);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gadget_forecast_main, container, false);
        tabLayout = rootView.findViewById(com.bikinapp.apps.appSTIETenggarong.R.id.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.forecast_today));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.forecast_week));
        // The listener is attached after the tabs are added, so the first tab's automatic
        // selection opens nothing. A child fragment first appears when a request succeeds and
        // setDay runs.
        tabLayout.addOnTabSelectedListener(mOnTabSelectedListener);

        initData();

        return rootView;
    }

    private void openTab(int position) {
        // Position 0 is the Today tab added first in onCreateView, and any other position shows
        // the week. The arguments are copied so the child gets the gadget's own arguments plus the
        // forecast while this fragment's bundle stays unchanged.
        Fragment fragment = position == 0 ? new ForecastDayFragment() : new ForecastWeekFragment();
        Bundle args = new Bundle(getArguments());
        args.putParcelable(ARG_FORECAST_ITEM, mForecastItem);
        fragment.setArguments(args);
        getChildFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    private ProgressDialog progressDialog;

    private void initData() {
        // Coordinates already saved for this gadget come first, and a stored RealmForecastItem is
        // the fallback. A fresh location lookup is tried only when neither exists and the device
        // is online; offline with nothing stored, the screen stays empty.
        ForecastSettings forecastSettings = getRealm().where(ForecastSettings.class).equalTo("gadgetId", getGadgetId()).findFirst();

        if(forecastSettings!= null && !TextUtils.isEmpty(forecastSettings.getLatitude())
                && !TextUtils.isEmpty(forecastSettings.getLongitude())) {
            updateDay(forecastSettings.getLatitude(), forecastSettings.getLongitude());

        } else {
            RealmForecastItem realmForecastItem = getRealm().where(RealmForecastItem.class).equalTo("gadgetId", getGadgetId()).findFirst();

            if (realmForecastItem != null) {
                saveSettingsAndUpdateDay(realmForecastItem);

            }else if(CheckInternetConnection.isConnected(getActivity())) {
                // mLocationManager is set only on this path, and getCoordinates does nothing while
                // it is null.
                mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                getCoordinates();
            }
        }
    }

    private void getCoordinates() {
        if (mLocationManager != null) {
            // With GPS off the user chooses: Cancel asks only the network provider for a fix, and
            // OK opens the location settings with request code 100. On return, onActivityResult
            // calls getCoordinates again to recheck.
            if (!mLocationManager.isProviderEnabled (LocationManager.GPS_PROVIDER)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.setting))
                        .setMessage(getString(R.string.now_gps_off_enable_it))
                        .setNegativeButton(getString(R.string.cancel), (dialog, which) -> requestSingleUpdate(false))
                        .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                            Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(gpsOptionsIntent, 100);
                        })
                        .show();
            } else {
                requestSingleUpdate(true);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A granted permission request restarts from getCoordinates, so the GPS check runs again
        // before a fix is requested.
        if (PermissionUtils.allPermissionsGranted(grantResults, 2)) {
            getCoordinates();
        }
    }

    @SuppressLint("MissingPermission")
    private void requestSingleUpdate(boolean gps_enabled) {
        // Permissions are requested only when neither fine nor coarse location is held; holding
        // either one is enough to continue.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        } else {
            if(gps_enabled) {
                // Both GPS and network fixes may be requested, and each reports to the same
                // listener, so the callback can run once per provider.
                mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mLocationListener, null);
            }
            if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, mLocationListener, null);
            }
        }
    }

    private void updateDay(String latitude, String longitude) {

        // The dialog is kept in a field so onRequestFinished can dismiss it whether the request
        // succeeded or failed. It closes on back but not on a touch outside.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        progressDialog.setContentView(R.layout.progressdialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ForecastRequest mForecastRequest = new ForecastRequest(latitude, longitude);
        // onRequestFinished closes the spinner, and a successful response is stored at once but
        // only shown while the fragment is attached.
        getSpiceManager().execute(mForecastRequest,
                new BaseErrorRequestListener<ForecastItem>(getActivity()) {
                    @Override
                    public void onRequestFinished(boolean success) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onRequestSuccess(ForecastItem forecastItemResponse) {
                        super.onRequestSuccess(forecastItemResponse);
                        mForecastItem = forecastItemResponse;
                        if(isAdded()) {
                            setDay();
                        }
                    }
                });
    }

    private void setDay() {
        // Reopens whichever tab is selected, so the child is rebuilt with the current
        // mForecastItem and temperature scale.
        openTab(tabLayout.getSelectedTabPosition());
    }

    /**
     * Takes Celsius; for Fahrenheit it computes c * 9 / 5 + 32, so 25 becomes 77.0, and for
     * Celsius it returns the value as given.
     */
    public static Double getTemperature(Double temperatureCelsius, boolean isCelsius) {
        return !isCelsius ? Double.valueOf(temperatureCelsius * 9 / 5 + 32) : temperatureCelsius;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forecast_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.forecast_refresh:
                // Refresh and settings act only after a forecast has loaded, but both still report
                // the item as handled.
                if(mForecastItem!= null ) {
                    updateDayFromSettings();
                }
                result = true;
                break;
            case R.id.forecast_settings:
                if(mForecastItem!= null ) {
                    // The dialog gets this fragment's arguments and reports back through
                    // onActivityResult with REQUEST_CODE_FORECAST_MAIN_FRAGMENT.
                    ForecastSettingsFragment forecastSettingsFragment = ForecastSettingsFragment.newInstance(getArguments());
                    forecastSettingsFragment.setTargetFragment(this, REQUEST_CODE_FORECAST_MAIN_FRAGMENT);
                    forecastSettingsFragment.show(getFragmentManager(), "");
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void updateDayFromSettings() {
        // Fetches again using the coordinates held in the gadget's ForecastSettings.
        ForecastSettings forecastSettings = ForecastSettings.getInstance(getRealm(), getGadgetId());
        updateDay(forecastSettings.getLatitude(), forecastSettings.getLongitude());
    }

    private void saveSettingsAndUpdateDay(RealmForecastItem realmForecastItem) {
        ForecastSettings forecastSettings = ForecastSettings.getInstance(getRealm(), getGadgetId());
        // Realm writes must run inside a transaction. The settings are updated before the fetch,
        // so initData finds the coordinates on the next start.
        getRealm().beginTransaction();
        forecastSettings.setFieldsFromForecastItem(realmForecastItem);
        getRealm().commitTransaction();
        updateDay(realmForecastItem.getLatitude(), realmForecastItem.getLongitude());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_FORECAST_MAIN_FRAGMENT) {
            switch (resultCode) {
                // A scale change needs no new request, because reopening the tab makes the child
                // read isCelsius again. A new city carries its coordinates in the FORECAST_CITY
                // extra and is fetched at once.
                case RESULT_CODE_TEMPERATURE_SCALE:
                    setDay();
                    break;
                case RESULT_CODE_CITY:
                    RealmForecastItem realmForecastItem = data.getParcelableExtra(FORECAST_CITY);
                    updateDay(realmForecastItem.getLatitude(), realmForecastItem.getLongitude());
                    break;
            }

        } else if(requestCode == 100) {
            // Return from the location settings screen opened with request code 100, so GPS is
            // checked again.
            getCoordinates();
        }
    }

    @Override
    public void onDestroyView() {
        // Removing the listener stops the old TabLayout from opening tabs after the view is gone.
        if (tabLayout != null) {
            tabLayout.removeOnTabSelectedListener(mOnTabSelectedListener);
        }
        super.onDestroyView();
    }
}
