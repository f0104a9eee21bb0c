/*
 * Lists countries with dial codes in a screen opened for result through ThemedActivity. Picking
 * one returns its code under ARG_PHONE_CODE with RESULT_OK and finishes the activity. The fragment
 * owns a Realm from onCreate to onDestroy. updateQuery rebuilds an async, name-sorted query
 * filtered by the search text, moves the change listener onto the new results and hands them to
 * the adapter, which is notified on each change. The search view in the options menu feeds
 * updateQuery on every keystroke and submit.
 */
package com.lannoren.appmakerstorenative.fragments.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.ThemedActivity;
import com.lannoren.appmakerstorenative.adapters.PhoneCodesAdapter;
import com.lannoren.appmakerstorenative.data.realm.Country;
import com.lannoren.appmakerstorenative.view.ActionBarUtils;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.Locale;

public class PhoneCodeChooserFragment extends ListFragment implements SearchView.OnQueryTextListener {

    /**
     * Request code that LoginSignInFragment matches in onActivityResult.
     */
    public static final int REQUEST_CODE = 12;
    public static final String ARG_PHONE_CODE = "arg_phone_code";
    private RealmResults<Country> mCountriesResults;
    private PhoneCodesAdapter mAdapter;
    private Realm mRealm;
    private String mSearchQuery;
    /**
     * Async results start empty, so the adapter is refreshed when loading completes or rows
     * change.
     */
    private RealmChangeListener<RealmResults<Country>> mRealmChangeListener = new RealmChangeListener<RealmResults<Country>>() {
        @Override
        public void onChange(RealmResults<Country> element) {
            mAdapter.notifyDataSetChanged();
        }
    };


    public static PhoneCodeChooserFragment newInstance() {
        Bundle args = new Bundle();
        PhoneCodeChooserFragment fragment = new PhoneCodeChooserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static void startInActivityForResult(Fragment fragment) {
        // Hosts this fragment in ThemedActivity by class name with empty arguments; the result
        // reaches the given fragment's onActivityResult.
        Intent intent = ThemedActivity.Companion.getStartIntent(fragment.getActivity(), PhoneCodeChooserFragment.class.getName(), Bundle.EMPTY);
        fragment.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Realm opened here is used by every query and closed in onDestroy.
        mRealm = Realm.getDefaultInstance();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter exists only from here on, and updateQuery does nothing before then, so
        // earlier search text is only stored and applied by the call below.
        mAdapter = new PhoneCodesAdapter(getActivity());
        setListAdapter(mAdapter);
        setEmptyText(getString(R.string.error_no_data));
        updateQuery();
    }

    /**
     * Drops countries with an empty phoneCode and, when there is search text, uppercases it and
     * matches it case-insensitively as a substring of nameSearch. For example, "ind" becomes "IND"
     * and keeps any row whose nameSearch contains it.
     */
    private void updateQuery() {
        if (mAdapter != null) {
            RealmQuery<Country> query = mRealm.where(Country.class)
                    .isNotEmpty("phoneCode");
            if (!TextUtils.isEmpty(mSearchQuery)) {
                query = query.contains("nameSearch", mSearchQuery.toUpperCase(), Case.INSENSITIVE);
            }
            if (mCountriesResults != null) {
                // Detach from the replaced results so they stop refreshing the adapter.
                mCountriesResults.removeChangeListener(mRealmChangeListener);
            }
            mCountriesResults = query.findAllSortedAsync("name");
            mCountriesResults.addChangeListener(mRealmChangeListener);
            mAdapter.setData(mCountriesResults);
        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBarUtils.setTitle(getActivity(), getString(R.string.country_phone_codes));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Country country = (Country) getListAdapter().getItem(position);
        Intent data = new Intent();
        data.putExtra(ARG_PHONE_CODE, country.getPhoneCode());
        // Result goes to the activity's caller, and finishing returns control there.
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.country_phones, menu);
        MenuItem filterMenu = menu.findItem(R.id.menu_item_filter);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(filterMenu);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.filter));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_item_filter:
                // The filter item's tap is consumed here; the search view inside it handles input.
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        mSearchQuery = query;
        updateQuery();
        // Returning false leaves the default submit handling to the SearchView.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Requeries on every keystroke, and empty text restores the full list.
        mSearchQuery = newText;
        updateQuery();
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Listener removed before the Realm that backs the results is closed.
        mCountriesResults.removeChangeListener(mRealmChangeListener);
        mRealm.close();
    }

    /**
     * Uses the telephony network country ISO, falling back to the default locale's country when
     * that is empty; callers compare it case-insensitively.
     */
    public static String getDeviceCountryIso(Activity activity) {
        TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        String currentIso = manager.getNetworkCountryIso();
        if (TextUtils.isEmpty(currentIso)) {
            currentIso = Locale.getDefault().getCountry();
        }
        return currentIso;
    }
}
