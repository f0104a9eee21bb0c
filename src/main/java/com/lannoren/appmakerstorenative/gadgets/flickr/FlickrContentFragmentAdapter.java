/*
 * BaseAdapter over a list it holds by reference. getView reuses convertView when the grid gives
 * one and inflates a new cell only otherwise.
 */
package com.lannoren.appmakerstorenative.gadgets.flickr;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.utils.Glider;

import java.util.ArrayList;

/**
 * The photo grid of a Flickr source: thumbnail and title per cell.
 */
public class FlickrContentFragmentAdapter extends BaseAdapter {

    private final Activity mActivity;
    /**
     * The same list the caller passed, not a copy. Changes to it show after notifyDataSetChanged.
     */
    private final ArrayList<FlickrItem> mItems;

    public FlickrContentFragmentAdapter(Activity activity, ArrayList<FlickrItem> items) {
        mActivity = activity;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public FlickrItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not stay fixed when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Uses the youtube_grid_item layout, which must contain android.R.id.text1 and
        // android.R.id.icon.
        View view = convertView != null ? convertView
                : mActivity.getLayoutInflater().inflate(R.layout.youtube_grid_item, parent, false);
        FlickrItem item = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.getTitle());
        // Shows the small image. For items built with the four-argument constructor, this is the
        // full image URL.
        Glider.show(mActivity, item.getUrlSmallImage(), (ImageView) view.findViewById(android.R.id.icon));
        return view;
    }
}
