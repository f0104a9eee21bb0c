/*
 * Stores app content, app status and gadgets in a Realm database, replacing whatever copy was
 * stored before. updateAppContent and updateAppStatus each cascade-delete the stored record inside
 * a transaction, insert the new one and refresh a cached settings object. getWidgetUpdates
 * compares the listed update timestamps with stored gadgets, deletes gadgets missing from the list
 * and returns those needing a refresh. addGadgetToRealm replaces one gadget together with its
 * content, its nested child items and its per-event new flags. The internal helpers and
 * deleteAllGadgets write without opening a transaction, so a caller must already be inside one.
 */
package com.lannoren.appmakerstorenative.managers

import android.support.v4.util.LongSparseArray

import com.lannoren.appmakerstorenative.data.gadget_item.ItemClassGenerator
import com.lannoren.appmakerstorenative.data.gadget_item.RealmChildItem
import com.lannoren.appmakerstorenative.data.gadget_item.RealmItem
import com.lannoren.appmakerstorenative.data.realm.EventStatus
import com.lannoren.appmakerstorenative.data.realm.RealmAppContent
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.realm.RealmGadgetItem
import com.lannoren.appmakerstorenative.data.realm.WidgetUpdates
import com.lannoren.appmakerstorenative.utils.AppContentSettings
import com.lannoren.appmakerstorenative.utils.ListUtils

import io.realm.Realm
import io.realm.RealmObject

object RealmContentManager {

    fun updateAppContent(realm: Realm, appContent: RealmAppContent){
        realm.executeTransaction {
            // The previously stored record is removed first so the insert replaces it rather than
            // sitting alongside it.
            realm.where(RealmAppContent::class.java).findFirst()?.deleteCascade()
            realm.insertOrUpdate(appContent)
            AppContentSettings.getInstance().update(appContent)
        }
    }

    fun updateAppStatus(realm: Realm, appStatusSettings: RealmAppStatus){
        realm.executeTransaction {
            realm.where(RealmAppStatus::class.java).findFirst()?.cascadeDelete()
            realm.insertOrUpdate(appStatusSettings)
            RealmAppStatus.update(appStatusSettings)
        }
    }

    /**
     * Opens its own transaction to delete gadgets, so it must not be called from inside another
     * one. For example, with stored gadgets 1 (updatedAt 5) and 2, and a list holding 1 (updatedAt
     * 7) and 3, it returns {1, 3} and deletes 2. An empty list deletes nothing and returns an
     * empty set.
     */
    fun getWidgetUpdates(realm: Realm, appStatusSettings: RealmAppStatus): Set<WidgetUpdates>{
        val gadgetsToRemove = HashSet<Long>()
        val gadgetsToUpdate = HashSet<WidgetUpdates>()
        val addedGadgets = HashSet<Long>()

        val listOfGadgets = appStatusSettings.widgetUpdates
        if(!ListUtils.isEmpty(listOfGadgets)){
            // The entries are keyed by gadget id, so if an id appears twice, the later entry wins.
            val widgetUpdatesMap = LongSparseArray<WidgetUpdates>()
            listOfGadgets.forEach {
                widgetUpdatesMap.put(it.id, it)
            }
            realm.where(RealmGadget::class.java).findAll().forEach {
                addedGadgets.add(it.id)
                val update = widgetUpdatesMap[it.id]
                if(update == null){
                    gadgetsToRemove.add(it.id)
                }else if(update.updatedAt > it.updatedAt){
                    gadgetsToUpdate.add(update)
                }
            }
            // Listed gadgets that are not stored yet always count as updates.
            listOfGadgets.forEach {
                if(!addedGadgets.contains(it.id)){
                    gadgetsToUpdate.add(it)
                }
            }

            deleteGadgets(realm, gadgetsToRemove)
        }

        return gadgetsToUpdate
    }

    fun deleteAllGadgets(realm: Realm){
        realm.where(RealmGadget::class.java).findAll().also { allGadgets ->
            if (allGadgets.isNotEmpty()) {
                for (gadget in allGadgets) {
                    deleteGadget(realm, gadget.id)
                }
            }
        }
    }

    private fun deleteGadgets(realm: Realm, gadgetsToRemove: Set<Long>) {
        realm.executeTransaction { realm ->
            gadgetsToRemove.forEach {
                deleteGadget(realm, it)
            }
        }
    }

