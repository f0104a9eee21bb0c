package com.lannoren.appmakerstorenative.data.gadget_item;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A QR code entry, listed and searched by name.
 */
public class RealmQrcodeItem extends RealmObject implements RealmItem, RealmListItem {
    @PrimaryKey
    private long id;
    private long gadgetId;
    private String name;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setGadgetId(long gadgetId) {
        this.gadgetId = gadgetId;
    }

    @Override
    public String getListTitle() {
        return name;
    }

    @Override
    public void deleteCascade() {
    }
}
