package com.lannoren.appmakerstorenative.data.gadget_item;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import io.realm.RealmObject;

/**
 * An Aparat channel or video (url type "channel" or "video"). A channel's videos are fetched on
 * demand and stored under the channel as their parent. Channel and video ids come from different
 * lists, so id is not a primary key.
 */
public class RealmAparatItem extends RealmObject implements RealmItem, RealmListItem {
    private long id;
    private long gadgetId;
    /**
     * Set to the channel's id when that channel's videos are stored under it.
     */
    @SerializedName("parent_id")
    private long parentId;
    /**
     * Only "channel" or "video"; a channel's videos are fetched on demand.
     */
    @SerializedName("url_type")
    private String urlType;
    private String title;
    /**
     * Thumbnail URL.
     */
    private String image;
    /**
     * URL of the page that plays the video.
     */
    private String frame;

    @Override
    public long getId() {
        return id;
    }

    /**
     * Set by the caller to tag the item with its gadget.
     */
    @Override
    public void setGadgetId(long gadgetId) {
        this.gadgetId = gadgetId;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public String getUrlType() {
        return urlType;
    }

    public void setUrlType(String urlType) {
        this.urlType = urlType;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getFrame() {
        return frame;
    }

    @Override
    public String getListTitle() {
        return title;
    }

    /**
     * Nothing to cascade: the item holds only primitives and strings, no other Realm objects.
     */
    @Override
    public void deleteCascade() {
    }

    /**
     * The videos of a channel: {"items": [...]}.
     */
    public static class RealmAparatItemsWrapper {
        /**
         * Null when the reply has no items key.
         */
        private List<RealmAparatItem> items;

        public List<RealmAparatItem> getItems() {
            return items;
        }
    }
}
