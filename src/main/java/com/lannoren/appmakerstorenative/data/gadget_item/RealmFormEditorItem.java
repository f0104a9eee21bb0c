/*
 * Persists one field of a form editor in Realm: its title, help text and element type, flags such
 * as mandatory or conditional, and linked lists of select options and locations. Gson fills it
 * from the JSON keys named in the annotations, and setters let code build or adjust an item,
 * including its Realm primary key id. deleteCascade removes the linked option and location objects
 * so they do not outlive the field.
 */
package com.lannoren.appmakerstorenative.data.gadget_item;

import com.lannoren.appmakerstorenative.data.realm.FormEditorLocation;
import com.lannoren.appmakerstorenative.data.realm.FormEditorSelectOption;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RealmFormEditorItem extends RealmObject implements RealmItem {
    @PrimaryKey
    private long id;

    private long gadgetId;

    private String title;

    @SerializedName("title_help")
    private String titleHelp;

    @SerializedName("is_address")
    private boolean isAddress;

    @SerializedName("is_sender_email")
    private boolean isSenderEmail;

    @SerializedName("is_mandatory")
    private boolean isMandatory;

    @SerializedName("is_conditional")
    private boolean isConditional;

    @SerializedName("keep_after_submit")
    private boolean isKeepAfterSubmit;

    @SerializedName("element_type")
    private String elementType;

    @SerializedName("select_options")
    private RealmList<FormEditorSelectOption> selectOptions;

    @SerializedName("location_options")
    private RealmList<FormEditorLocation> locations;

    @Override
    public void setGadgetId(long gadgetId) {
        this.gadgetId = gadgetId;
    }

    @Override
    public long getId() {
        return id;
    }

    public void setLocations(RealmList<FormEditorLocation> locations) {
        this.locations = locations;
    }

    public void setSelectOptions(RealmList<FormEditorSelectOption> selectOptions) {
        this.selectOptions = selectOptions;
    }

    public long getGadgetId() {
        return gadgetId;
    }

    public String getTitle() {
        return title;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setConditional(boolean conditional) {
        isConditional = conditional;
    }

    public void setElementType(String elementType) {
        this.elementType = elementType;
    }

    public void setMandatory(boolean mandatory) {
        isMandatory = mandatory;
    }

    public boolean isConditional() {
        return isConditional;
    }

    public boolean isKeepAfterSubmit() {
        return isKeepAfterSubmit;
    }

    public String getElementType() {
        return elementType;
    }

    public boolean isAddress() {
        return isAddress;
    }

    public boolean isSenderEmail() {
        return isSenderEmail;
    }

    public boolean isMandatory() {
        return isMandatory;
    }

    public String getTitleHelp() {
        return titleHelp;
    }

    public RealmList<FormEditorSelectOption> getSelectOptions() {
        return selectOptions;
    }

    public RealmList<FormEditorLocation> getLocations() {
        return locations;
    }

    public RealmFormEditorItem() {
    }

    @Override
    public void deleteCascade() {
        // The locations list is deleted without a null check, so it must be set; selectOptions is
        // checked and may be null. deleteAllFromRealm removes the linked objects themselves from
        // the database, not just the links to them.
        locations.deleteAllFromRealm();
        if (selectOptions != null) {
            selectOptions.deleteAllFromRealm();
        }
    }
}