    /**
     * Item rows are removed only when the generator maps the key to a class and the key is not
     * "take_away". In that case, both the key-specific rows and the RealmGadgetItem rows with this
     * gadgetId go. Otherwise, only the gadget itself is cascade-deleted.
     */
    internal fun deleteGadget(realm: Realm, gadgetId: Long){
        realm.where(RealmGadget::class.java).equalTo("id", gadgetId).findFirst()?.also{ gadget ->
            val realmItemClass = ItemClassGenerator.getRealmItemClassForGadgetKey<RealmObject>(gadget.key)
            if(realmItemClass != null && gadget.key != "take_away"){
                deleteRealmItems(realm, gadget.id, realmItemClass)
                deleteRealmItems(realm, gadget.id, RealmGadgetItem::class.java)
            }
            gadget.deleteCascade()
        }
    }

    /**
     * RealmItem rows are cascade-deleted one by one so their nested objects go too; the whole
     * result set is then cleared.
     */
    private fun <T: RealmObject>deleteRealmItems(realm: Realm, gadgetId: Long, clazz: Class<T>){
        realm.where(clazz).equalTo("gadgetId", gadgetId).findAll().also {
            it.forEach {
                when(it){
                    is RealmItem -> {
                        it.deleteCascade()
                    }
                }
            }
            it.deleteAllFromRealm()
        }
    }

    /**
     * Rebuilds the event statuses of an "events" gadget so each stored item keeps its isNew flag
     * and unseen ids start as new. Statuses for events no longer listed are dropped. For example,
     * items 10 and 11 with a stored status (10, not new) give the statuses (10, false) and (11,
     * true) and an events count of 1.
     */
    internal fun saveEventsStatus(realm: Realm, realmGadget: RealmGadget){
        if("events" == realmGadget.key){
            var newEvents = 0
            val statusList = ArrayList<EventStatus>()
            realmGadget.items.forEach {
                val id = it.id
                var eventStatus = realm.where(EventStatus::class.java)
                        .equalTo("gadgetId", realmGadget.id)
                        .equalTo("id", id)
                        .findFirst()

                if(eventStatus == null){
                    eventStatus = EventStatus(id, realmGadget.id, true)
                }else{
                    // The status is detached before the bulk delete below; a managed copy would
                    // become invalid once its row is deleted.
                    eventStatus = realm.copyFromRealm(eventStatus)
                }

                statusList.add(eventStatus)

                if(eventStatus.isNew){
                    newEvents++
                }
            }

            realm.where(EventStatus::class.java)
                    .equalTo("gadgetId", realmGadget.id)
                    .findAll().deleteAllFromRealm()

            realm.insertOrUpdate(statusList)

            realmGadget.setEventsCount(newEvents)

        }
    }

    /**
     * Event statuses are read before the old gadget is deleted. A blocked gadget is still removed
     * but is not stored again.
     */
    fun addGadgetToRealm(realm: Realm, gadget: RealmGadget){
        realm.executeTransaction { realmTransaction ->
            saveEventsStatus(realmTransaction, gadget)
            deleteGadget(realmTransaction, gadget.id)
            if(!gadget.isBlocked) {

                realmTransaction.insertOrUpdate(gadget)

                insertRealmItems(realmTransaction, gadget.contentItems)

                insertRealmItems(realmTransaction, gadget.items)

            }
        }
    }

    /**
     * Child items returned by getItems are inserted separately and recursively after the bulk
     * insert.
     */
    internal fun insertRealmItems(realm: Realm, contentItems: List<RealmObject>?){
        if(contentItems != null && !contentItems.isEmpty()){
            realm.insertOrUpdate(contentItems)
            contentItems.forEach {
                if(it is RealmChildItem){
                    insertChildItems(realm, it.getItems())
                }
            }
        }
    }

    private fun insertChildItems(realm: Realm, childItems: List<RealmItem>?){
        childItems?.forEach {
            // Children that are not RealmObjects are not inserted, but their own children are
            // still visited.
            if(it is RealmObject){
                realm.insertOrUpdate(it)
            }
            if(it is RealmChildItem){
                insertChildItems(realm, it.getItems())
            }
        }
    }
}
