package com.lannoren.appmakerstorenative.data.realm;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A country of the sign-up and phone-code lists: {"id", "name", "iso2", "phone_code"}. The id is
 * the primary key, so reloading the list replaces the stored countries.
 */
public class Country extends RealmObject {
    @PrimaryKey
    private long id;
    private String name;
    /**
     * Upper-cased name, the field the phone-code search matches.
     */
    private String nameSearch;
    /**
     * Two-letter ISO 3166 code of the country.
     */
    private String iso2;
    @SerializedName("phone_code")
    private String phoneCode;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Does not refresh nameSearch; whoever changes the name must also set the upper-cased copy, or
     * the phone-code search keeps matching the old name.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setNameSearch(String nameSearch) {
        this.nameSearch = nameSearch;
    }

    public String getIso2() {
        return iso2;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    /**
     * The countries.json reply, a plain JSON array.
     */
    public static class CountryList extends ArrayList<Country> {
    }
}
