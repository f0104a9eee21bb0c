package com.lannoren.appmakerstorenative.data.realm;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * A profile field the app asks for, by key ("email", "phone", "name", ...), as listed in the app
 * status.
 */
public class EndUserField extends RealmObject {
    private String key;
    /**
     * False when the JSON omits it, so an unlisted flag makes the field optional.
     */
    @SerializedName("is_obligatory")
    private boolean isObligatory;

    public String getKey() {
        return key;
    }

    public boolean isObligatory() {
        return isObligatory;
    }
}
