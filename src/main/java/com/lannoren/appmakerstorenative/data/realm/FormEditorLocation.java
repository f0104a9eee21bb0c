/*
 * Realm model for a selectable form location with a title, an address and coordinates kept as
 * strings. toString returns the title, so any string rendering shows only that.
 */
package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

public class FormEditorLocation extends RealmObject {
    public long id;
    public String title;
    public String longitude;
    public String latitude;
    public String address;

    public FormEditorLocation() {
    }

    public FormEditorLocation(long id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Leaves id at its default of 0.
     */
    public FormEditorLocation(String title, String address, String latitude, String longitude) {
        this.title = title;
        this.longitude = longitude;
        this.latitude = latitude;
        this.address = address;
    }

    @Override
    public String toString() {
        return title;
    }
}
