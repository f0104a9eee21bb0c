package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * The store listing data of the app (publish_datas/android.json). It is kept with the app status;
 * the app reads none of its fields.
 */
public class AppPublishData extends RealmObject {
}
