/*
 * Gson adapter that turns a JSON string array into a RealmList, wrapping each value in a
 * RealmString and keeping array order.
 */
package com.lannoren.appmakerstorenative.data.network;

import com.lannoren.appmakerstorenative.data.realm.RealmString;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import io.realm.RealmList;

/**
 * Reads a JSON string array, e.g. ["a", "b"], into a RealmList of RealmString wrappers.
 */
public class RealmListStringDeserializer implements JsonDeserializer<RealmList<RealmString>> {

    @Override
    public RealmList<RealmString> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        RealmList<RealmString> list = new RealmList<>();
        // Input that is not an array, such as a lone string or an object, yields an empty list
        // rather than an error.
        if (json.isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray()) {
                // Null entries are dropped, so ["a", null, "b"] gives two wrappers. Numbers and
                // booleans are kept as their text, so 5 becomes "5".
                if (!element.isJsonNull()) {
                    list.add(new RealmString(element.getAsString()));
                }
            }
        }
        return list;
    }
}
