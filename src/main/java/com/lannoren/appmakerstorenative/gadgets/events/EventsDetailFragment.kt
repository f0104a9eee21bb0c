/*
 * Shows one event and its guest statuses. onCreateView reads the gadget settings, clears the
 * event's "new" flag, builds the status adapter and starts an async Realm query for the event
 * whose gadgetId and id match this fragment's gadgetId and parentId. Each time that query's
 * results change, setViews copies the event, fills the adapter and title, and fetches guest
 * statuses from the network through spiceManager. The attend dialog and refuse callbacks both end
 * by repeating that status request, which can in turn reveal the add-to-calendar menu item.
 */
package com.lannoren.appmakerstorenative.gadgets.events

import android.content.Intent
import android.os.Bundle
import android.provider.CalendarContract
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.lannoren.appmakerstorenative.GadgetUpdateService
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.entity.EventsAllAttendsResponse
import com.lannoren.appmakerstorenative.data.entity.EventsCheckGuestStatusResponse
import com.lannoren.appmakerstorenative.data.entity.EventsCheckGuestStatusResponse.EventsCheckGuestStatusResponseList
import com.lannoren.appmakerstorenative.data.entity.EventsRefuseAttendResponse
import com.lannoren.appmakerstorenative.data.gadget_item.RealmEventsItem
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.EventsAllAttendsRequest
import com.lannoren.appmakerstorenative.data.network.request.EventsCheckStatusRequest
import com.lannoren.appmakerstorenative.data.network.request.EventsRefusedAttendRequest
import com.lannoren.appmakerstorenative.data.realm.EventStatus
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.utils.IntentUtils
import com.lannoren.appmakerstorenative.view.ActionBarUtils

import io.realm.RealmChangeListener
import io.realm.RealmResults

