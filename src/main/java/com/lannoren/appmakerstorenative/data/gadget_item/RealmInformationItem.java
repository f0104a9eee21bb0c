/*
 * Stores one entry of an information gadget as a Realm record that Gson can fill through its
 * SerializedName names and that can be passed between Android components as a Parcelable. An entry
 * is either a plain item or a category, told apart by the type string. The parcel constructor
 * reads fields in exactly the order writeToParcel writes them, so the two must change together.
 * deleteCascade removes the photo and child records the entry owns. The FIELD_ constants name
 * stored fields for queries, and searchableTitle holds an upper-cased copy of the title refreshed
 * by updateSearchFieldsToUpperCase.
 */
package com.lannoren.appmakerstorenative.data.gadget_item;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;

import com.lannoren.appmakerstorenative.data.realm.InfoRating;
import com.lannoren.appmakerstorenative.data.realm.Photo;
import com.lannoren.appmakerstorenative.data.realm.RealmContact;
import com.lannoren.appmakerstorenative.data.realm.RealmLong;
import com.lannoren.appmakerstorenative.data.realm.RealmString;
import com.lannoren.appmakerstorenative.managers.RealmUtils;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.List;

/**
 * Realm object for info gadget items
 */
public class RealmInformationItem extends RealmObject implements RealmItem, RealmChildItem, RealmSearchableItem, Parcelable {

    public static final String TYPE_ITEM = "item";
    public static final String TYPE_CATEGORY = "category";

    public static final String FIELD_ID = "id";
    public static final String FIELD_POSITION = "position";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_SEARCHABLE_TITLE = "searchableTitle";
    public static final String FIELD_LATITUDE = "latitude";
    public static final String FIELD_LONGITUDE = "longitude";
    public static final String FIELD_DISTANCE = "distance";
    /**
     * A dotted path, so a query using it matches entries through the userId field of records in
     * the ratings list.
     */
    public static final String FIELD_USER_RATING = "ratings.userId";

    @PrimaryKey
    private long id;
    private long gadgetId;
    @SerializedName("parent_id")
    private long parentId;
    @SerializedName("category_id")
    private long categoryId;

    /**
     * Ignored by Realm, so this list is never persisted; writeToParcel skips it too, so children
     * are absent after a parcel round trip.
     */
    @Ignore
    private RealmList<RealmInformationItem> items;
    private String type;
    private Photo photo;
    private RealmList<RealmString> tags;
    @SerializedName("total_items_count")
    private int totalItemsCount;
    @SerializedName("sub_gadget_ids")
    private RealmList<RealmLong> subGadgetIds;

    private String address;
    private String title;
    /**
     * Set only by updateSearchFieldsToUpperCase and the parcel constructor, so it goes stale if
     * the title changes without that call.
     */
    private String searchableTitle;
    private String description;
    /**
     * Boxed so a missing coordinate stays null instead of 0.0; writeValue and readValue carry that
     * null through the parcel.
     */
    private Double latitude;
    private Double longitude;
    private RealmList<InfoRating> ratings;
    private RealmList<RealmContact> contacts;

    private int position;
    private int distance;

    @SerializedName("is_team_editing")
    private boolean isTeamEditing;
    @SerializedName("is_team_adding")
    private boolean isTeamAdding;


    public int getTotalItemsCount() {
        return totalItemsCount;
    }

    public RealmList<RealmLong> getSubGadgetIds() {
        return subGadgetIds;
    }

