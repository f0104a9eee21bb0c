/*
 * Turns gadget JSON into a RealmGadget with a shared Gson that has custom adapters registered.
 * When the JSON has a non-empty items array, each entry is parsed into the item class found from
 * the gadget key, and the gadget id is stamped onto every item and nested child item. Searchable
 * items also get their search fields upper-cased along the way. A key with no item class leaves
 * contentItems unset, but gadget.items is still tagged.
 */
package com.lannoren.appmakerstorenative.data.network

import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation
import com.lannoren.appmakerstorenative.data.gadget_item.ItemClassGenerator
import com.lannoren.appmakerstorenative.data.gadget_item.RealmChildItem
import com.lannoren.appmakerstorenative.data.gadget_item.RealmItem
import com.lannoren.appmakerstorenative.data.gadget_item.RealmSearchableItem
import com.lannoren.appmakerstorenative.data.realm.ConditionalLogicContainer
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.realm.RealmLong
import com.lannoren.appmakerstorenative.data.realm.RealmString
import com.lannoren.appmakerstorenative.gadgets.NotIncludedGadget
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import io.realm.RealmList
import io.realm.RealmObject
import java.lang.reflect.Type

class GadgetDeserializer : JsonDeserializer<RealmGadget> {
    @Throws(JsonParseException::class)
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): RealmGadget {
        val jsonObject = json.asJsonObject
        // The separate Gson does not register this deserializer, so parsing RealmGadget here does
        // not recurse back into deserialize.
        val gson = GadgetDeserializer.GsonInstance.gson
        val gadget = gson.fromJson<RealmGadget>(json, RealmGadget::class.java)
        // Finished needs the key to be finished according to NotIncludedGadget and the gadget not
        // to be blocked.
        gadget.setFinished(NotIncludedGadget.isFinished(gadget.key) && !gadget.isBlocked)

        val jsonItems = jsonObject.getAsJsonArray("items")
        // A missing or empty items array skips all item handling, including tagging of
        // gadget.items.
        if (jsonItems != null && !jsonItems.isJsonNull && jsonItems.size() > 0) {
            val itemClazz = ItemClassGenerator.getRealmItemClassForGadgetKey<RealmObject>(gadget.key)
            if (itemClazz != null) {
                val list = RealmList<RealmObject>()

                for (jsonElement in jsonItems) {
                    val item = gson.fromJson(jsonElement, itemClazz)
                    list.add(item)
                    addGadgetIdToItem(item, gadget.id)
                }
                gadget.contentItems = list
            }

            gadget.items?.let {
                for (item in it) {
                    addGadgetIdToItem(item, gadget.id)
                }
            }
        }

        return gadget
    }

    /**
     * RealmItem gets the id and the search update, and a RealmChildItem also has its nested items
     * walked.
     */
    private fun addGadgetIdToItem(realmObject: RealmObject, gadgetId: Long) {
        if (realmObject is RealmItem) {
            realmObject.setGadgetId(gadgetId)
            updateSearchable(realmObject)
        }
        if (realmObject is RealmChildItem) {
            setChildItemsGadgetId(realmObject, gadgetId)
        }
    }

    private fun updateSearchable(realmObject: RealmItem) {
        if (realmObject is RealmSearchableItem) {
            realmObject.updateSearchFieldsToUpperCase()
        }
    }

    /**
     * Recurses through nested child items so every level carries the same gadget id.
     */
    private fun setChildItemsGadgetId(realmObject: RealmChildItem, gadgetId: Long) {
        realmObject.items?.let {
            for (item in it) {
                item.setGadgetId(gadgetId)
                if (item is RealmChildItem) {
                    setChildItemsGadgetId(item, gadgetId)
                }
                // Upper-casing runs after the recursion, so nested levels are handled before the
                // item itself.
                updateSearchable(item)
            }
        }
    }

    /**
     * Built once on first access; the two RealmList adapters are keyed by the full generic type
     * from TypeToken, so they only match lists of exactly RealmLong or RealmString.
     */
    object GsonInstance {
        val gson: Gson

        init {
            val builder = GsonBuilder()
            builder.registerTypeAdapter(ConditionalLogicContainer::class.java, ConditionalLogicDeserializer())
            builder.registerTypeAdapter(DeliveryLocation::class.java, DeliveryLocationSerializerDeserializer())
            builder.registerTypeAdapter(object : TypeToken<RealmList<RealmLong>>() {

            }.type, RealmListLongDeserializer())
            builder.registerTypeAdapter(object : TypeToken<RealmList<RealmString>>() {

            }.type, RealmListStringDeserializer())
            gson = builder.create()
        }
    }


}
