/*
 * Shows one day of a forecast that ForecastMainFragment passes in under ARG_FORECAST_ITEM.
 * onCreateView binds the views and, when an item is present, setDay fills them from the first
 * entry of the item's today list. The header takes its title and city from the gadget's
 * ForecastSettings, the current-conditions block uses that day's first Details entry, and a strip
 * gets one cell per Details entry. Temperatures go through ForecastMainFragment.getTemperature
 * with the stored scale, icons are looked up by name in setImageViewDrawable, and
 * ForecastWeekAdapter.setTides builds the tide rows.
 */
package com.lannoren.appmakerstorenative.gadgets.forecast;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.realm.ForecastSettings;
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment;
import com.lannoren.appmakerstorenative.gadgets.forecast.model.Day;
import com.lannoren.appmakerstorenative.gadgets.forecast.model.Details;
import com.lannoren.appmakerstorenative.gadgets.forecast.model.ForecastItem;

public class ForecastDayFragment extends BaseRealmGadgetFragment {

    private TextView tvTitle;
    private TextView tvCity;
    private TextView tvDate;
    private TextView tvTemperature;
    private ImageView ivTemperature;
    private LinearLayout llName;
    private TextView tvWindName;
    private TextView tvWind;
    private TextView tvPressure;
    private TextView tvPrecipitation;
    private ImageView ivMoon;

    private LinearLayout llTimeLine;
    private LinearLayout llTimeTides;

    private ForecastItem mForecastItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gadget_forecast_day, container, false);
        // Null when the parent opens this tab before any forecast has loaded; the views then stay
        // as inflated.
        mForecastItem = getArguments().getParcelable(ForecastMainFragment.ARG_FORECAST_ITEM);
        tvTitle = rootView.findViewById(R.id.text_view_title);
        tvCity = rootView.findViewById(com.bikinapp.apps.appSTIETenggarong.R.id.tvCity);
        tvDate = rootView.findViewById(R.id.text_view_date);
        tvTemperature = rootView.findViewById(R.id.text_view_temperature);
        ivTemperature = rootView.findViewById(R.id.image_view_temperature);
        llName = rootView.findViewById(R.id.linear_layout_name);
        tvWindName = rootView.findViewById(R.id.text_view_wind_name);
        tvWind = rootView.findViewById(R.id.text_view_wind);
        tvPressure = rootView.findViewById(R.id.text_view_pressure);
        tvPrecipitation = rootView.findViewById(R.id.text_view_precipitation);
        ivMoon = rootView.findViewById(R.id.image_view_moon);
        llTimeLine = rootView.findViewById(R.id.linear_layout_time);
        llTimeTides = rootView.findViewById(R.id.linearLayout_forecast_tides);

        if (mForecastItem != null) {
            setDay();
        }
        return rootView;
    }



    private void setDay() {
        ForecastSettings forecastSettings = ForecastSettings.getInstance(getRealm(), getGadgetId());
        boolean isCelsius = forecastSettings.isCelsius();
        // setDay expects at least one day and at least one Details entry for it, because get(0) on
        // an empty list throws.
        Day day = mForecastItem.getToday().get(0);
        tvTitle.setText(forecastSettings.getTitle());
        tvCity.setText(forecastSettings.getCity());
        tvDate.setText(day.getDayName() + ", " + day.getDate());
        Details details = day.getDetails().get(0);
        // The temperature arrives as a Celsius string and is parsed, converted when the settings
        // ask for Fahrenheit, then rounded. For example "21.6" shows as 22° in Celsius, or as 71°
        // in Fahrenheit because 21.6 * 9 / 5 + 32 = 70.88.
        tvTemperature.setText(String.valueOf(Math.round(ForecastMainFragment.getTemperature(Double.valueOf(details.getTemperature()), isCelsius))) + ForecastMainFragment.DEGREES);
        setImageViewDrawable(ivTemperature, details.getSymbol().getNumber());
        llName.setVisibility(View.VISIBLE);
        tvWindName.setText(details.getWind().getSpeedName() + ":");
        tvWind.setText(details.getWind().getSpeedMps() + " "
                + details.getWind().getDirection() + " " + getString(R.string.forecast_m_s));
        // The raw pressure is rounded to a whole number before being divided by 10 for the kPa
        // label, so "1013.4" becomes 1013 and shows as 101.3.
        tvPressure.setText(String.valueOf(
                Math.round(Double.valueOf(details.getPressure())) / 10.0) + " "
                + getString(R.string.forecast_k_pa));
        tvPrecipitation.setText(details.getPrecipitation());
        setImageViewDrawable(ivMoon, day.getMoonPhase());

        // Each strip cell is a quarter of the screen width left after the margin on both sides. On
        // a 1080 px screen with a 16 px margin that is (1080 - 32) / 4 = 262 px.
        int width = (getResources().getDisplayMetrics().widthPixels
                - getResources().getDimensionPixelSize(R.dimen.default_margin) * 2) / 4;
        // Clearing first keeps repeated calls from stacking duplicate cells.
        llTimeLine.removeAllViews();
        for (Details detail : day.getDetails()) {
            LinearLayout llTimeLineItem = (LinearLayout)
                    View.inflate(getActivity(), R.layout.fragment_gadget_forecast_time_line, null);
            llTimeLineItem.setLayoutParams(new ViewGroup.LayoutParams(width,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView tvTimeLine = llTimeLineItem.findViewById(R.id.text_view_time_line);
            ImageView ivTimeLine = llTimeLineItem.findViewById(R.id.image_view_time_line);
            TextView tvTemperatureTimeLine = llTimeLineItem.findViewById(R.id.text_view_temperature_time_line);

            tvTimeLine.setText(detail.getTime());
            setImageViewDrawable(ivTimeLine, detail.getSymbol().getNumber());
            tvTemperatureTimeLine.setText(
                    String.valueOf(Math.round(ForecastMainFragment.getTemperature(Double.valueOf(
                            detail.getTemperature()), isCelsius))) + ForecastMainFragment.DEGREES);

            llTimeLine.addView(llTimeLineItem);
        }

        ForecastWeekAdapter.setTides(llTimeTides, day.getTides(), getActivity());
    }

    /**
     * Builds the resource name from the IC_FORECAST_ prefix and the given suffix, so symbol number
     * "4" looks up drawable ic_forecast_4 in the app package. getIdentifier returns 0 when no such
     * drawable exists, and the view then keeps whatever image it already had.
     */
    private void setImageViewDrawable(ImageView imageView, String postfix) {
        int ivId = getResources().getIdentifier(
                ForecastMainFragment.IC_FORECAST_ + postfix, ForecastMainFragment.DRAWABLE,
                getActivity().getPackageName());
        if(ivId != 0)
            imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), ivId));
    }
}
