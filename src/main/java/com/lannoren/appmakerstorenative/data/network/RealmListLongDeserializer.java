/*
 * Gson adapter that turns a JSON number array into a RealmList, wrapping each value in a RealmLong
 * and keeping array order.
 */
package com.lannoren.appmakerstorenative.data.network;

import com.lannoren.appmakerstorenative.data.realm.RealmLong;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import io.realm.RealmList;

/**
 * Reads a JSON number array, e.g. [3, 7], into a RealmList of RealmLong wrappers.
 */
public class RealmListLongDeserializer implements JsonDeserializer<RealmList<RealmLong>> {

    @Override
    public RealmList<RealmLong> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        RealmList<RealmLong> list = new RealmList<>();
        // Input that is not an array, such as a single number or an object, yields an empty list
        // rather than an error.
        if (json.isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray()) {
                // Null entries are dropped, so [3, null, 7] gives two wrappers, 3 and 7. A
                // non-numeric string entry makes getAsLong throw.
                if (!element.isJsonNull()) {
                    list.add(new RealmLong(element.getAsLong()));
                }
            }
        }
        return list;
    }
}
