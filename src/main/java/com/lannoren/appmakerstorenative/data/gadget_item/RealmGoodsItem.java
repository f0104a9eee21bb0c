/*
 * Realm model for one goods entry, tied to its gadget by setGadgetId and shown in lists by its
 * name. deleteCascade handles only the attached Photo, which is a separate Realm object. The item
 * row itself is left to the caller.
 */
package com.lannoren.appmakerstorenative.data.gadget_item;

import com.lannoren.appmakerstorenative.data.realm.Photo;
import com.lannoren.appmakerstorenative.managers.RealmUtils;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * An entry of a goods gadget: photo, price and description, listed and searched by name.
 */
public class RealmGoodsItem extends RealmObject implements RealmItem, RealmListItem {
    /**
     * Primary key, so Realm keeps one row per id.
     */
    @PrimaryKey
    private long id;
    private long gadgetId;
    private String name;
    private String description;
    private double price;
    private Photo photo;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setGadgetId(long gadgetId) {
        this.gadgetId = gadgetId;
    }

    public String getDescription() {
        return description;
    }

    public double getPrice() {
        return price;
    }

    public Photo getPhoto() {
        return photo;
    }

    @Override
    public String getListTitle() {
        return name;
    }

    /**
     * Without this the photo would stay in Realm after its item is gone.
     */
    @Override
    public void deleteCascade() {
        RealmUtils.deleteNotNull(photo);
    }
}
