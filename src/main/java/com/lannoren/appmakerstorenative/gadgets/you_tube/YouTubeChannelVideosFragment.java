/*
 * Shows one channel's uploaded videos in a paged grid, with Realm as the data source and the
 * YouTube Data API as the feed. newInstance stores the channel name in the arguments, and onCreate
 * reads it back. updateVideos runs as a background request: it resolves the channel's uploads
 * playlist, reusing ids already stored in Realm, then fetches a page of up to 50 items and saves
 * it. The async Realm query set up in setupVideoAdapter sees the new rows, and its change listener
 * refreshes the grid and hides the footer. The scroll listener asks for further pages through the
 * shared mNextPageToken until a short or final page ends paging.
 */
package com.lannoren.appmakerstorenative.gadgets.you_tube;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.data.realm.YouTubeChannelVideo;
import com.lannoren.appmakerstorenative.utils.Glider;
import com.lannoren.appmakerstorenative.utils.IntentUtils;
import com.lannoren.appmakerstorenative.utils.ListUtils;
import com.lannoren.appmakerstorenative.utils.OneParamBundle;
import com.lannoren.appmakerstorenative.utils.Toaster;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.PlaylistItemListResponse;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.List;

public class YouTubeChannelVideosFragment extends BaseAppFragment {

    private static final String PARAM_CHANNEL_NAME = "channel_name";
    private RealmResults<YouTubeChannelVideo> mResults;
    private YouTubeChannelVideoAdapter mVideoAdapter;
    private GridView gridView;
    private String mChannelName;
    /**
     * Token for the next playlist page. It is null before the first request, so the first call
     * fetches page one, and it is set from each response on the background thread.
     */
    private String mNextPageToken;
    private EndlessScrollListener scrollListener;
    /**
     * Footer shown while a further page loads. It is hidden when the results change or paging
     * ends.
     */
    private View mFooter;

    public static YouTubeChannelVideosFragment newInstance(String channelName) {
        Bundle args = OneParamBundle.newInstance(PARAM_CHANNEL_NAME, channelName);
        YouTubeChannelVideosFragment fragment = new YouTubeChannelVideosFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() returns null when the fragment was built without newInstance. The
        // resulting NullPointerException is rethrown as IllegalStateException, so the misuse is
        // reported when the fragment is created.
        try {
            mChannelName = getArguments().getString(PARAM_CHANNEL_NAME);
        } catch (NullPointerException e) {
            throw new IllegalStateException("Bundle with params should be passed to fragment, using newInstance", e);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_gadget_youtube_channel_videos, container, false);
        gridView = (GridView) root.findViewById(R.id.grid);
        mFooter = root.findViewById(R.id.footer);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onViewCreated, so the first page request from updateVideos is already
        // submitted when the adapter and scroll listener are installed. The spinner stays up until
        // either the Realm change listener or the request listener stops it.
        startProgress();
        setupVideoAdapter(gridView);
        setupOnScrollListener(gridView);
    }

    private void setupVideoAdapter(GridView gridView) {
        // Async query for every stored video of this channel, newest upload first. The results are
        // live, so rows saved later by the background request reach the grid through the change
        // listener without a new query.
        mResults = getRealm().where(YouTubeChannelVideo.class)
                .equalTo("channelName", mChannelName)
                .findAllSortedAsync("uploaded", Sort.DESCENDING);
        mResults.addChangeListener((youTubeChannelVideos -> {
            // Progress stops once results arrive, so the first empty async callback keeps the
            // spinner up until the network request stores videos or returns an empty page.
            if (!ListUtils.isEmpty(youTubeChannelVideos)) stopProgress(false);
            if (mVideoAdapter != null) {
                mVideoAdapter.notifyDataSetChanged();
            }
            mFooter.setVisibility(View.GONE);
        }));
        // The adapter holds the same RealmResults, so calling notifyDataSetChanged in the change
        // listener is enough to show new rows.
        mVideoAdapter = new YouTubeChannelVideoAdapter(getActivity());
        gridView.setAdapter(mVideoAdapter);
        // A grid position maps straight to the Realm result at that index.
        gridView.setOnItemClickListener((parent, view, position, id) -> runYoutube(position));
        mVideoAdapter.setData(mResults);
    }

    private void runYoutube(int position) {
        // Any failure to start the player, such as no app handling the intent, ends in an error
        // toast instead of a crash.
        try {
            startActivity(IntentUtils.youtubeIntent(mVideoAdapter.getItem(position).getVideoKey()));
        } catch (Exception e) {
            Toaster.showError(getActivity(), R.string.error_activity_not_found);
        }
    }


