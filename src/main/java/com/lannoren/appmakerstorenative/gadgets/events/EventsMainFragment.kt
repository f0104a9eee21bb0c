/*
 * Lists event items from Realm sorted by start time, lets the user flip the sort direction from
 * the menu, and shows an add action for team members. The base list fragment asks findAllAsync for
 * the query and getNewAdapter for the adapter. The adapter receives the ids of statuses flagged
 * new, read from Realm when the adapter is built. Changing the sort updates currentSort and then
 * reruns the adapter query. Child screens are EventsDetailFragment, and add opens a create screen.
 */
package com.lannoren.appmakerstorenative.gadgets.events

import android.support.v4.app.Fragment
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.BaseRealmAdapter
import com.lannoren.appmakerstorenative.data.gadget_item.RealmEventsItem
import com.lannoren.appmakerstorenative.data.realm.EventStatus
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetListFragment
import com.lannoren.appmakerstorenative.gadgets.GadgetParentFragment

import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.Sort

class EventsMainFragment : BaseRealmGadgetListFragment<RealmEventsItem>(), GadgetParentFragment {

    /**
     * Field is used to set sort order of adapter query
     */
    private var currentSort = Sort.DESCENDING

    /* Return adapter with events mark if new */
    override fun getNewAdapter(): BaseRealmAdapter<RealmEventsItem> {
        // newStatuses is read once here, so the adapter sees the statuses as they were at
        // creation; activity!! throws if the fragment is detached.
        return EventsMainAdapter(activity!!, newStatuses)
    }

    private val newStatuses: List<Long>
        get() {
            val realm: Realm = this@EventsMainFragment.realm
            val query: RealmQuery<EventStatus> = realm.where(EventStatus::class.java)

            // Collects the id of every EventStatus whose isNew is true; with none it returns an
            // empty list.
            return query.equalTo("isNew", true).findAll().map(EventStatus::id)
        }


    /**
     * Orders by startAt in currentSort, so the first load is latest first because currentSort
     * starts as DESCENDING.
     */
    override fun findAllAsync(): RealmResults<RealmEventsItem> =  getRealmQuery().sort("startAt", currentSort).findAllAsync()

    override fun getRealmClass() = RealmEventsItem::class.java


    override fun getSearchableField() = "name"



    /**
     * Returns a fresh detail fragment whatever item is passed.
     */
    override fun getChildFragment(item: RealmEventsItem): Fragment? = EventsDetailFragment()

    override fun getChildFragmentClass(isItem: Boolean): Class<out Fragment> = EventsDetailFragment::class.java


    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater?.inflate(R.menu.events_main_menu,menu)
        val user = RealmUser.getUser()

        user?.let {

            // The add item is shown only to team members; with no user the menu stays as inflated.
            if (user.isTeamMember)
                menu?.findItem(R.id.menu_item_add_event)?.isVisible = true
        }

    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean =  when(item?.itemId) {

        R.id.menu_item_sort_events -> { sortItems(item); true }

        R.id.menu_item_add_event -> { createEventItem(); true }

        else -> super.onOptionsItemSelected(item)
    }


    /**
     * Function is called when user pressed add event button
     */
    private fun createEventItem() {
        // Passes itemId 0 for a new event.
        openChildFragment((CreateEventFragment.newInstance(gadgetId = gadgetId, itemId = 0)), true)
    }


    private fun sortItems(item: MenuItem?) {

        // Each press flips the order: ASCENDING becomes DESCENDING with the descending icon,
        // otherwise it becomes ASCENDING with the ascending icon.
        currentSort = if (currentSort == Sort.ASCENDING) {
            item?.setIcon(R.drawable.ic_descending_sort)
            Sort.DESCENDING
        } else {
            item?.setIcon(R.drawable.ic_ascending_sort)
            Sort.ASCENDING

        }
        // This runs after the assignment, so the rerun query uses the new direction.
        updateAdapterQuery()
    }

}
