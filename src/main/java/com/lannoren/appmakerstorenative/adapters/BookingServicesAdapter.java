/*
 * Puts an optional header view at position 0 ahead of the base adapter's items, shifting every
 * item index by getHeadersCount. The base list, getItem and click listener are reused; only row
 * creation and binding are replaced. Service rows get their name, a duration string in minutes and
 * an "Add" button that reports the item with its index in the data list.
 */
package com.lannoren.appmakerstorenative.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.realm.BookingService;

/**
 * The booking form (as the header) followed by the services that can still be added; "Add" on a
 * row reports it to the click listener.
 */
public class BookingServicesAdapter extends BaseRealmAdapter<BookingService> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_SERVICE = 1;

    private View mHeaderView;

    public BookingServicesAdapter(Context context) {
        super(context);
    }

    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
        notifyDataSetChanged();
    }

    public int getHeadersCount() {
        // At most one header, so service positions start at 0 or 1.
        return mHeaderView == null ? 0 : 1;
    }

    /**
     * A service row: name (text1), duration (text2) and a button (button1).
     */
    public View getServiceView(ViewGroup parent) {
        return LayoutInflater.from(getContext()).inflate(R.layout.item_booking_service, parent, false);
    }

    @Override
    public int getItemCount() {
        return getHeadersCount() + super.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        // With a header and 3 services, positions 0 to 3 map to the header, then services 0, 1 and
        // 2.
        return position < getHeadersCount() ? TYPE_HEADER : TYPE_SERVICE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header holder wraps the given view itself rather than inflating one, and binding
        // below leaves it untouched.
        View view = viewType == TYPE_HEADER ? mHeaderView : getServiceView(parent);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_HEADER) {
            return;
        }
        final BookingService item = getItem(position - getHeadersCount());
        ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.getName());
        ((TextView) holder.itemView.findViewById(android.R.id.text2))
                .setText(getContext().getString(R.string.duration_minutes, item.getIntervalMinutes()));
        Button button = (Button) holder.itemView.findViewById(android.R.id.button1);
        button.setText(R.string.add);
        button.setOnClickListener(v -> {
            if (getOnItemClickListener() != null) {
                // Subtracting the header gives the index into the data list, e.g. adapter position
                // 2 reports service 1 when a header is shown.
                getOnItemClickListener().onItemClick(holder.getAdapterPosition() - getHeadersCount(), item);
            }
        });
    }
}
