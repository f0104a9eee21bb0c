/*
 * Realm model for the header of a promo gadget. It implements RealmItem but not RealmListItem, so
 * it has no list title. Its picture is exposed only as the original-size URL.
 */
package com.lannoren.appmakerstorenative.data.gadget_item;

import com.lannoren.appmakerstorenative.data.realm.Photo;
import com.lannoren.appmakerstorenative.managers.RealmUtils;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The header of a promo gadget: a picture and an HTML description above the products.
 */
public class RealmPromoItem extends RealmObject implements RealmItem {
    @PrimaryKey
    private long id;
    private long gadgetId;
    private String description;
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

    /**
     * Null-safe: a header without a photo yields null instead of throwing.
     */
    public String getOriginalPhoto() {
        return photo != null ? photo.getOriginal() : null;
    }

    @Override
    public void deleteCascade() {
        RealmUtils.deleteNotNull(photo);
    }
}
