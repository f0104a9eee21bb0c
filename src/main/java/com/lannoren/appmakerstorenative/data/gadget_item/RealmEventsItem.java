/*
 * Stores one event in Realm, keyed by id, with its photo and a list of GroupStatus messages as
 * linked Realm objects. Screens read the fields through getters. getStartAtMillis converts the
 * stored seconds to the milliseconds that Java date APIs expect. deleteCascade removes the linked
 * photo and statuses, which Realm does not delete along with the event.
 */
package com.lannoren.appmakerstorenative.data.gadget_item;

import com.lannoren.appmakerstorenative.data.realm.Photo;
import com.lannoren.appmakerstorenative.managers.RealmUtils;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * An event guests can attend. startAt is in seconds; with auto approve a request to attend is
 * accepted at once.
 */
public class RealmEventsItem extends RealmObject implements RealmItem, RealmListItem {
    @PrimaryKey
    private long id;
    private long gadgetId;
    private String name;
    private String description;
    private String address;
    private Photo photo;
    @SerializedName("start_at")
    private long startAt;
    @SerializedName("attends_count")
    private int attendsCount;
    @SerializedName("is_auto_approve")
    private boolean isAutoApprove;
    /**
     * Messages for groups of guests, shown in the event header.
     */
    @SerializedName("group_statuses")
    private RealmList<GroupStatus> groupStatuses;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setGadgetId(long gadgetId) {
        this.gadgetId = gadgetId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getAddress() {
        return address;
    }

    public Photo getPhoto() {
        return photo;
    }

    /**
     * Same as getPhoto().getOriginal(), but gives null when the event has no photo.
     */
    public String getImageUrl() {
        return photo != null ? photo.getOriginal() : null;
    }

    public long getStartAt() {
        return startAt;
    }

    /**
     * Converts seconds to milliseconds; for example, 1500000000 becomes 1500000000000.
     */
    public long getStartAtMillis() {
        return startAt * 1000L;
    }

    public int getAttendsCount() {
        return attendsCount;
    }

    public boolean isAutoApprove() {
        return isAutoApprove;
    }

    public RealmList<GroupStatus> getGroupStatuses() {
        return groupStatuses;
    }

    @Override
    public String getListTitle() {
        return name;
    }

    @Override
    public void deleteCascade() {
        // The photo may be null; it is passed to RealmUtils.deleteNotNull as is.
        RealmUtils.deleteNotNull(photo);
        // Null-checked because this list has no initial value, and Gson leaves it null when
        // group_statuses is absent from the JSON.
        if (groupStatuses != null) {
            // Deletes the GroupStatus objects themselves, not just their links from this list.
            groupStatuses.deleteAllFromRealm();
        }
    }

    /**
     * A message stored as its own Realm object, which the event's deleteCascade removes.
     */
    public static class GroupStatus extends RealmObject {
        private String message;

        public String getMessage() {
            return message;
        }
    }
}
