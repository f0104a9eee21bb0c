/*
 * Realm model of a rating left on an information item, with name, score, comment, creation time,
 * confirmation flag and user id, filled from JSON through the SerializedName keys. It is also
 * Parcelable: writeToParcel and the Parcel constructor move the fields in one fixed order, and
 * CREATOR rebuilds instances from a Parcel.
 */
package com.lannoren.appmakerstorenative.data.realm;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class InfoRating extends RealmObject implements Parcelable {
	/**
	 * Field-name strings for Realm queries, which must stay equal to the itemId and userId field
	 * names.
	 */
	public static final String FIELD_ITEM_ID = "itemId";
	public static final String FIELD_USER_ID = "userId";

	public long getItemId() {
		return itemId;
	}

	public void setItemId(long itemId) {
		this.itemId = itemId;
	}

	/**
	 * Primary key, so two stored ratings never share an id.
	 */
	@PrimaryKey
	private long id;

	@SerializedName("information_data_id")
	private long itemId;
	private String name;
	private int rate;
	private String comment;
	@SerializedName("created_at")
	private long createdAt;
	@SerializedName("is_confirmed")
	private boolean isConfirmed;

	@SerializedName("user_id")
	private long userId;

	public void setId(long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public boolean isConfirmed() {
		return isConfirmed;
	}

	public void setConfirmed(boolean confirmed) {
		isConfirmed = confirmed;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getRate() {
		return rate;
	}

	public String getComment() {
		return comment;
	}

	public long getCreatedAt() {
		return createdAt;
	}


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in InfoRating(Parcel): id, name, rate,
        // comment, createdAt, flag, itemId, userId. Reordering either side scrambles the values.
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.rate);
        dest.writeString(this.comment);
        dest.writeLong(this.createdAt);
        // The flag travels as a byte, 1 for true and 0 for false, and the reader treats any
        // nonzero byte as true.
        dest.writeByte(this.isConfirmed ? (byte) 1 : (byte) 0);
        dest.writeLong(this.itemId);
        dest.writeLong(this.userId);
    }

    public InfoRating() {
    }

    protected InfoRating(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.rate = in.readInt();
        this.comment = in.readString();
        this.createdAt = in.readLong();
        this.isConfirmed = in.readByte() != 0;
        this.itemId = in.readLong();
        this.userId = in.readLong();
    }

    public static final Parcelable.Creator<InfoRating> CREATOR = new Parcelable.Creator<InfoRating>() {
        @Override
        public InfoRating createFromParcel(Parcel source) {
            return new InfoRating(source);
        }

        @Override
        public InfoRating[] newArray(int size) {
            return new InfoRating[size];
        }

    };

}
