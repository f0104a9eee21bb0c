package com.lannoren.appmakerstorenative.data.realm;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * A main-screen banner. A null or "url" type opens url; any other type opens the gadget
 * gadgetKey/gadgetId, and with an itemId above zero that item ("item" type) or category.
 */
public class Banner extends RealmObject {
    private String type;
    private String url;
    /**
     * Stays 0 when the JSON has no gadget_id, as a long field does when Gson skips it.
     */
    @SerializedName("gadget_id")
    private long gadgetId;
    @SerializedName("gadget_key")
    private String gadgetKey;
    /**
     * Also 0 when absent, which makes the banner open the gadget itself rather than an item or
     * category.
     */
    @SerializedName("item_id")
    private long itemId;
    /**
     * The picture the banner switcher shows.
     */
    private Photo photo;

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public long getGadgetId() {
        return gadgetId;
    }

    public String getGadgetKey() {
        return gadgetKey;
    }

    public long getItemId() {
        return itemId;
    }

    public Photo getPhoto() {
        return photo;
    }
}
