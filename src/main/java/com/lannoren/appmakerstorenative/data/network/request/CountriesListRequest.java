/*
 * Fetches the country list and renames each country to its display name in the device's default
 * locale. It then caches the list in the default Realm and returns the same list.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.text.TextUtils;

import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.data.realm.Country;

import io.realm.Realm;

import java.util.Locale;

public class CountriesListRequest extends BaseRetrofitRequest<Country.CountryList> {

    @Override
    public Country.CountryList loadDataFromNetwork() throws Exception {
        Country.CountryList countryResponseList = getService().getCountryItems();

        for(Country country : countryResponseList){
            String iso2 = country.getIso2();
            // Empty codes and the "--" placeholder are skipped, so those countries keep the name
            // the server sent.
            if(!TextUtils.isEmpty(iso2) && !iso2.equals("--")){
                // A Locale built from only a country code yields that country's name in the
                // default locale. For example, "DE" gives "Germany" on an English device.
                Locale locale = new Locale("", iso2);
                String displayName = locale.getDisplayCountry();
                // If the display name comes back empty, the server's name is kept.
                if(!TextUtils.isEmpty(displayName)){
                    country.setName(displayName);
                    // Stores an uppercased copy alongside the name for case-insensitive searching.
                    country.setNameSearch(displayName.toUpperCase());
                }
            }
        }

        Realm realmInstance = Realm.getDefaultInstance();
        realmInstance.executeTransaction(realm -> realm.insertOrUpdate(countryResponseList));
        realmInstance.close();

        return countryResponseList;
    }
}
