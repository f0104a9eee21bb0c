package com.lannoren.appmakerstorenative.data.gadget_item;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * An entry of a goods gadget, listed and searched by name.
 */
public class RealmGoodsItem extends RealmObject implements RealmItem, RealmListItem {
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
