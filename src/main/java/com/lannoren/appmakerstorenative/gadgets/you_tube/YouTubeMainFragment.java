/*
 * Entry screen for a YouTube gadget that picks its content from the Realm items stored for the
 * gadget id. Items with urlType video and channel are counted. Both kinds together give a two-tab
 * layout, and a single video goes straight to an external player. Several videos open a videos
 * list, and channels open either one channel's video grid or a channels list. Child screens live
 * in flContainer through the child fragment manager, and back and home presses pop that manager's
 * back stack before the host handles them.
 */
package com.lannoren.appmakerstorenative.gadgets.you_tube;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lannoren.appmakerstorenative.OnBackPressedListener;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmYouTubeItem;
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment;
import com.lannoren.appmakerstorenative.utils.IntentUtils;
import com.lannoren.appmakerstorenative.utils.Toaster;

import java.util.List;

public class YouTubeMainFragment extends BaseRealmGadgetFragment implements OnBackPressedListener {
    private TabLayout tabLayout;
    /**
     * Set only when exactly one channel exists, and openChannels uses it only in that case.
     */
    private String mChannelId;
    /**
     * Number of channel items, checked again by openChannels whenever the channels tab is chosen.
     */
    private int mChannelsCount;
    public static final int TAB_VIDEOS = 0;
    public static final int TAB_CHANNELS = 1;

    /**
     * Reselecting a tab also reopens it, which clears the child back stack and returns to that
     * tab's first screen.
     */
    private TabLayout.OnTabSelectedListener mOnTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            openTab(tab);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            openTab(tab);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gadget_youtube_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabLayout = (TabLayout) view.findViewById(com.bikinapp.apps.appSTIETenggarong.R.id.tabLayout);
        // videos and channels - show tabs; only a single video - play it; otherwise open videos or channels
        List<RealmYouTubeItem> videos = getYoutubeItems("video");
        List<RealmYouTubeItem> channels = getYoutubeItems("channel");
        int videosCount = videos.size();

        boolean hasVideos = videosCount > 0;
        String movieKey = null;
        if (hasVideos && videosCount == 1) {
            movieKey = videos.get(0).getMovieKey();
        }

        mChannelsCount = channels.size();
        boolean hasChannels = mChannelsCount > 0;
        if (mChannelsCount == 1) {
            mChannelId = channels.get(0).getChannel();
        }

        // With no items of either type, no branch runs and the container stays empty.
        if (hasVideos && hasChannels) {
            // open tabs and show videos
            setupTabs();
        } else if (hasVideos) {
            if (videosCount == 1) {
                try {
                    // The request code lets onActivityResult leave this screen with a back press
                    // once the player returns.
                    startActivityForResult(IntentUtils.youtubeIntent(movieKey + ""), REQUEST_CODE);
                } catch (Exception e) {
                    Toaster.showError(getActivity(), R.string.error_activity_not_found);
                }
            } else {
                openChildFragment(new YouTubeVideosFragment(), getArguments());
            }
        } else if (hasChannels) {
            // open channels
            openChannels();
        }
    }

    private void openChannels() {
        // A single channel skips the channels list and shows its videos directly, with the stored
        // channel value passed as the channel name.
        if (mChannelsCount == 1) {
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.flContainer, YouTubeChannelVideosFragment.newInstance(mChannelId))
                    .commit();
        } else {
            openChildFragment(new YouTubeChannelsFragment(), getArguments());
        }
    }

    private List<RealmYouTubeItem> getYoutubeItems(String type) {
        // Matches rows by gadget id and exact urlType, such as "video" or "channel". An empty
        // result gives a count of zero, and that type is treated as absent.
        return getRealm().where(RealmYouTubeItem.class)
                .equalTo("gadgetId", getGadgetId())
                .equalTo("urlType", type)
                .findAll();
    }


    private void setupTabs() {
        if (isAdded() && tabLayout.getTabCount() == 0) {
            tabLayout.setVisibility(View.VISIBLE);
            tabLayout.addTab(tabLayout.newTab().setText(R.string.you_tube_videos_tab), TAB_VIDEOS);
            tabLayout.addTab(tabLayout.newTab().setText(R.string.you_tube_channels_tab), TAB_CHANNELS);
            // The listener is attached after the tabs are added, because adding the first tab
            // selects it. The videos list is opened directly below instead.
            tabLayout.addOnTabSelectedListener(mOnTabSelectedListener);
            openChildFragment(new YouTubeVideosFragment(), getArguments());
        }
    }

    private void openTab(TabLayout.Tab tab) {
        clearBackStack();
        switch (tab.getPosition()) {
            case TAB_VIDEOS:
                openChildFragment(new YouTubeVideosFragment(), getArguments());
                break;
            case TAB_CHANNELS:
                openChannels();
                break;
        }
    }

    private void clearBackStack() {
        // Pops at least once, then repeats until the child back stack is empty, so a tab switch
        // starts from that tab's first screen.
        do {
            getChildFragmentManager().popBackStackImmediate();
        } while (getChildFragmentManager().getBackStackEntryCount() > 0);
    }

    private void openChildFragment(Fragment fragment, Bundle args) {
        // The parent's arguments are passed on, so child screens read the same gadget parameters.
        // The replace is not added to the back stack.
        fragment.setArguments(args);
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.flContainer, fragment)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is consumed only when a child entry was popped; otherwise the press goes to the
        // default handling.
        return item.getItemId() == android.R.id.home ? popBackStack() : super.onOptionsItemSelected(item);
    }

    private boolean popBackStack() {
        boolean result = false;
        // Returns true only when there was a child entry to pop, which tells the caller whether
        // the press was handled.
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStack();
            result = true;
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE:
                // Returning from the single-video player leaves this gadget through the host
                // activity's back handling.
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the tab listener from the TabLayout of the view being destroyed.
        tabLayout.removeOnTabSelectedListener(mOnTabSelectedListener);
    }

    public static final int REQUEST_CODE = 111;

    @Override
    public boolean onBackPressed() {
        // Returning false lets the host perform its own back navigation when no child screen is
        // stacked.
        return popBackStack();
    }
}
