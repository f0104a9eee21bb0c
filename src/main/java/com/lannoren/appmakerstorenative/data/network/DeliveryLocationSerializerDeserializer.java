/*
 * Gson adapter covering both directions for DeliveryLocation. serialize builds a JsonObject field
 * by field through addString, and deserialize reads each field back through getString under the
 * same key, so a field written by one is found by the other. The custom field list goes through
 * the Gson context in both directions with one shared list type. Its elements are therefore
 * converted by whatever that Gson uses for DeliveryCustomField.
 */
package com.lannoren.appmakerstorenative.data.network;

import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation;
import com.lannoren.appmakerstorenative.data.realm.DeliveryCustomField;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * JSON form of a delivery location: {"id", "title", "address", "city", "region", "country",
 * "zipcode", "phone", "company_number", "custom_fields": [{"id", "value", ...}]}. Null values and
 * an id of 0 (a location not yet on the server) are not written.
 */
public class DeliveryLocationSerializerDeserializer implements JsonSerializer<DeliveryLocation>,
        JsonDeserializer<DeliveryLocation> {

    /**
     * Captured through an anonymous TypeToken subclass because List<DeliveryCustomField>.class
     * cannot be written. Without the element type, Gson would read the array into generic maps
     * instead of DeliveryCustomField objects. It is built once and used by both directions.
     */
    private static final Type CUSTOM_FIELDS_TYPE = new TypeToken<List<DeliveryCustomField>>() {
    }.getType();

    @Override
    public JsonElement serialize(DeliveryLocation src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        // An id of 0 is the long field's default, so it stands for a location the client built
        // itself. For example, id 0 writes no "id" key, while id 15 writes "id": 15.
        if (src.id != 0) {
            json.addProperty("id", src.id);
        }
        addString(json, "title", src.title);
        addString(json, "address", src.address);
        addString(json, "city", src.city);
        addString(json, "region", src.region);
        addString(json, "country", src.country);
        addString(json, "zipcode", src.zipcode);
        addString(json, "phone", src.phone);
        addString(json, "company_number", src.companyNumber);
        // A null list leaves the key out, while an empty list is still written as [].
        if (src.customFields != null) {
            json.add("custom_fields", context.serialize(src.customFields, CUSTOM_FIELDS_TYPE));
        }
        return json;
    }

    @Override
    public DeliveryLocation deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // An array or a primitive fails the whole parse instead of yielding an empty location.
        if (!json.isJsonObject()) {
            throw new JsonParseException("delivery location is not an object: " + json);
        }
        JsonObject object = json.getAsJsonObject();
        DeliveryLocation location = new DeliveryLocation();
        JsonElement id = object.get("id");
        // A missing or null id leaves the long at 0, the value serialize treats as unset. A
        // numeric string such as "12" is also accepted, while a non-numeric one makes getAsLong
        // throw NumberFormatException.
        if (id != null && !id.isJsonNull()) {
            location.id = id.getAsLong();
        }
        location.title = getString(object, "title");
        location.address = getString(object, "address");
        location.city = getString(object, "city");
        location.region = getString(object, "region");
        location.country = getString(object, "country");
        location.zipcode = getString(object, "zipcode");
        location.phone = getString(object, "phone");
        location.companyNumber = getString(object, "company_number");
        JsonElement customFields = object.get("custom_fields");
        // A custom_fields value that is not an array, such as null or an object, is skipped, and
        // customFields stays as new DeliveryLocation() left it.
        if (customFields != null && customFields.isJsonArray()) {
            location.customFields = context.deserialize(customFields, CUSTOM_FIELDS_TYPE);
        }
        return location;
    }

    /**
     * Skips only null, so an absent field stays absent in the JSON, while an empty string is still
     * written.
     */
    private static void addString(JsonObject json, String name, String value) {
        if (value != null) {
            json.addProperty(name, value);
        }
    }

    /**
     * Treats a missing key and an explicit JSON null alike and returns null. A number is returned
     * as its text, so zipcode 1234 reads as "1234", while an object value makes getAsString throw.
     */
    private static String getString(JsonObject json, String name) {
        JsonElement element = json.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
