/*
 * Stores one staff member in Realm, keyed by id, with two linked Photo objects and a list of
 * linked RealmContact rows. Screens read the fields through getters, and the list title is the
 * name. deleteCascade removes the photo, the QR code and the contacts, because Realm does not
 * delete linked objects together with their owner.
 */
package com.lannoren.appmakerstorenative.data.gadget_item;

import com.lannoren.appmakerstorenative.data.realm.Photo;
import com.lannoren.appmakerstorenative.data.realm.RealmContact;
import com.lannoren.appmakerstorenative.managers.RealmUtils;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A member of staff: photo, position, description, contacts (email first, then phone) and a QR
 * code image of the contact card.
 */
public class RealmEmployeesItem extends RealmObject implements RealmItem, RealmListItem {
    @PrimaryKey
    private long id;
    private long gadgetId;
    private String name;
    private String description;
    @SerializedName("employee_position")
    private String employeePosition;
    @SerializedName("is_owner")
    private boolean isOwner;
    private Photo photo;
    @SerializedName("qr_code")
    private Photo qrCode;
    /**
     * Starts as an empty RealmList, so getContacts returns a list for an object built in code.
     */
    private RealmList<RealmContact> contacts = new RealmList<>();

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

    public String getEmployeePosition() {
        return employeePosition;
    }

    public boolean isOwner() {
        return isOwner;
    }

    public Photo getPhoto() {
        return photo;
    }

    public Photo getQrCode() {
        return qrCode;
    }

    public RealmList<RealmContact> getContacts() {
        return contacts;
    }

    @Override
    public String getListTitle() {
        return name;
    }

    @Override
    public void deleteCascade() {
        // Each photo is passed, possibly null, to RealmUtils.deleteNotNull; without this the
        // photos would stay in the database with nothing pointing to them.
        RealmUtils.deleteNotNull(photo);
        RealmUtils.deleteNotNull(qrCode);
        // Checked because Gson sets the list to null when the JSON holds an explicit null for
        // contacts.
        if (contacts != null) {
            // deleteAllFromRealm deletes the RealmContact objects themselves, not only their links
            // from this list.
            contacts.deleteAllFromRealm();
        }
    }
}
