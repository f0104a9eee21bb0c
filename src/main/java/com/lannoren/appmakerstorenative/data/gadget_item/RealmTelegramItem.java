/*
 * Realm model for one Telegram channel entry. Unlike the other feed items, its list title is the
 * channel name rather than a title field. It owns no other Realm objects, so deleteCascade has
 * nothing to remove.
 */
package com.lannoren.appmakerstorenative.data.gadget_item;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A Telegram channel read as a feed from url.
 */
public class RealmTelegramItem extends RealmObject implements RealmItem, RealmListItem {
    @PrimaryKey
    private long id;
    private long gadgetId;
    private String channel;
    private String url;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setGadgetId(long gadgetId) {
        this.gadgetId = gadgetId;
    }

    public String getChannel() {
        return channel;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String getListTitle() {
        return channel;
    }

    @Override
    public void deleteCascade() {
    }
}
