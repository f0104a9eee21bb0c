/*
 * Realm model for one id-and-title choice of a form select field. toString returns the title, so
 * the option renders as its text.
 */
package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

public class FormEditorSelectOption extends RealmObject {
    private long id;
    private String title;

    public FormEditorSelectOption(){}
    public FormEditorSelectOption(long id, String title){
        this.id = id;
        this.title = title;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return title;
    }

}
