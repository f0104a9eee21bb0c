/*
 * Full-screen pager over the Flickr items passed in from the grid, opened at the tapped position.
 * newInstance packs the list as Parcelables, together with the index, into the arguments;
 * onCreateView unpacks them and hands the title view and progress bar to FlickrPagerAdapter, which
 * updates both as pages change and load.
 */
package com.lannoren.appmakerstorenative.gadgets.flickr;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;

import java.util.ArrayList;

public class FlickrContentViewPageFragment extends Fragment {

    public final static String ARG_ITEMS_LIST = "arg_items_list";
    public final static String ARG_POSITION = "arg_position";

    public static FlickrContentViewPageFragment newInstance(ArrayList<FlickrItem> flickrItemList, int position) {
        Bundle arg = new Bundle();
        arg.putParcelableArrayList(ARG_ITEMS_LIST, flickrItemList);
        arg.putInt(ARG_POSITION, position);
        FlickrContentViewPageFragment fragment = new FlickrContentViewPageFragment();
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gadget_flickr_content_view_page, container, false);
        TextView textViewTitle = (TextView) rootView.findViewById(R.id.textView_title);
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        ProgressBar progressBar = (ProgressBar) rootView.findViewById(com.google.android.gms.R.id.progressBar);
        Bundle bundle = getArguments();
        int position = bundle.getInt(ARG_POSITION);
        ArrayList<FlickrItem> flickrItemList = bundle.getParcelableArrayList(ARG_ITEMS_LIST);

        FlickrPagerAdapter adapter = new FlickrPagerAdapter(getActivity(), flickrItemList, textViewTitle, progressBar);
        viewPager.setAdapter(adapter);
        // setCurrentItem must follow setAdapter, and the index is a grid position within this same
        // list, so it points at the tapped photo.
        viewPager.setCurrentItem(position);

        return rootView;
    }

}
