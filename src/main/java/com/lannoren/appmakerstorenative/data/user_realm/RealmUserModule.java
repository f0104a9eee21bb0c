package com.lannoren.appmakerstorenative.data.user_realm;

import com.lannoren.appmakerstorenative.data.realm.EndUserCustomField;
import com.lannoren.appmakerstorenative.data.realm.Photo;

import io.realm.annotations.RealmModule;

/**
 * The models of the user Realm, which keeps the signed-in user's data apart from the app
 * content.
 */
@RealmModule(classes = {SessionToken.class, RealmUser.class, Photo.class, UserToken.class, Points.class,
        EndUserCustomField.class, BookingFields.class, PointDetails.class})
public class RealmUserModule {
}
