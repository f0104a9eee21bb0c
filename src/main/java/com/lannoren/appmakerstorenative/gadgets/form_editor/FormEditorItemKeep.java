package com.lannoren.appmakerstorenative.gadgets.form_editor;

import io.realm.RealmObject;

/**
 * A form field's value kept after sending ("keep after submit"), per gadget and user token, to
 * fill the form again.
 */
public class FormEditorItemKeep extends RealmObject {
    private long gadgetId;
    /**
     * Together with gadgetId, this says whose kept values these are. fieldId ties each value to a
     * form field.
     */
    private String token;
    private long fieldId;
    private String elementType;
    private String value;

    /**
     * Realm needs this public no-argument constructor.
     */
    public FormEditorItemKeep() {
    }

    public FormEditorItemKeep(long gadgetId, String token, long fieldId, String elementType, String value) {
        this.gadgetId = gadgetId;
        this.token = token;
        this.fieldId = fieldId;
        this.elementType = elementType;
        this.value = value;
    }

    public long getFieldId() {
        return fieldId;
    }

    public String getValue() {
        return value;
    }
}
