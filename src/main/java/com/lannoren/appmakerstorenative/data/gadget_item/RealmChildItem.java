package com.lannoren.appmakerstorenative.data.gadget_item;

import java.util.List;

/**
 * An item holding nested items, e.g. an information category; the nested ones are tagged and
 * stored level by level.
 */
public interface RealmChildItem {
    /**
     * Items one level down; those that also implement RealmChildItem nest further.
     */
    List<? extends RealmItem> getItems();
}
