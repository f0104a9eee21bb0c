package com.lannoren.appmakerstorenative.data.entity;

import com.google.gson.annotations.SerializedName;
import com.lannoren.appmakerstorenative.data.realm.Photo;

import java.util.ArrayList;

/**
 * One hit of the app-wide search: an item of a gadget.
 */
public class SearchItem {
    /**
     * Filled only by Gson through reflection; the class has no setters or constructor.
     */
    private long id;
    @SerializedName("gadget_id")
    private long gadgetId;
    @SerializedName("gadget_key")
    private String gadgetKey;
    @SerializedName("gadget_title")
    private String gadgetTitle;
    private String title;
    private String description;
    /**
     * The item's own type, e.g. "category" or "item"; null for gadgets whose items have none.
     */
    private String type;
    private Photo photo;

    public long getId() {
        return id;
    }

    public long getGadgetId() {
        return gadgetId;
    }

    public String getGadgetKey() {
        return gadgetKey;
    }

    public String getGadgetTitle() {
        return gadgetTitle;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    /**
     * A named list type, so Gson knows the element type when it parses the search reply.
     */
    public static class SearchItemsList extends ArrayList<SearchItem> {
    }
}