    @Override
    public void setGadgetId(long gadgetId) {
        this.gadgetId = gadgetId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public boolean isTeamEditing() {
        return isTeamEditing;
    }

    public boolean isTeamAdding() {
        return isTeamAdding;
    }

    public void setTeamAdding(boolean teamAdding) {
        isTeamAdding = teamAdding;
    }

    public void setTeamEditing(boolean teamEditing) {
        isTeamEditing = teamEditing;
    }

    @Override
    public List<? extends RealmItem> getItems() {
        return items;
    }

    public RealmList<RealmContact> getContacts() {
        return contacts;
    }

    @Override
    public long getId() {
        return id;
    }

    public long getGadgetId() {
        return gadgetId;
    }

    public long getParentId() {
        return parentId;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public String getType() {
        return type;
    }

    public boolean isCategory() {
        // Putting the constant first gives false instead of a NullPointerException when type is
        // null.
        return TYPE_CATEGORY.equals(type);
    }

    public Photo getPhoto() {
        return photo;
    }

    public RealmList<RealmString> getTags() {
        return tags;
    }

    public String getAddress() {
        return address;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public RealmList<InfoRating> getRatings() {
        return ratings;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public String getOriginalPhoto() {
        // Null when the entry has no photo, so callers must handle a missing image.
        return photo != null ? photo.getOriginal() : null;
    }

    public String getLargePhoto() {
        return photo != null ? photo.getLarge() : null;
    }

    @Override
    public void deleteCascade() {
        // The three lists are dereferenced directly, so each must be non-null here;
        // deleteAllFromRealm removes the referenced records from the database, not only the links
        // to them.
        RealmUtils.deleteNotNull(photo);
        subGadgetIds.deleteAllFromRealm();
        ratings.deleteAllFromRealm();
        contacts.deleteAllFromRealm();
    }

    /**
     * Joins tag values with ", ", skipping the separator after the last one: tags "a", "b", "c"
     * give "a, b, c". An empty list gives an empty builder, a null list gives null.
     */
    public CharSequence getTagsFromList() {
        if (tags == null) {
            return null;
        }
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        for (int i = 0; i < tags.size(); i++) {
            stringBuilder.append(tags.get(i).getValue());
            if (i < tags.size() - 1) {
                stringBuilder.append(", ");
            }
        }
        return stringBuilder;
    }

    @Override
    public void updateSearchFieldsToUpperCase() {
        // Writes the field named by FIELD_SEARCHABLE_TITLE from the current title.
        searchableTitle = RealmSearchableItem.getInUpperCase(title);
    }

    public RealmInformationItem() {
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.gadgetId);
        dest.writeLong(this.parentId);
        dest.writeLong(this.categoryId);
        dest.writeString(this.type);
        dest.writeParcelable(this.photo, flags);
        dest.writeTypedList(this.tags);
        dest.writeString(this.address);
        dest.writeString(this.title);
        dest.writeString(this.searchableTitle);
        dest.writeString(this.description);
        dest.writeValue(this.latitude);
        dest.writeValue(this.longitude);
        dest.writeTypedList(this.ratings);
        dest.writeTypedList(this.contacts);
        dest.writeInt(this.position);
        dest.writeInt(this.distance);
        dest.writeByte(this.isTeamEditing ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isTeamAdding ? (byte) 1 : (byte) 0);
        dest.writeTypedList(this.subGadgetIds);
    }

    protected RealmInformationItem(Parcel in) {
        this.id = in.readLong();
        this.gadgetId = in.readLong();
        this.parentId = in.readLong();
        this.categoryId = in.readLong();
        this.type = in.readString();
        this.photo = in.readParcelable(Photo.class.getClassLoader());
        // Each list is created empty first because readTypedList fills an existing list rather
        // than returning a new one.
        this.tags = new RealmList<>();
        in.readTypedList(this.tags, RealmString.CREATOR);
        this.address = in.readString();
        this.title = in.readString();
        this.searchableTitle = in.readString();
        this.description = in.readString();
        // readValue returns Object, so the cast recovers the boxed Double, or null when none was
        // written.
        this.latitude = (Double) in.readValue(Double.class.getClassLoader());
        this.longitude = (Double) in.readValue(Double.class.getClassLoader());
        this.ratings = new RealmList<>();
        in.readTypedList(this.ratings, InfoRating.CREATOR);
        this.contacts = new RealmList<>();
        in.readTypedList(this.contacts, RealmContact.CREATOR);
        this.position = in.readInt();
        this.distance = in.readInt();
        this.isTeamEditing = in.readByte() != 0;
        this.isTeamAdding = in.readByte() != 0;
        this.subGadgetIds = new RealmList<>();
        in.readTypedList(this.subGadgetIds, RealmLong.CREATOR);
    }

    /**
     * Android looks up this static CREATOR to rebuild entries and arrays from a parcel.
     */
    public static final Parcelable.Creator<RealmInformationItem> CREATOR = new Parcelable.Creator<RealmInformationItem>() {
        @Override
        public RealmInformationItem createFromParcel(Parcel source) {
            return new RealmInformationItem(source);
        }

        @Override
        public RealmInformationItem[] newArray(int size) {
            return new RealmInformationItem[size];
        }
    };

}
