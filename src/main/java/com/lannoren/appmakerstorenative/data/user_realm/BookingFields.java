package com.lannoren.appmakerstorenative.data.user_realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * What the user last typed in a booking form, to fill the next one. There is only ever one row:
 * every save replaces it.
 */
public class BookingFields extends RealmObject {
    /**
     * The constructor leaves id at 0, so every instance shares one key. An update-write replaces
     * the previous row, while a plain insert of a second row fails on the duplicate key.
     */
    @PrimaryKey
    private long id;
    private String email;
    private String name;
    private String phone;
    private String text;

    public BookingFields() {
    }

    public BookingFields(String email, String name, String phone, String text) {
        this.email = email;
        this.name = name;
        this.phone = phone;
        this.text = text;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getText() {
        return text;
    }
}
