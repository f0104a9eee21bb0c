// Stand-in for a map renderer (none is here): the points-of-interest map as rows, not a drawn map.
package com.lannoren.appmakerstorenative.gadgets.poi;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.adapters.BaseRealmAdapter;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmPoiItem;
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment;
import com.lannoren.appmakerstorenative.utils.IntentUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The gadget's points on the map. No map renderer is built in, so the points are listed with their
 * coordinates (nearest to the given point first, when one is given) and a tap hands the point to
 * the device's map app, which shows it and the route to it.
 */
public class PoiMapFragment extends BaseRealmGadgetFragment {
    /**
     * Keys for the reference point. onViewCreated sorts by distance only when ARG_LAT is present
     * and then reads ARG_LON without checking it, so the two keys are written together or not at
     * all.
     */
    private static final String ARG_LAT = "arg_lat";
    private static final String ARG_LON = "arg_lon";

    /**
     * Writes the point only when both coordinates are non-null. With either one null the bundle
     * comes back unchanged and the list keeps the query's order. The same bundle is returned so
     * callers can chain it.
     */
    public static Bundle addLatLonParamsToBundle(Bundle bundle, Double lat, Double lon) {
        if (lat != null && lon != null) {
            bundle.putDouble(ARG_LAT, lat);
            bundle.putDouble(ARG_LON, lon);
        }
        return bundle;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_view_with_progress, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The query results are copied into an ArrayList because Collections.sort writes the
        // sorted order back into the list it is given.
        List<RealmPoiItem> points = new ArrayList<>(getRealm().where(RealmPoiItem.class).equalTo("gadgetId", getGadgetId()).findAll());
        Bundle args = getArguments();
        // Only ARG_LAT is checked here. ARG_LON is assumed to be present, because
        // addLatLonParamsToBundle stores both keys or neither.
        if (args != null && args.containsKey(ARG_LAT)) {
            double lat = args.getDouble(ARG_LAT);
            double lon = args.getDouble(ARG_LON);
            // Sorts by distance in metres, nearest first. For example, points 1.2 km and 300 m
            // away end up in the order 300 m, then 1.2 km. The distance is computed again on every
            // comparison.
            Collections.sort(points, Comparator.comparingDouble(p -> distance(lat, lon, p)));
        }
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        BaseRealmAdapter<RealmPoiItem> adapter = new BaseRealmAdapter<RealmPoiItem>(getActivity()) {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the
                // two-line platform row.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_2, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                RealmPoiItem point = getItem(position);
                ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(point.getName());
                ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(
                        String.format(Locale.US, "%.5f, %.5f", point.getLatitude(), point.getLongitude()));
                // The listener is set again on every bind, so a recycled row opens the point it
                // shows now and not the one it showed before.
                holder.itemView.setOnClickListener(v -> openInMapApp(point));
            }
        };
        adapter.setData(points);
        recyclerView.setAdapter(adapter);
        stopProgress(points.isEmpty());
    }

    private void openInMapApp(RealmPoiItem point) {
        // Concatenating a double uses Double.toString, which always writes a dot, so the geo URI
        // stays valid in any locale.
        String coordinates = point.getLatitude() + "," + point.getLongitude();
        // The same coordinates appear in the path and in q, and the encoded name goes in
        // parentheses after them as the pin's label. Encoding stops spaces or parentheses in the
        // name from breaking the query.
        Uri uri = Uri.parse("geo:" + coordinates + "?q=" + coordinates + "(" + Uri.encode(point.getName()) + ")");
        IntentUtils.startIntent(getActivity(), new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Location.distanceBetween writes the distance in metres into result[0]. An array of length
     * one receives only the distance and no bearings.
     */
    private static float distance(double lat, double lon, RealmPoiItem point) {
        float[] result = new float[1];
        Location.distanceBetween(lat, lon, point.getLatitude(), point.getLongitude(), result);
        return result[0];
    }
}
