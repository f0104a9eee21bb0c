/*
 * A list adapter over a fixed list of Day objects. Each row shows the day name and date, the
 * lowest and highest temperature across the day's Details after
 * ForecastMainFragment.getTemperature applies the scale flag, a drawable looked up by name from
 * the first Details' symbol number, and the day's tides. setTides is static and takes its
 * container and context as arguments.
 */
package com.lannoren.appmakerstorenative.gadgets.forecast;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.gadgets.forecast.model.Day;
import com.lannoren.appmakerstorenative.gadgets.forecast.model.Details;
import com.lannoren.appmakerstorenative.gadgets.forecast.model.Tide;

import java.util.List;

/**
 * Rows of the week list: day, the symbol of its first forecast, its lowest and highest
 * temperature, and its tides.
 */
public class ForecastWeekAdapter extends BaseAdapter {

    private final Activity mActivity;
    private final List<Day> mDays;
    private final boolean mIsCelsius;

    public ForecastWeekAdapter(Activity activity, List<Day> days, boolean isCelsius) {
        mActivity = activity;
        mDays = days;
        mIsCelsius = isCelsius;
    }

    /**
     * One line a tide; the container is hidden when there are none.
     */
    public static void setTides(LinearLayout container, List<Tide> tides, Activity context) {
        // Recycled rows still hold the previous day's tide lines, so they are cleared first.
        container.removeAllViews();
        // An empty list hides the container and then adds nothing; null hides it and returns at
        // once.
        container.setVisibility(tides == null || tides.isEmpty() ? View.GONE : View.VISIBLE);
        if (tides == null) {
            return;
        }
        for (Tide tide : tides) {
            TextView textView = new TextView(context);
            textView.setText(tide.getTime() + "  " + tide.getType() + "  " + tide.getHeight());
            container.addView(textView);
        }
    }

    @Override
    public int getCount() {
        return mDays.size();
    }

    @Override
    public Day getItem(int position) {
        return mDays.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id; ids are not stable across data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given and inflates a new one only otherwise.
        View view = convertView != null ? convertView
                : mActivity.getLayoutInflater().inflate(R.layout.fragment_gadget_forecast_week_item, parent, false);
        Day day = getItem(position);
        ((TextView) view.findViewById(R.id.text_view_day)).setText(day.getDayName() + ", " + day.getDate());
        // The sentinels start at the largest and most negative doubles, so the first temperature
        // replaces both. Every day needs at least one Details, because the symbol lookup reads
        // get(0). The "" in the text below makes the first join string concatenation rather than a
        // numeric sum.
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (Details details : day.getDetails()) {
            // The temperature is parsed from text, so a non-numeric value throws
            // NumberFormatException. For example, 3, 7 and 5 give min 3 and max 7, shown as 3 +
            // DEGREES + " / " + 7 + DEGREES.
            double temperature = ForecastMainFragment.getTemperature(Double.valueOf(details.getTemperature()), mIsCelsius);
            min = Math.min(min, temperature);
            max = Math.max(max, temperature);
        }
        ((TextView) view.findViewById(R.id.text_view_temperature)).setText(
                Math.round(min) + "" + ForecastMainFragment.DEGREES + " / " + Math.round(max) + ForecastMainFragment.DEGREES);
        ImageView ivSymbol = view.findViewById(R.id.image_view_temperature);
        // Looks up a drawable named IC_FORECAST_ plus the symbol number in the app package.
        // getIdentifier returns 0 when no such resource exists, and that leaves the image empty.
        int id = mActivity.getResources().getIdentifier(ForecastMainFragment.IC_FORECAST_ + day.getDetails().get(0).getSymbol().getNumber(),
                ForecastMainFragment.DRAWABLE, mActivity.getPackageName());
        ivSymbol.setImageDrawable(id == 0 ? null : ContextCompat.getDrawable(mActivity, id));
        setTides(view.findViewById(R.id.linearLayout_forecast_tides), day.getTides(), mActivity);
        return view;
    }
}
