/*
 * Realm model for one gallery picture, tied to its gadget by setGadgetId and listed by name. The
 * image is a separate Photo object that deleteCascade passes to RealmUtils.deleteNotNull, so
 * deleting the gadget does not leave it behind.
 */
package com.lannoren.appmakerstorenative.data.gadget_item;

import com.lannoren.appmakerstorenative.data.realm.Photo;
import com.lannoren.appmakerstorenative.managers.RealmUtils;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A picture of a photo gallery gadget, with its name and HTML description.
 */
public class RealmPhotoItem extends RealmObject implements RealmItem, RealmListItem {
    @PrimaryKey
    private long id;
    private long gadgetId;
    private String name;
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

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Photo getPhoto() {
        return photo;
    }

    @Override
    public String getListTitle() {
        return name;
    }

    /**
     * Only the photo is removed here; the caller deletes the item row itself.
     */
    @Override
    public void deleteCascade() {
        RealmUtils.deleteNotNull(photo);
    }
}
