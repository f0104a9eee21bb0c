/*
 * Stores AdMob identifiers for a gadget in Realm, with Gson filling the app, unit and main unit
 * ids from their Android JSON keys. It meets the RealmItem contract by recording the gadget id and
 * returning id, while commonKey serves as the Realm primary key.
 */
package com.lannoren.appmakerstorenative.data.gadget_item;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RealmAdmobItem extends RealmObject implements RealmItem {
    @PrimaryKey
    private long commonKey;//for unique item.

    private long id;

    private long gadgetId;

    @SerializedName("android_ad_unit_id")
    private String unitId;

    @SerializedName("android_admob_app_id")
    private String appId;

    @SerializedName("android_main_ad_unit_id")
    private String mainAdUnitId;

    public RealmAdmobItem() {
    }

    public String getMainAdUnitId() {
        return mainAdUnitId;
    }

    public String getAppId() {
        return appId;
    }

    public String getUnitId() {
        return unitId;
    }

    @Override
    public void setGadgetId(long gadgetId) {
        this.gadgetId = gadgetId;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void deleteCascade() {
    }
}
