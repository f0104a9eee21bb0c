package com.lannoren.appmakerstorenative.data.realm;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * One rule of a form element's conditional logic: the answer inputId of the element fieldId
 * "is" (or "is not", any other operator) chosen.
 */
public class Rules extends RealmObject {
    /**
     * This is the raw server string. A null or unknown operator is stored as is and counts as "is
     * not".
     */
    private String operator;
    @SerializedName("field_id")
    private long fieldId;
    @SerializedName("input_id")
    private long inputId;

    public String getOperator() {
        return operator;
    }

    public long getFieldId() {
        return fieldId;
    }

    public long getInputId() {
        return inputId;
    }
}
