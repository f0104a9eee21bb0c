/*
 * Stores a blog post in Realm, keyed by id, with its photo held as a linked Photo object. The list
 * shows the post's title, and deleteCascade removes the linked photo, which Realm would not delete
 * along with the post on its own.
 */
package com.lannoren.appmakerstorenative.data.gadget_item;

import com.lannoren.appmakerstorenative.data.realm.Photo;
import com.lannoren.appmakerstorenative.managers.RealmUtils;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A blog post: HTML body, optional photo, and whether Facebook comments are shown under it.
 */
public class RealmBlogItem extends RealmObject implements RealmItem, RealmListItem {
    @PrimaryKey
    private long id;
    private long gadgetId;
    private String title;
    private String body;
    private Photo photo;
    /**
     * Publication time in seconds.
     */
    @SerializedName("created_at")
    private long createdAt;
    @SerializedName("is_comments_allowed")
    private boolean isCommentsAllowed;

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

    public String getBody() {
        return body;
    }

    /**
     * Yields null when the post has no photo, rather than failing on the missing Photo.
     */
    public String getOriginalPhoto() {
        return photo != null ? photo.getOriginal() : null;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public boolean isCommentsAllowed() {
        return isCommentsAllowed;
    }

    @Override
    public String getListTitle() {
        return title;
    }

    @Override
    public void deleteCascade() {
        // Photo is a separate Realm object, so it must be deleted by hand; the photo, which may be
        // null, is passed to RealmUtils.deleteNotNull.
        RealmUtils.deleteNotNull(photo);
    }
}
