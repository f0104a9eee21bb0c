/*
 * Maps a gadget key to a RealmObject item class by reflection, using the class name built from the
 * capitalized key, and returns null when that class cannot be loaded.
 */
package com.lannoren.appmakerstorenative.data.gadget_item

import android.util.Log
import com.lannoren.appmakerstorenative.utils.WordUtils
import io.realm.RealmObject

object ItemClassGenerator {
    private val PACKAGE_NAME = ItemClassGenerator::class.java.`package`.name

    fun <T : RealmObject> getRealmItemClassForGadgetKey(key: String): Class<T>? {
        val capitalized = WordUtils.capitalizeGadgetKey(key)

        var itemClazz: Class<T>? = null

        // Item classes are found by naming convention: Realm<Key>Item in this package
        val name = "$PACKAGE_NAME.Realm${capitalized}Item"
        try {
            itemClazz = Class.forName(name) as Class<T>
        } catch (e: ClassNotFoundException) {
            // A missing class is only logged as a warning, so gadgets without an item class get
            // null rather than an exception.
            Log.w("ItemClassGenerator", "Add $name implementation to project if you need it")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return itemClazz
    }
}
