/*
 * Shows one row per entry of a LongSparseArray of PointsInfo. setData replaces the whole array and
 * redraws; with no array the list is empty. Each row joins localized labels with the entry's
 * numbers as plain text.
 */
package com.lannoren.appmakerstorenative.adapters;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.fragments.login.LoginPointsListFragment;

/**
 * The user's points per shop: the shop, the points available there, and how points are earned
 * ("10 Points / 100 EUR").
 */
public class PointsAdapter extends RecyclerView.Adapter<PointsAdapter.ViewHolder> {

    private final Context mContext;
    private LongSparseArray<LoginPointsListFragment.PointsInfo> mData;

    public PointsAdapter(Context context) {
        mContext = context;
    }

    public void setData(LongSparseArray<LoginPointsListFragment.PointsInfo> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_points, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // valueAt walks the sparse array in ascending key order, so position 2 is the entry with
        // the third-smallest key, whatever the keys are.
        LoginPointsListFragment.PointsInfo info = mData.valueAt(position);
        // Missing point details count as 0 available points.
        int available = info.getPointDetails() == null ? 0 : info.getPointDetails().getAvailable();
        holder.tvTitle.setText(info.getTitle());
        holder.tvPoints.setText(mContext.getString(R.string.available_points_item_description) + ": " + available);
        // Reward, the points label, amount and currency are joined with spaces and a slash. A null
        // currency becomes an empty string, so the row ends with the amount and a space rather
        // than the word null.
        holder.tvRule.setText(info.getPointsReward() + " " + mContext.getString(R.string.take_away_payment_names_points)
                + " / " + info.getAmountForPoints() + " "
                + (info.getCurrency() == null ? "" : info.getCurrency()));
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvTitle;
        final TextView tvPoints;
        final TextView tvRule;

        ViewHolder(View view) {
            super(view);
            tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            tvPoints = (TextView) view.findViewById(R.id.tvPoints);
            tvRule = (TextView) view.findViewById(R.id.tvRule);
        }
    }
}
