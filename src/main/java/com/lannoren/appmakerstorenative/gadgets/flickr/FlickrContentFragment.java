/*
 * Shows a grid of Flickr photos for one content gadget, backed by a Realm cache of items keyed by
 * parentId. onCreate reads the gadget settings and, when online, starts an asynchronous fetch,
 * either of a photoset through the REST API or of a public RSS feed. onActivityCreated shows
 * progress and fills the grid from cached rows. Each successful fetch replaces the cache and
 * rebinds the grid, and tapping a cell opens a swipeable full-size pager at that photo.
 */
package com.lannoren.appmakerstorenative.gadgets.flickr;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFlickrItem;
import com.lannoren.appmakerstorenative.data.network.FlickerApi;
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment;
import com.lannoren.appmakerstorenative.utils.CheckInternetConnection;
import com.lannoren.appmakerstorenative.utils.Toaster;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.SimpleXMLConverter;

public class FlickrContentFragment extends BaseRealmGadgetFragment {

    /** Setting (system property) for the Flickr server; by default Flickr's own. */
    public static final String API_URL = "ams.flickr_api_url";

    /** Setting (system property) for the Flickr photo host; by default Flickr's own. */
    public static final String PHOTO_URL = "ams.flickr_photo_url";

    private GridView gridView;

