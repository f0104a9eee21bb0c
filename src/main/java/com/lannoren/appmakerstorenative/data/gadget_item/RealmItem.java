package com.lannoren.appmakerstorenative.data.gadget_item;

/**
 * Implemented by every gadget item model: the parser tags items with their gadget, and deleting a
 * gadget removes each item's children before the items themselves.
 */
public interface RealmItem {
    long getId();

    void setGadgetId(long gadgetId);

    /**
     * Removes linked objects only; the caller deletes the item itself afterwards.
     */
    void deleteCascade();
}
