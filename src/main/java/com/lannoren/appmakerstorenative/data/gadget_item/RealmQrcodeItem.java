/*
 * Realm model for one QR code entry, tied to its gadget by setGadgetId and shown in lists by name.
 * The code image is a separate Photo read from the qr_image key, and deleteCascade removes it so
 * it does not outlive the entry.
 */
package com.lannoren.appmakerstorenative.data.gadget_item;

import com.lannoren.appmakerstorenative.data.realm.Photo;
import com.lannoren.appmakerstorenative.managers.RealmUtils;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A QR code entry: the code image and a description, listed and searched by name.
 */
public class RealmQrcodeItem extends RealmObject implements RealmItem, RealmListItem {
    @PrimaryKey
    private long id;
    private long gadgetId;
    private String name;
    private String description;
    /**
     * The JSON key is qr_image, so renaming the field does not change parsing.
     */
    @SerializedName("qr_image")
    private Photo qrImage;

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

    public Photo getQrImage() {
        return qrImage;
    }

    @Override
    public String getListTitle() {
        return name;
    }

    @Override
    public void deleteCascade() {
        RealmUtils.deleteNotNull(qrImage);
    }
}
