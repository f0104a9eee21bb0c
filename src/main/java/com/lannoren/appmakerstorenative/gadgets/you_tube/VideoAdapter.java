/*
 * Binds Realm-backed YouTube items into RecyclerView grid cells. Each cell shows the item's title
 * and a high-quality thumbnail URL built from its movie key, with R.drawable.youtube as the
 * placeholder, and taps go to the click listener held by BaseRealmAdapter.
 */
package com.lannoren.appmakerstorenative.gadgets.you_tube;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.adapters.BaseRealmAdapter;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmYouTubeItem;
import com.lannoren.appmakerstorenative.utils.Glider;

public class VideoAdapter extends BaseRealmAdapter<RealmYouTubeItem> {

    public VideoAdapter(Context context) {
        super(context);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = getInflater().inflate(R.layout.youtube_grid_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder genericHolder, int position) {
        ViewHolder holder = (ViewHolder) genericHolder;
        final RealmYouTubeItem item = getItem(position);
        holder.tvTitle.setText(item.getTitle());
        String imageUrl = YouTubeUtils.makeHqThumbnailUrl(item.getMovieKey());
        Glider.showWithPlaceholder(getContext(), imageUrl, holder.ivPicture, R.drawable.youtube);
        // The position is read at click time through getAdapterPosition rather than taken from the
        // bind call, so it stays current if rows shift after binding. The item passed is the one
        // captured at bind time, and a tap does nothing while no listener is set.
        holder.itemView.setOnClickListener((v) -> {
            if (getOnItemClickListener() != null) {
                getOnItemClickListener().onItemClick(genericHolder.getAdapterPosition(), item);
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView ivPicture;
        TextView tvTitle;

        public ViewHolder(View itemView) {
            super(itemView);
            // The youtube_grid_item layout must hold an ImageView with android.R.id.icon and a
            // TextView with android.R.id.text1, or these fields stay null.
            ivPicture = (ImageView) itemView.findViewById(android.R.id.icon);
            tvTitle = (TextView) itemView.findViewById(android.R.id.text1);
        }

    }

}