    public static FlickrContentFragment newInstance() {
        Bundle args = new Bundle();
        FlickrContentFragment fragment = new FlickrContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Gadget settings (data type, feed URL, photoset id), held as an unmanaged Realm copy so its
     * getters can be read apart from the Realm instance.
     */
    private RealmFlickrItem mItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mItem = getContentGadgetItem(RealmFlickrItem.class);
        if (mItem != null) mItem = getRealm().copyFromRealm(mItem);

        // The fetch starts before the view exists; its callbacks bind the grid through setAdapter,
        // which does nothing until onCreateView has set gridView.
        fetchFlickrItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gadget_flickr_content, container, false);
        gridView = (GridView) rootView.findViewById(R.id.gridViewFlickr);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Progress stays up until setAdapter runs, either here from the cache or later from a
        // fetch; with no cached rows, the network result is the first thing that can clear it.
        startProgress();
        loadItemsFromDB();
    }

    /**
     * Binds cached items for this gadget's parentId only when there are any, so an empty cache
     * leaves the grid empty and the progress showing.
     */
    private void loadItemsFromDB() {
        List<FlickrItem> realmFlickrItemList = getRealm()
                .where(FlickrItem.class)
                .equalTo("parentId", getParentId())
                .findAll();
        if (!realmFlickrItemList.isEmpty()) {
            // Detaches the results from Realm so the list can be wrapped in an ArrayList and later
            // passed to the pager as Parcelables.
            realmFlickrItemList = getRealm().copyFromRealm(realmFlickrItemList);
            ArrayList<FlickrItem> flickrItemList = new ArrayList<>(realmFlickrItemList);
            setAdapter(flickrItemList);
        }
    }

    private void fetchFlickrItems() {
        // When offline, no request is made and only the cached items from loadItemsFromDB are
        // shown.
        if (CheckInternetConnection.isConnected(getActivity())) {
            String dataType = mItem.getDataType();
            // Any data type other than photoset is treated as an RSS feed URL.
            if ("photoset".equals(dataType)) {
                getFlickrItemsByPhotoset();
            } else {
                getFlickrItemsByRss();
            }
        }
    }

    /**
     * Called from both the cache path and the network callbacks; a later call replaces the
     * adapter, so fresh network data supersedes the cached grid.
     */
    private void setAdapter(final ArrayList<FlickrItem> flickrItemList) {
        if (gridView != null) {
            stopProgress(false);
            FlickrContentFragmentAdapter adapter = new FlickrContentFragmentAdapter(getActivity(), flickrItemList);
            gridView.setAdapter(adapter);

            // The lambda captures this list, so the pager opens on exactly the items shown in the
            // grid, at the tapped index.
            gridView.setOnItemClickListener((adapterView, view, position, id) -> {
                Fragment fragment = FlickrContentViewPageFragment.newInstance(flickrItemList, position);
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, fragment)
                        .addToBackStack("flickr")
                        .commit();
            });
        }
    }

    private void getFlickrItemsByRss() {
        // Pulls the id parameter out of the feed URL's query string. For example, stripping the
        // host and feed path from a URL ending in ?tags=cat&id=abc leaves ?tags=cat&id=abc;
        // substring(1) drops the question mark, the pair tags=cat is skipped, and id becomes abc.
        String item = mItem.getUrl()
                .replaceAll("http://api.flickr.com", "")
                .replaceAll("/services/feeds/photos_public.gne", "");
        item = item.substring(1);

        String id = null;
        StringTokenizer st = new StringTokenizer(item, "&");
        // As a do-while, the loop reads the first pair without a hasMoreTokens check and stops at
        // the first key equal to id.
        do {
            StringTokenizer token = new StringTokenizer(st.nextToken(), "=");
            if (token.nextToken().equals("id")) {
                id = token.nextToken();
                break;
            }
        } while (st.hasMoreTokens());

        // RSS responses are XML, so this adapter uses the SimpleXML converter; the API_URL system
        // property can override the endpoint.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty(API_URL, "http://api.flickr.com"))
                .setConverter(new SimpleXMLConverter())
                .build();

        FlickerApi flickerApi = restAdapter.create(FlickerApi.class);
        flickerApi.getFlickerItemsByRSS(id, "en-us", "rss_200", new retrofit.Callback<FlickrResponseRss>() {
            @Override
            public void success(FlickrResponseRss flickrResponse, Response response) {
                // Ignores results that arrive after the fragment has been detached from its
                // activity.
                if (isAdded()) {
                    List<FlickrResponseRss.Item> itemList = flickrResponse.getChannel().getItemList();

                    ArrayList<FlickrItem> flickrItemList = new ArrayList<>();
                    for (FlickrResponseRss.Item rssItem : itemList) {
                        String nickname = rssItem.getNickname();
                        String title = null;
                        // An item with an empty string list gets a null title instead of failing
                        // the whole feed.
                        try {
                            title = rssItem.getList().get(0);
                        } catch (IndexOutOfBoundsException e) {
                            // item has no title
                        }
                        String url = rssItem.getContent().getUrl();

                        FlickrItem flickrItem = new FlickrItem(getParentId(), title, url, nickname);
                        flickrItemList.add(flickrItem);
                    }
                    // The list is cached first and then displayed, so the grid and the stored rows
                    // hold the same items.
                    saveInDB(flickrItemList);
                    setAdapter(flickrItemList);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (isAdded()) {
                    showError(error);
                }
            }
        });
    }


    private void getFlickrItemsByPhotoset() {

        String photosetId = mItem.getPhotosetId();

        // No converter is set, so Retrofit's default JSON converter parses the photoset response.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty(API_URL, "https://api.flickr.com"))
                .build();

        FlickerApi flickerApi = restAdapter.create(FlickerApi.class);
        flickerApi.getFlickerItemsByPhotoset(getString(R.string.flickr_api_key), photosetId, new retrofit.Callback<FlickrResponsePhotoset>() {
            @Override
            public void success(FlickrResponsePhotoset flickrResponse, Response response) {
                if (isAdded()) {
                    String status = flickrResponse.getStatus();
                    // A response whose status is not ok is dropped without a message: the cache is
                    // unchanged and no adapter is set.
                    if ("ok".equals(status)) {
                        String nickname = flickrResponse.getPhotoset().getNickname();

                        ArrayList<FlickrItem> flickrItemList = new ArrayList<>();
                        for (FlickrResponsePhotoset.FlickerPhoto photo : flickrResponse.getPhotoset().getFlickerPhotoArrayList()) {
                            // Builds the URL stem from farm, server, id and secret; when set,
                            // PHOTO_URL replaces only the farm host. For example, farm 5, server
                            // 42, id 77 and secret s give the farm5 host followed by /42/77_s,
                            // then _b.jpg for the full image and .jpg for the grid thumbnail.
                            String photoBase = System.getProperty(PHOTO_URL, "https://farm" + photo.getFarm()
                                    + ".staticflickr.com") + "/" + photo.getServer()
                                    + "/" + photo.getId()
                                    + "_" + photo.getSecret();
                            String urlImage = photoBase + "_b.jpg";
                            String urlSmallImage = photoBase + ".jpg";
                            FlickrItem flickrItem = new FlickrItem(getParentId(), photo.getTitle(), urlImage, urlSmallImage, nickname);
                            flickrItemList.add(flickrItem);
                        }
                        saveInDB(flickrItemList);
                        setAdapter(flickrItemList);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (isAdded()) {
                    showError(error);
                }
            }
        });

    }

    /**
     * Appends the Retrofit error message to the localized failure text when there is one.
     */
    private void showError(RetrofitError error) {
        String errorMess = error.getMessage();
        if (errorMess != null) {
            Toaster.showError(getActivity(), getString(R.string.failed_to_download_data) + " " + errorMess);
        } else {
            Toaster.showError(getActivity(), getString(R.string.failed_to_download_data));
        }
    }

    /**
     * Replaces this gadget's cache in one transaction: rows with the same parentId are deleted
     * before the new list is inserted, so items gone from the server do not linger.
     */
    private void saveInDB(final ArrayList<FlickrItem> flickrItemList) {
        getRealm().executeTransaction(realm -> {
            realm.where(FlickrItem.class).equalTo("parentId", getParentId()).findAll().deleteAllFromRealm();
            realm.insertOrUpdate(flickrItemList);
        });
    }

}
