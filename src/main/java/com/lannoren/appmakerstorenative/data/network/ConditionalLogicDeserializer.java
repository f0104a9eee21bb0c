package com.lannoren.appmakerstorenative.data.network;

import com.lannoren.appmakerstorenative.data.realm.ConditionalLogicContainer;
import com.lannoren.appmakerstorenative.data.realm.ConditionalLogicFormEditor;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;

import io.realm.RealmList;

/**
 * Reads the form's conditional logic, a JSON object keyed by form element id:
 * {"12": {"action_type": "show", "logic_type": "any", "rules": [...]}, ...}. Each value becomes a
 * ConditionalLogicFormEditor whose id is its key, the id of the element it shows or hides.
 */
public class ConditionalLogicDeserializer implements JsonDeserializer<ConditionalLogicContainer> {

    @Override
    public ConditionalLogicContainer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        RealmList<ConditionalLogicFormEditor> logics = new RealmList<>();
        // Anything but an object, such as null or an array, gives an empty container instead of
        // failing.
        if (json.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                ConditionalLogicFormEditor logic = context.deserialize(entry.getValue(), ConditionalLogicFormEditor.class);
                // A null value is skipped, so the list can hold fewer entries than the object has
                // keys.
                if (logic != null) {
                    try {
                        // The key "12" becomes id 12. A key that is not a number fails the whole
                        // parse instead of dropping one rule.
                        logic.setId(Long.parseLong(entry.getKey()));
                    } catch (NumberFormatException e) {
                        throw new JsonParseException("conditional logic key is not an element id: " + entry.getKey(), e);
                    }
                    logics.add(logic);
                }
            }
        }
        ConditionalLogicContainer container = new ConditionalLogicContainer();
        container.setConditionalLogicFormEditorArrayList(logics);
        return container;
    }
}
