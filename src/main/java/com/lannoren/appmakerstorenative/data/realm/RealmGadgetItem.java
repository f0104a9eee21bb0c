/*
 * Stores one gadget item's id, owning gadget, type and sub-gadget ids as a Realm row that
 * RealmGadget keeps in its items list.
 */
package com.lannoren.appmakerstorenative.data.realm;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmItem;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The kind-independent view of a gadget item: its type ("item" or "category") and the
 * sub-gadgets shown with it.
 */
public class RealmGadgetItem extends RealmObject implements RealmItem {
    @PrimaryKey
    private long id;
    private long gadgetId;
    private String type;
    @SerializedName("sub_gadget_ids")
    private RealmList<RealmLong> subGadgetIds;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setGadgetId(long gadgetId) {
        this.gadgetId = gadgetId;
    }

    public boolean isCategory() {
        // Null-safe: an item with no type counts as not a category.
        return "category".equals(type);
    }

    public RealmList<RealmLong> getSubGadgetIds() {
        return subGadgetIds;
    }

    /**
     * Deletes only the sub-gadget id rows; the caller deletes the item row afterwards, as
     * RealmGadget.deleteCascade does.
     */
    @Override
    public void deleteCascade() {
        if (subGadgetIds != null) {
            subGadgetIds.deleteAllFromRealm();
        }
    }
}
