/*
 * A dialog that edits one gadget's forecast settings, with the gadget id read from its arguments.
 * onCreateDialog opens a Realm instance, checks the radio button that matches the stored scale,
 * and lists the gadget's RealmForecastItem rows by city name. A scale change is written through
 * saveScale, and a city tap is written inside a transaction; both are then passed to the target
 * fragment through report. The Realm opened in onCreateDialog is the one onDestroy closes, and the
 * city results read from it until then.
 */
package com.lannoren.appmakerstorenative.gadgets.forecast;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmForecastItem;
import com.lannoren.appmakerstorenative.data.realm.ForecastSettings;
import com.lannoren.appmakerstorenative.utils.GadgetParamBundle;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

/**
 * Forecast settings: the temperature scale and the gadget's cities. Each choice is saved in
 * ForecastSettings and reported to the target fragment (RESULT_CODE_TEMPERATURE_SCALE, or
 * RESULT_CODE_CITY with the city under FORECAST_CITY).
 */
public class ForecastSettingsFragment extends DialogFragment {

    /**
     * Opened in onCreateDialog and closed in onDestroy; the city results and both listeners use
     * it, so it has to stay open while the dialog is shown.
     */
    private Realm mRealm;
    private long mGadgetId;

    public static ForecastSettingsFragment newInstance(Bundle args) {
        ForecastSettingsFragment fragment = new ForecastSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mRealm = Realm.getDefaultInstance();
        mGadgetId = GadgetParamBundle.getGadgetId(getArguments());
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_gadget_forecast_settings, null);

        RadioGroup rgScale = view.findViewById(R.id.rgScale);
        // The stored scale is checked before the listener is attached, so showing the dialog
        // neither saves nor reports anything.
        rgScale.check(ForecastSettings.getInstance(mRealm, mGadgetId).isCelsius() ? R.id.rbCelsius : R.id.rbFahrenheit);
        rgScale.setOnCheckedChangeListener((group, checkedId) -> {
            saveScale(checkedId == R.id.rbCelsius);
            report(ForecastMainFragment.RESULT_CODE_TEMPERATURE_SCALE, null);
        });

        // names is filled in the same order as cities, so a tapped row's position indexes the
        // matching RealmForecastItem.
        final List<RealmForecastItem> cities = mRealm.where(RealmForecastItem.class).equalTo("gadgetId", mGadgetId).findAll();
        List<String> names = new ArrayList<>();
        for (RealmForecastItem city : cities) {
            names.add(city.getCity());
        }
        ListView lvCities = view.findViewById(R.id.lvCities);
        lvCities.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        lvCities.setOnItemClickListener((parent, itemView, position, id) -> {
            RealmForecastItem city = cities.get(position);
            // Runs in a transaction because it writes to the managed ForecastSettings row.
            mRealm.executeTransaction(realm -> ForecastSettings.getInstance(realm, mGadgetId).setFieldsFromForecastItem(city));
            report(ForecastMainFragment.RESULT_CODE_CITY,
                    new Intent().putExtra(ForecastMainFragment.FORECAST_CITY, mRealm.copyFromRealm(city)));
            dismiss();
        });

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.setting)
                .setView(view)
                .create();
    }

    /**
     * ForecastSettings has no setter for the scale, so a copy with the new scale replaces it.
     */
    private void saveScale(boolean isCelsius) {
        Gson gson = new Gson();
        // The stored settings are copied out of Realm, turned into a JSON tree, changed, and
        // parsed back into a new ForecastSettings. This works only if Gson maps the scale field
        // under the name isCelsius; otherwise the added property is ignored.
        JsonObject settings = gson.toJsonTree(mRealm.copyFromRealm(ForecastSettings.getInstance(mRealm, mGadgetId))).getAsJsonObject();
        settings.addProperty("isCelsius", isCelsius);
        // copyToRealmOrUpdate replaces the stored row that has the same primary key with the
        // edited copy.
        mRealm.executeTransaction(realm -> realm.copyToRealmOrUpdate(gson.fromJson(settings, ForecastSettings.class)));
    }

    /**
     * With no target fragment nothing is reported, though the setting is already saved. The target
     * request code is passed through unchanged.
     */
    private void report(int resultCode, Intent data) {
        Fragment target = getTargetFragment();
        if (target != null) {
            target.onActivityResult(getTargetRequestCode(), resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        // Null if onCreateDialog never ran.
        if (mRealm != null) {
            mRealm.close();
        }
        super.onDestroy();
    }
}
