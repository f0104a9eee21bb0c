/*
 * RecyclerView adapter for the photo gadget's overview list: each row is inflated from
 * fragment_gadget_photo_item, and Glide loads the photo's large-size URL into its ImageView. Items
 * come from the BaseRealmAdapter base through getItem, and row clicks go to whatever item-click
 * listener the base holds.
 */
package com.lannoren.appmakerstorenative.gadgets.photo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.adapters.BaseRealmAdapter;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmPhotoItem;
import com.bumptech.glide.Glide;

public class PhotoMainFragmentAdapter extends BaseRealmAdapter<RealmPhotoItem> {

    public PhotoMainFragmentAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.fragment_gadget_photo_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder genericHolder, int position) {
        ViewHolder holder = (ViewHolder) genericHolder;
        // Captured here so the click listener passes the item that was bound to this row.
        final RealmPhotoItem item = getItem(position);

        // Uses the large size for rows; the full-screen pager loads the original.
        Glide.with(getContext())
                .load(item.getPhoto().getLarge())
                .into(holder.ivPicture);

        // The listener is looked up at click time, so one set after binding still gets clicks, and
        // with none set a click does nothing.
        holder.itemView.setOnClickListener(v -> {
            if (getOnItemClickListener() != null) {
                // The position is read at click time, so it reflects moves since binding, while
                // item stays the one bound here.
                getOnItemClickListener().onItemClick(genericHolder.getAdapterPosition(), item);
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivPicture;

        public ViewHolder(View itemView) {
            super(itemView);
            ivPicture = (ImageView) itemView.findViewById(R.id.ivPicture);
        }
    }
}
