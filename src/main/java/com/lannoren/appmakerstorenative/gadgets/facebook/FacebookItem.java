/*
 * Immutable holder for one feed post. All fields are final and set only by the constructor.
 */
package com.lannoren.appmakerstorenative.gadgets.facebook;

import java.util.ArrayList;
import java.util.Date;

/**
 * One post of a Facebook page feed as the list shows it; a URL is null when that part has no link.
 */
public class FacebookItem {
    private final String urlImage;
    private final String title;
    private final String urlTitle;
    private final String description;
    /**
     * getDate returns this same Date object, so changing it changes the item.
     */
    private final Date date;
    private final String urlDate;

    public FacebookItem(String urlImage, String title, String urlTitle, String description, Date date, String urlDate) {
        this.urlImage = urlImage;
        this.title = title;
        this.urlTitle = urlTitle;
        this.description = description;
        this.date = date;
        this.urlDate = urlDate;
    }

    public String getUrlImage() {
        return urlImage;
    }

    public String getTitle() {
        return title;
    }

    public String getUrlTitle() {
        return urlTitle;
    }

    public String getDescription() {
        return description;
    }

    public Date getDate() {
        return date;
    }

    public String getUrlDate() {
        return urlDate;
    }

    /**
     * A named subclass gives a concrete class literal for a list of posts, which the generic
     * List<FacebookItem> cannot provide.
     */
    public static class FacebookItemsList extends ArrayList<FacebookItem> {
    }
}