class EventsDetailFragment : BaseRealmGadgetFragment(),
        EventsAttendDialogFragment.AttendeeActionsListener,
        EventsStatusAdapter.EventsRefusedListener {
    private var mEventsItem: RealmEventsItem? = null
    private var mEventsResults: RealmResults<RealmEventsItem>? = null
    private var mAdapter: EventsStatusAdapter? = null
    private var mMenuItemAddToCalendar: MenuItem? = null

    /**
     * When true, the attend menu item is left alone and add-to-calendar is made visible as soon as
     * the menu is built; the flag is also handed to the adapter.
     */
    private var mHideAttendButton: Boolean = false
    /**
     * Picks which status request runs: true asks for all attendees plus a participant count, false
     * asks only for the check-status list.
     */
    private var mShowAllUsers: Boolean = false
    private var recyclerView: RecyclerView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_gadget_events_detail, container, false)
        recyclerView = view.findViewById(R.id.list)
        // Must come before initAdapter, because the adapter constructor copies both settings flags
        // and would otherwise get the defaults of false.
        initSettings()
        removeNewStatus()
        initAdapter()
        val query = realm.where(RealmEventsItem::class.java)
                .equalTo("gadgetId", gadgetId)
                .equalTo("id", parentId)
        // findAllAsync starts out empty and fills in later, so the listener runs once the query
        // finishes and again on every later change. Each run repeats the network status request.
        mEventsResults = query.findAllAsync()
        mEventsResults?.addChangeListener(RealmChangeListener<RealmResults<RealmEventsItem>> {
            setViews()
        })
        return view
    }

    private fun initAdapter() {
        mAdapter = EventsStatusAdapter(activity!!, mShowAllUsers, mHideAttendButton)
        mAdapter!!.refusedListener = this
        recyclerView!!.layoutManager = LinearLayoutManager(activity)
        recyclerView!!.adapter = mAdapter
    }

    private fun initSettings() {
        val settings = gadgetSettings ?: return

        mHideAttendButton = settings.isHideAttendButton
        mShowAllUsers = settings.isShowAllUsers
    }


    private fun setViews() {
        val results = mEventsResults!!
        if (results.size > 0) {
            // copyFromRealm gives an unmanaged copy, so mEventsItem can still be read after the
            // Realm results change.
            mEventsItem = realm.copyFromRealm(results.first()!!)
            stopProgress(false)
            mAdapter?.eventsItem = mEventsItem

            val eventsItem = mEventsItem!!
            // Starts the count from the stored attendsCount; in show-all mode the participants
            // value from the network replaces it later.
            mAdapter?.peopleCount = eventsItem.attendsCount
            ActionBarUtils.setTitle(activity, eventsItem.name)
            loadCheckStatusRequest()
        } else {
            // No matching row yet, so a sync is started and a spinner is shown; the change
            // listener calls setViews again when rows arrive.
            GadgetUpdateService.start(activity!!)
            startProgress()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        if (menu == null || inflater == null) return
        inflater.inflate(R.menu.events_menu, menu)
        mMenuItemAddToCalendar = menu.findItem(R.id.events_add_to_calendar)
        // With the attend button hidden, calendar export is offered at once. Otherwise only the
        // attend item is shown here, and add-to-calendar waits until setData finds an invited
        // status or an auto-approved attend succeeds.
        if (mHideAttendButton) {
            mMenuItemAddToCalendar?.isVisible = true
        } else {
            val item = menu.findItem(R.id.events_attend)
            item?.isVisible = true
        }

        // Only team members get the edit action.
        if (RealmUser.isUserTeamMember()) {
            val item = menu.findItem(R.id.menu_item_edit_event)
            item?.isVisible = true
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> activity?.onBackPressed()
            R.id.events_add_to_calendar -> addToCalendar()
            R.id.events_attend -> showAttendDialog()
            R.id.menu_item_edit_event -> editEventItem()
        }
        return true
    }

    /**
     * The fragment passes itself as the listener, so a successful attend comes back through
     * onAttendeeCreated.
     */
    private fun showAttendDialog() {
        EventsAttendDialogFragment
                .newInstance(gadgetId!!, parentId!!, this)
                .show(fragmentManager, EventsAttendDialogFragment.TAG)
    }

    private fun editEventItem() {
        openChildFragment(
                CreateEventFragment.newInstance(gadgetId, parentId), true)
    }

    private fun addToCalendar() {
        // Does nothing until setViews has loaded the event.
        val eventsItem = mEventsItem ?: return
        val intent: Intent = Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, eventsItem.startAtMillis)
                .putExtra("title", eventsItem.name)
                .putExtra("description", eventsItem.description)
                .putExtra("eventLocation", eventsItem.address)
                .putExtra("availability", 0)
        IntentUtils.startIntent(activity, intent)
    }

    // Clears the "new" flag of this event and recounts the gadget's new events
    private fun removeNewStatus() {
        // Runs on a background thread; the lambda's realm parameter hides the fragment's realm
        // field, so all three steps share one transaction.
        realm.executeTransactionAsync { realm ->
            realm.where(EventStatus::class.java)
                    .equalTo("id", parentId!!)
                    .findFirst()?.isNew = false

            // The count runs after the flag is cleared in the same transaction, so it already
            // leaves this event out. For example, three new events fall to two when one is opened.
            val count = realm.where(EventStatus::class.java)
                    .equalTo("gadgetId", gadgetId!!)
                    .equalTo("isNew", true)
                    .count()
            realm.where(RealmGadget::class.java)
                    .equalTo("id", gadgetId!!)
                    .findFirst()
                    ?.eventsCount = count
        }
    }

    /**
     * Called again after every Realm change, every attend and every refusal. The response always
     * goes through setData.
     */
    private fun loadCheckStatusRequest() {
        if (mShowAllUsers) {
            spiceManager.execute(EventsAllAttendsRequest(activity, gadgetId, parentId),
                    object : BaseErrorRequestListener<EventsAllAttendsResponse>(activity) {
                        override fun onRequestSuccess(result: EventsAllAttendsResponse?) {
                            result?.let {
                                setData(it.eventsCheckGuestStatusResponseList)
                                mAdapter?.peopleCount = it.participants
                            }
                        }
                    })
        } else {
            spiceManager.execute(EventsCheckStatusRequest(activity, gadgetId, parentId),
                    object : BaseErrorRequestListener<EventsCheckGuestStatusResponseList>(activity) {
                        override fun onRequestSuccess(result: EventsCheckGuestStatusResponseList?) {
                            result?.let {
                                setData(it)
                            }
                        }
                    })
        }
    }

    private fun setData(response: EventsCheckGuestStatusResponseList) {
        // One invited entry is enough to show add-to-calendar. A list with no invited entry never
        // hides it again.
        val status = response.firstOrNull { it.isInvited }
        if (status != null) {
            mMenuItemAddToCalendar?.isVisible = true
        }
        mAdapter?.data = response
    }

    override fun onAttendeeCreated() {
        val eventsItem = mEventsItem
        if (eventsItem != null) {
            // Auto-approved events show the calendar item at once and add one to the count
            // locally, for example 5 becomes 6, without waiting for the server. In show-all mode
            // the reload then overwrites the count with the server's participants.
            if (eventsItem.isAutoApprove) {
                mMenuItemAddToCalendar?.isVisible = true
                mAdapter?.let { it.peopleCount = it.peopleCount + 1 }
            }
        }

        loadCheckStatusRequest()
    }

    override fun refusedAttend(response: EventsCheckGuestStatusResponse) {
        // Refuses by the status entry's own id, not the event's parentId.
        val request = EventsRefusedAttendRequest(activity,
                gadgetId,
                response.id
        )
        spiceManager.execute(request,
                object : BaseErrorRequestListener<EventsRefuseAttendResponse>(activity) {
                    override fun onRequestSuccess(result: EventsRefuseAttendResponse?) {
                        // After a refusal the list is reloaded and add-to-calendar is hidden, even
                        // though a later setData may reveal it again.
                        loadCheckStatusRequest()
                        mMenuItemAddToCalendar?.isVisible = false
                    }
                })
    }


    override fun onDestroyView() {
        // Stops setViews from running after the view and its RecyclerView are gone.
        mEventsResults?.removeAllChangeListeners()
        super.onDestroyView()
    }
}
