/*
 * Backs a list view with a Realm result of countries that setData swaps in. Each row shows the
 * country name above its phone code, in the platform two-line layout. Before setData is called the
 * list reports no rows.
 */
package com.lannoren.appmakerstorenative.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.data.realm.Country;

import io.realm.RealmResults;

/**
 * Countries with their phone codes, for the phone-code chooser list; an item is its Country.
 */
public class PhoneCodesAdapter extends BaseAdapter {

    private final Context mContext;
    private RealmResults<Country> mData;

    public PhoneCodesAdapter(Context context) {
        mContext = context;
    }

    public void setData(RealmResults<Country> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Country getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are Country ids, so the id passed to a list click listener identifies the
        // country directly.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is and only its two texts are overwritten, since every
        // row uses the same layout.
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
        Country country = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(country.getName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(country.getPhoneCode());
        return view;
    }
}
