package com.lannoren.appmakerstorenative.data.network;

import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Reads a user with the shared Gson, then turns its "birthdate" text (yyyy-MM-dd) into the birth
 * time in milliseconds. Register it for RealmUser on the Gson that parses API replies.
 */
public class RealmUserDeserializer implements JsonDeserializer<RealmUser> {

    /**
     * Format of birth dates, both as the server sends them and as the profile shows them.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    @Override
    public RealmUser deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // The shared instance has no adapter for RealmUser, so this does not come back here.
        RealmUser user = GadgetDeserializer.GsonInstance.INSTANCE.getGson().fromJson(json, RealmUser.class);
        // A JSON null gives a null user, which is returned unchanged.
        if (user != null && json.isJsonObject()) {
            JsonObject object = json.getAsJsonObject();
            JsonElement birthdate = object.get("birthdate");
            // Only a primitive is parsed. A missing, null or object birthdate leaves birth as the
            // shared Gson set it.
            if (birthdate != null && birthdate.isJsonPrimitive()) {
                try {
                    // SimpleDateFormat is not thread-safe and DATE_FORMAT is shared, so parsing
                    // holds its lock. "1990-05-17" gives midnight of that day in the device time
                    // zone.
                    synchronized (DATE_FORMAT) {
                        user.setBirth(DATE_FORMAT.parse(birthdate.getAsString()).getTime());
                    }
                } catch (ParseException e) {
                    // an unreadable date leaves the birth time unset
                }
            }
        }
        return user;
    }
}
