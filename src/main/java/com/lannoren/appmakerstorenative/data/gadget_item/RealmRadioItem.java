/*
 * Realm model for one radio station, listed by title. It holds two stream addresses: url and the
 * optional urlOgg from the url_ogg key. Both are returned as stored, and the caller chooses
 * between them.
 */
package com.lannoren.appmakerstorenative.data.gadget_item;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A radio station: a stream URL, and an Ogg stream URL preferred when present.
 */
public class RealmRadioItem extends RealmObject implements RealmItem, RealmListItem {
    @PrimaryKey
    private long id;
    private long gadgetId;
    private String title;
    private String url;
    @SerializedName("url_ogg")
    private String urlOgg;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setGadgetId(long gadgetId) {
        this.gadgetId = gadgetId;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Null when the JSON has no url_ogg key; no fallback to url happens here.
     */
    public String getUrlOgg() {
        return urlOgg;
    }

    @Override
    public String getListTitle() {
        return title;
    }

    @Override
    public void deleteCascade() {
    }
}
