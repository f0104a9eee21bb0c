/*
 * Queries locally stored information items of one gadget with Realm, applying category,
 * checked-tag and title-prefix filters and sorting by distance or position. load swaps in a new
 * live result set with this provider as listener, so onChange keeps the adapter current as data
 * changes. onLocationReady writes each item's distance in a transaction, which the distance sort
 * relies on. initMenu shows the tag filter and route items based on what the main query finds.
 * Tags are gathered once and kept in tagsList.
 */
package com.lannoren.appmakerstorenative.gadgets.information.dataProvider

import android.location.Location
import android.view.Menu
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem
import com.lannoren.appmakerstorenative.gadgets.information.TagInfoHolder
import io.realm.Case
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmQuery
import io.realm.RealmResults

class RealmDataProvider(val realm: Realm, gadgetId: Long, callbacks: DataProviderCallbacks?,
    isLocationFilter: Boolean, isShowMore: Boolean) : BaseDataProvider(gadgetId, callbacks, isLocationFilter, isShowMore), RealmChangeListener<RealmResults<RealmInformationItem>> {

    private var mResults: RealmResults<RealmInformationItem>? = null

    override fun load(page: Int?) {
        // Detaches the previous results so that they no longer push data after being replaced.
        mResults?.removeChangeListener(this)
        val checkedTags = getCheckedTags()
        val hasSearchQuery = hasSearchQuery()
        // In show-more mode with an active tag or search filter, all items of the gadget are
        // searched, ignoring the category hierarchy.
        var query = if (isShowMore && (hasCheckedTags() || hasSearchQuery)) {
            realm.where(RealmInformationItem::class.java)
                    .equalTo("gadgetId", gadgetId)

        } else {
            getMainQuery()
        }

        checkedTags?.let {
            if(it.isNotEmpty()) {
                query = query.beginGroup()
                // For tags [a, b, c] in OR mode this builds a OR b OR c. Otherwise consecutive
                // equalTo calls are ANDed, so an item must carry every checked tag.
                for (i in 0..checkedTags.size - 1) {
                    query = query.equalTo("tags.stringValue", checkedTags[i])
                    if (selectedOrCondition && i < (checkedTags.size - 1)) {
                        query = query.or()
                    }
                }
                query = query.endGroup()
            }
        }

        if (hasSearchQuery) {
            // Case-insensitive prefix match on the title.
            query = query.beginsWith("searchableTitle", filterString.toUpperCase(), Case.INSENSITIVE)
        }
        // Distance is only meaningful after onLocationReady has run.
        val sort = if (isLocationFilter) "distance" else "position"
        mResults = query.sort(sort).findAll()
        mResults?.addChangeListener(this)
        callbacks?.setAdapterData(mResults)
    }

    /**
     * Matches items directly in categoryId plus categories whose parent is categoryId. At root (0)
     * this gives top-level items and categories.
     */
    private fun getMainQuery(): RealmQuery<RealmInformationItem> {
        return realm.where(RealmInformationItem::class.java)
                .equalTo("gadgetId", gadgetId)
                .beginGroup()
                .equalTo("type", "item")
                .equalTo("categoryId", categoryId).or().equalTo("type", "category").equalTo("parentId", categoryId)
                .endGroup()
    }

    override fun initMenu(menu: Menu) {
        initTagsMenu(menu)
        initMapMenu(menu)
    }

    private fun initTagsMenu(menu: Menu) {
        val tagsMenuItem = menu.findItem(R.id.filter)
        // Built only once. Later calls reuse the list and its checked states, even after the
        // category changes.
        if (tagsList == null) {
            val tagsList = ArrayList<TagInfoHolder>()
            // Collects the distinct tag values of the items found by the main query for the
            // current category, sorted.
            val items = getMainQuery().findAll().flatMap { it.getTags() }.map { it.value }.toSet()
                    .map { TagInfoHolder(it, false) }.sorted()
            items.forEach { tagsList.add(it) }
            this.tagsList = tagsList
        }

        tagsMenuItem?.setVisible(!(tagsList?.isEmpty() ?: true))
    }

    private fun initMapMenu(menu: Menu) {
        val routeMenuItem = menu.findItem(R.id.route)
        routeMenuItem?.let {
            val query = getMainQuery()
                    .isNotNull("latitude")
                    .isNotNull("longitude")
            // Only ever made visible here, never hidden.
            if (query.count() > 0) {
                routeMenuItem.setVisible(true)
            }
        }
    }

    override fun onLocationReady(currentLocation: Location)  {
        val query = realm.where(RealmInformationItem::class.java)
        val contentItems = query.equalTo("gadgetId", gadgetId).findAll()
        // All distance updates happen in one write transaction.
        realm.beginTransaction()
        contentItems.forEach {
            if (it.latitude != null && it.longitude != null) {
                val location = Location("")
                location.latitude = it.latitude!!
                location.longitude = it.longitude!!
                // Distance in meters, truncated to Int.
                it.distance = location.distanceTo(currentLocation).toInt()
            } else {
                // Items without coordinates get MAX_VALUE so that they sort after located ones.
                it.distance = Integer.MAX_VALUE
            }
        }
        realm.commitTransaction()
    }

    override fun onChange(results: RealmResults<RealmInformationItem>) {
        callbacks?.setAdapterData(results)
    }

    override fun destroy() {
        super.destroy()
        // Removes every listener on the current results, including this one.
        mResults?.removeAllChangeListeners()
    }
}
