/*
 * Shows the photos of one gadget in a swipeable pager that opens at a chosen index, with a share
 * action for the photo on screen. newInstance puts the gadget id and start index in the arguments.
 * onCreate takes the index from saved state if there is one, else from those arguments.
 * onCreateView loads the gadget's photos from Realm as detached copies and hands them to the pager
 * adapter along with the title and description views. A page-change listener keeps mPosition equal
 * to the selected page, so saving state and sharing both act on the photo being viewed.
 */
package com.lannoren.appmakerstorenative.gadgets.photo;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmPhotoItem;
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment;
import com.lannoren.appmakerstorenative.utils.ShareUtils;

import java.util.List;

public class PhotoContentFragment extends BaseRealmGadgetFragment {
	/**
	 * Key used both in the creation arguments and in the saved state for the page index.
	 */
	public static final String ARG_POSITION = "arg_position";
	/**
	 * Filled in onCreateView and null before that, which is why shareUrl checks for null.
	 */
	private List<RealmPhotoItem> mPhotos;
	/**
	 * Index of the page on screen, kept in step by the pager listener below.
	 */
	private int mPosition;

	public static PhotoContentFragment newInstance(long gadgetId, int position) {
		Bundle args = new Bundle();
		args.putInt(ARG_POSITION, position);
        args.putLong("gadget_id", gadgetId);

		PhotoContentFragment fragment = new PhotoContentFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
		// Saved state takes priority, so after recreation the pager reopens on the last viewed
		// page and not on the page it was first opened at.
		if (savedInstanceState != null) {
			mPosition = savedInstanceState.getInt(ARG_POSITION);
		} else {
			mPosition = getArguments().getInt(ARG_POSITION);
		}
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_gadget_photo_content, container, false);
		ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
		final TextView tvTitle = (TextView) rootView.findViewById(R.id.textView_title);
		final TextView tvDescription = (TextView) rootView.findViewById(R.id.text_view_description);

		// only items from this gadget
        mPhotos = getRealm().copyFromRealm(getRealm().where(RealmPhotoItem.class).equalTo("gadgetId", getGadgetId()).findAll());

		// The adapter gets the same list object as mPhotos, so the index used by shareUrl matches
		// the adapter's page index.
		PhotoGadgetPagerAdapter adapter = new PhotoGadgetPagerAdapter(getActivity(), mPhotos, tvTitle, tvDescription);
		viewPager.setAdapter(adapter);
		// This runs before the listener is added, so the first jump does not reach onPageSelected;
		// mPosition already holds this value anyway.
		viewPager.setCurrentItem(mPosition);
		viewPager.addOnPageChangeListener(mOnPageChangeListener);

		return rootView;
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.share_action, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_item_share:
                // While the base fragment reports loading, nothing is shared, yet the item still
                // counts as handled because result stays true.
                if (!isLoadingEnabled()) {
                    shareUrl();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void shareUrl() {
        // Covers the list not loaded yet and a restored index past the end, e.g. index 5 when only
        // 3 photos were loaded.
        if (mPhotos != null && mPhotos.size() > mPosition) {

            // Shares the original-size image URL, while the overview list loads the large size.
            String imageUrl = mPhotos.get(mPosition).getPhoto().getOriginal();
            ShareUtils.loadAndSharePicture(this, imageUrl);
        }
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(ARG_POSITION, mPosition);
	}

	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {


		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// After onCreate, this is the only place mPosition changes.
			mPosition = position;
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};
}
