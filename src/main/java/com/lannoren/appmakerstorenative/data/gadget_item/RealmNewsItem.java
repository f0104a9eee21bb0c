/*
 * Realm model for one news feed entry: setGadgetId ties it to its gadget and getListTitle shows
 * its title. The entry owns no other Realm objects, so deleteCascade has nothing to remove.
 */
package com.lannoren.appmakerstorenative.data.gadget_item;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Item of a news gadget: an RSS news feed, with its title.
 */
public class RealmNewsItem extends RealmObject implements RealmItem, RealmListItem {
    /**
     * Primary key, so Realm keeps one row per id.
     */
    @PrimaryKey
    private long id;
    private long gadgetId;
    private String title;
    private String url;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setGadgetId(long gadgetId) {
        this.gadgetId = gadgetId;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String getListTitle() {
        return title;
    }

    @Override
    public void deleteCascade() {
    }
}
