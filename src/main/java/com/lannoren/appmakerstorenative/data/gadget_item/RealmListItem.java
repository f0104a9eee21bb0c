package com.lannoren.appmakerstorenative.data.gadget_item;

/**
 * Row of a gadget list; the title is what the list shows for it.
 */
public interface RealmListItem {
    /**
     * Returned as stored, so it may be null when the JSON had none.
     */
    String getListTitle();
}