    private void setupOnScrollListener(GridView gridView) {
        // Only pages above zero trigger a request here, because the first page comes from the call
        // in onViewCreated. The footer is shown before the request so that loading is visible
        // while it runs.
        scrollListener = new EndlessScrollListener(gridView, (page) -> {
            if (page > 0) {
                mFooter.setVisibility(View.VISIBLE);
                updateVideos();
            }
        }) {
            // Hides the footer once paging ends, after the base listener's own handling.
            @Override
            public void noMorePages() {
                super.noMorePages();
                mFooter.setVisibility(View.GONE);
            }
        };
        gridView.setOnScrollListener(scrollListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateVideos();
    }


    private void updateVideos() {
        // calling sync network request to get his channel's playlist
        final String channelName = mChannelName;
        final String nextPageToken = mNextPageToken;
        getSpiceManager().execute(new BaseRetrofitRequest<PlaylistItemListResponse>() {
            @Override
            public PlaylistItemListResponse loadDataFromNetwork() throws Exception {
                // The request runs off the main thread, so it opens its own Realm instance instead
                // of the fragment's. The finally block closes that instance even when a lookup or
                // network call throws.
                Realm realm = Realm.getDefaultInstance();
                try {
                    YouTubeContentManager contentManager = new YouTubeContentManager(realm);
                    YouTubeHelper youTubeHelper = YouTubeHelper.newHelper(getActivity());
                    String uploadsPlaylistId = contentManager.getUploadsPlaylistIdByChannelName(channelName);
                    // check first if we already have uploads playlist id stored for channel
                    if (uploadsPlaylistId == null) {
                        // if not check if we have channel id
                        String channelId = contentManager.getChannelIdByChannelName(channelName);
                        if (channelId == null) {
                            // make a request to channels and get channelId, then store it
                            channelId = youTubeHelper.getChannelIdByName(channelName);
                            contentManager.saveChannelIdForChannelName(channelName, channelId);
                        }
                        // make request and get uploads playlist id, store it
                        uploadsPlaylistId = youTubeHelper.getUploadsPlaylistId(channelId);
                        // Once the uploads playlist id is stored, later pages and later visits for
                        // this channel go straight to the playlist request below.
                        contentManager.saveUploadsPlaylistIdForChannelName(channelName, uploadsPlaylistId);
                    }
                    YouTube youtube = youTubeHelper.getYouTube();
                    // Requests the id, contentDetails and snippet parts, up to 50 items per page,
                    // and a null page token returns the first page. Example: if page one returns
                    // token T, the next scroll passes T and gets items 51 to 100.
                    YouTube.PlaylistItems.List playlistItemsList = youtube.playlistItems()
                            .list("id,contentDetails,snippet")
                            .setPlaylistId(uploadsPlaylistId)
                            .setMaxResults(50L)
                            .setKey(youTubeHelper.getApiKey())
                            .setPageToken(nextPageToken);
                    final PlaylistItemListResponse searchListResponse = playlistItemsList.execute();
                    // Becomes null after the last page, and paging then stops.
                    mNextPageToken = searchListResponse.getNextPageToken();
                    // store the result to realm
                    contentManager.savePlaylistVideosForChannelName(channelName, searchListResponse);
                    return searchListResponse;
                } finally {
                    realm.close();
                }
            }
        }, new BaseErrorRequestListener<PlaylistItemListResponse>(getActivity()) {
            @Override
            public void onRequestFailure(int statusCode, ErrorResponse errorResponse) {
                // On a failure or a missing network, the spinner is stopped after the base
                // listener's own handling.
                super.onRequestFailure(statusCode, errorResponse);
                stopProgress(false);
            }

            @Override
            public void onNoNetwork() {
                super.onNoNetwork();
                stopProgress(false);
            }

            @Override
            public void onRequestSuccess(PlaylistItemListResponse playlistItemListResponse) {
                // The Realm change listener only stops progress on non-empty results, so an empty
                // page must stop it here or the spinner would stay up.
                if (ListUtils.isEmpty(playlistItemListResponse.getItems())) stopProgress(false);
                // Fewer than the 50 requested items, or no next-page token, means the last page
                // was reached.
                if (playlistItemListResponse.getItems().size() < 50L || playlistItemListResponse.getNextPageToken() == null) {
                    scrollListener.noMorePages();
                } else {
                    // A full page that also carries a token keeps paging open. For example, 50
                    // items plus token T lead here, while 37 items end paging.
                    scrollListener.notifyMorePages();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        if (mResults != null) {
            // Listeners are removed before the view goes away, because the change listener touches
            // mFooter and the adapter of this view.
            mResults.removeAllChangeListeners();
        }
        super.onDestroyView();
    }

    /**
     * Caches the icon and title views of one youtube_grid_item cell, so recycled cells skip
     * findViewById.
     */
    public static class ViewHolder {
        ImageView imageView;
        TextView textView;

        ViewHolder(View view) {
            imageView = (ImageView) view.findViewById(android.R.id.icon);
            textView = (TextView) view.findViewById(android.R.id.text1);
        }
    }

    /**
     * Plain GridView adapter over the live Realm results passed to setData. It keeps a reference
     * rather than a copy, so Realm changes appear after notifyDataSetChanged.
     */
    private class YouTubeChannelVideoAdapter extends BaseAdapter {

        private List<YouTubeChannelVideo> mData;

        private final LayoutInflater mInflater;


        public YouTubeChannelVideoAdapter(Context context) {
            // The context must be an Activity, since the inflater is taken from it; the fragment
            // passes getActivity().
            mInflater = ((Activity) (context)).getLayoutInflater();
        }

        public void setData(List<YouTubeChannelVideo> data) {
            mData = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // The count is zero until setData is called, so the grid can be attached before the
            // data exists.
            return mData == null ? 0 : mData.size();
        }

        @Override
        public YouTubeChannelVideo getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, and no stable ids are claimed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            // A new cell is inflated and its holder stored as the tag only when no view is
            // recycled; a recycled view reuses its tagged holder.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.youtube_grid_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else holder = (ViewHolder) convertView.getTag();

            final YouTubeChannelVideo video = getItem(position);
            String title = video.getVideoTitle();
            String movieKey = video.getVideoKey();
            // The thumbnail URL is built from the video key, and R.drawable.youtube is given to
            // Glider as the placeholder.
            String imageUrl = YouTubeUtils.makeHqThumbnailUrl(movieKey);
            holder.textView.setText(title);
            Glider.showWithPlaceholder(getActivity(), imageUrl, holder.imageView, R.drawable.youtube);
            return convertView;
        }
    }


}
