package com.lannoren.appmakerstorenative.data.realm;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * An extra field of delivery addresses defined in the take-away settings; a delivery location
 * carries copies of these with the value the user typed.
 */
public class DeliveryCustomField extends RealmObject {
    private long id;
    private String title;
    private String value;
    @SerializedName("is_obligatory")
    private boolean isObligatory;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    /**
     * The only setter: a copy's id, title and obligatory flag come from the settings, and only the
     * typed value changes.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public boolean isObligatory() {
        return isObligatory;
    }
}
