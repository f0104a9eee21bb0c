/*
 * Holds a list reference and a click listener for a RecyclerView; the item count follows the list,
 * with zero before any data is set. Rows are framework single-line items whose text1 shows
 * RealmListItem.getListTitle(), or String.valueOf of any other item. The listener is read at click
 * time, so one set after binding still applies.
 */
package com.lannoren.appmakerstorenative.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmListItem;

import java.util.List;

/**
 * List adapter over Realm results (or any list). By itself it shows one title row per item (the
 * item's list title); gadgets with their own rows override the view holder methods.
 */
public class BaseRealmAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener<T> {
        void onItemClick(int position, T item);
    }

    private final Context mContext;
    private List<T> mData;
    private OnItemClickListener<T> mOnItemClickListener;

    public BaseRealmAdapter(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public LayoutInflater getInflater() {
        return LayoutInflater.from(mContext);
    }

    /**
     * Keeps the list itself, so live Realm results only need notifyDataSetChanged afterwards.
     */
    public void setData(List<T> data) {
        mData = data;
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        // No bounds or null check: callers must pass a position below getItemCount, with data set.
        return mData.get(position);
    }

    public OnItemClickListener<T> getOnItemClickListener() {
        return mOnItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener<T> onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        // Null data counts as empty, so the adapter can be attached before setData.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
        // An empty anonymous subclass, because RecyclerView.ViewHolder itself is abstract.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final T item = getItem(position);
        TextView tvTitle = (TextView) holder.itemView.findViewById(android.R.id.text1);
        tvTitle.setText(item instanceof RealmListItem ? ((RealmListItem) item).getListTitle() : String.valueOf(item));
        // The click reports the item captured at bind time but the position current at click time,
        // and the two can differ after a move that causes no rebind.
        holder.itemView.setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(holder.getAdapterPosition(), item);
            }
        });
    }
}
