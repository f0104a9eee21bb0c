/*
 * Shows the ten-day part of a ForecastItem that arrives parcelled in the arguments under
 * ARG_FORECAST_ITEM, as a ListView backed by ForecastWeekAdapter. The temperature scale comes from
 * the gadget's ForecastSettings, read through the base fragment's Realm.
 */
package com.lannoren.appmakerstorenative.gadgets.forecast;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.realm.ForecastSettings;
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment;
import com.lannoren.appmakerstorenative.gadgets.forecast.model.ForecastItem;

/**
 * The ten days of a forecast passed in by ForecastMainFragment, one row a day.
 */
public class ForecastWeekFragment extends BaseRealmGadgetFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_gadget_forecast_week, container, false);
        ForecastItem forecastItem = getArguments().getParcelable(ForecastMainFragment.ARG_FORECAST_ITEM);
        // With no item or no ten-day list, the ListView is returned without an adapter and shows
        // no rows.
        if (forecastItem != null && forecastItem.getTenDays() != null) {
            boolean isCelsius = ForecastSettings.getInstance(getRealm(), getGadgetId()).isCelsius();
            listView.setAdapter(new ForecastWeekAdapter(getActivity(), forecastItem.getTenDays(), isCelsius));
        }
        return listView;
    }
}
