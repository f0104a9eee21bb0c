/*
 * Stores one Flickr source of a gadget in Realm, keyed by id. dataType tells which of photosetId
 * and url applies; the list shows the title.
 */
package com.lannoren.appmakerstorenative.data.gadget_item;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A Flickr source: a photoset (data type "photoset") or a public photo feed URL.
 */
public class RealmFlickrItem extends RealmObject implements RealmItem, RealmListItem {
    @PrimaryKey
    private long id;
    private long gadgetId;
    private String title;
    @SerializedName("data_type")
    private String dataType;
    /**
     * Kept as text, as the JSON gives it, rather than as a number.
     */
    @SerializedName("photoset_id")
    private String photosetId;
    private String url;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setGadgetId(long gadgetId) {
        this.gadgetId = gadgetId;
    }

    public String getDataType() {
        return dataType;
    }

    public String getPhotosetId() {
        return photosetId;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String getListTitle() {
        return title;
    }

    /**
     * Holds only plain columns, so deleting it needs no extra cleanup.
     */
    @Override
    public void deleteCascade() {
    }
}
