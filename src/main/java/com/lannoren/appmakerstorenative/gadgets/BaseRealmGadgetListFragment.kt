/*
 * Generic list screen over the Realm rows of one gadget. onCreate sets up the root sub-gadgets,
 * and onViewCreated prepares the RecyclerView and starts an async query. When exactly one row
 * matches and no search is active, that row opens at once without a back stack entry. Otherwise
 * the rows are bound to an adapter, and this fragment listens for result changes. A SearchView in
 * the options menu rebuilds the query on every keystroke and moves the listener to the new
 * results. Clicking a row builds the child fragment with id arguments and sub-gadget ids and hands
 * it to the host; onDestroyView removes the listeners.
 */
package com.lannoren.appmakerstorenative.gadgets

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.BaseRealmAdapter
import com.lannoren.appmakerstorenative.data.gadget_item.RealmItem
import com.lannoren.appmakerstorenative.data.gadget_item.RealmListItem
import io.realm.Case
import io.realm.RealmChangeListener
import io.realm.RealmObject
import io.realm.RealmQuery
import io.realm.RealmResults

abstract class BaseRealmGadgetListFragment<T> : BaseRealmGadgetFragment(), BaseRealmAdapter.OnItemClickListener<T>,
        RealmChangeListener<RealmResults<T>>
        where T : RealmObject, T : RealmItem, T : RealmListItem {
    /**
     * Stays null in the single-row case, which turns onChange and updateAdapterQuery into no-ops.
     */
    var listAdapter: BaseRealmAdapter<T>? = null
        private set
    protected lateinit var recyclerView: RecyclerView
        private set
    /**
     * The current async results; they are replaced on each search change and are the only results
     * that carry this fragment's listener.
     */
    private var dataResults: RealmResults<T>? = null
    /**
     * Null until the user types; a blank value turns the filter off.
     */
    private var searchString: String? = null

    protected abstract fun getRealmClass(): Class<T>

    /**
     * Subclasses return false to always show the list, even when it has one row.
     */
    protected open fun isReplaceOneItem(): Boolean
        = true

    protected open fun getItemDecoration(): RecyclerView.ItemDecoration?
        = null

    protected open fun getLayoutManager(): RecyclerView.LayoutManager?
        {
            // by default returns LinearLayoutManager
            return LinearLayoutManager(activity)
        }

    protected open fun getNewAdapter(): BaseRealmAdapter<T> {
        return BaseRealmAdapter(activity)
    }

    /**
     * Field used for a case-insensitive contains filter; null turns off both the filter and the
     * search menu item.
     */
    protected open fun getSearchableField(): String?
        = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initRootSubgadgets()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.recycler_view_with_progress, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.run {
            layoutManager = this@BaseRealmGadgetListFragment.getLayoutManager()
            getItemDecoration()?.let {
                addItemDecoration(it)
            }
        }

        val realmQuery = getRealmQuery()

        dataResults = findAllAsync()

        // a single item without an active search is opened directly instead of being listed
        if (isReplaceOneItem() && realmQuery.count() == 1L && TextUtils.isEmpty(searchString)) {

            // count() ran synchronously, but findAllAsync results may not be loaded yet; load()
            // blocks until they are, so get(0) reads the row that count() found.
            dataResults?.load()
            dataResults?.get(0)?.let { replaceOneItem(it) }
        } else {
            listAdapter = getNewAdapter()

            listAdapter?.run {
                setData(dataResults)
                onItemClickListener = this@BaseRealmGadgetListFragment
            }

            recyclerView.adapter = listAdapter

            // The listener is attached only in the list case; onDestroyView and updateAdapterQuery
            // remove it.
            dataResults?.addChangeListener(this@BaseRealmGadgetListFragment)
        }
    }

    /**
     * Example: with searchString "ab" and searchable field "title", rows must also contain "ab" in
     * title, ignoring case; a blank string or a null field leaves only the gadgetId filter.
     */
    open fun getRealmQuery(): RealmQuery<T>
        {
            var realmQuery = realm
                    .where(getRealmClass())
                    .equalTo("gadgetId", gadgetId)


            val searchableField = getSearchableField()
            if (!searchString.isNullOrBlank() && searchableField != null) {
                realmQuery = realmQuery.contains(searchableField, searchString, Case.INSENSITIVE)
            }

            return realmQuery
        }

    protected open fun replaceOneItem(item: T) {
        replaceFragment(item, false)
    }

    abstract fun getChildFragment(item: T): Fragment?

    private fun getChildFragmentWithParentId(item: T): Fragment? {
        // Puts the item's id under "param_id" and the gadget id under "gadget_id" into the child's
        // arguments, creating and attaching a Bundle when it has none; a null child is returned
        // unchanged.
        val childFragment = getChildFragment(item)
        if (childFragment != null) {
            val args = childFragment.arguments ?: Bundle().apply {
                childFragment.arguments = this
            }

            args.putLong("param_id", item.id)
            args.putLong("gadget_id", gadgetId)
        }
        return childFragment
    }

    /**
     * Ignored in the single-row case; stopProgress is told whether the new results are empty
     * before the list redraws.
     */
    override fun onChange(results: RealmResults<T>) {
        listAdapter?.let {
            stopProgress(results.isEmpty())
            it.notifyDataSetChanged()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setDefaultTitle()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // Adds the search item only when a searchable field exists and an activity is attached;
        // the cast requires an AppCompatActivity host.
        if (!getSearchableField().isNullOrEmpty() && activity != null) {
            (activity as AppCompatActivity).supportActionBar?.let { actionBar ->

                SearchView(actionBar.themedContext).let { searchView ->
                    menu?.add(R.string.base_fragment_search_view)?.setActionView(searchView)
                            ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                    searchView.queryHint = getString(R.string.base_fragment_search_view)
                    searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                        // Returning false leaves submit to SearchView's default handling;
                        // filtering already happens on each text change.
                        override fun onQueryTextSubmit(query: String) = false

                        override fun onQueryTextChange(newText: String): Boolean {
                            searchString = newText
                            updateAdapterQuery()
                            return true
                        }
                    })
                }
            }
        }
    }

    /**
     * Old results lose their listeners before the swap, so stale results cannot trigger onChange.
     */
    protected fun updateAdapterQuery() {
        if (listAdapter != null) {
            dataResults?.removeAllChangeListeners()
            dataResults = findAllAsync()
            dataResults?.addChangeListener(this@BaseRealmGadgetListFragment)
            listAdapter?.setData(dataResults)
        }
    }

    open fun findAllAsync(): RealmResults<T> {
        return getRealmQuery().findAllAsync()
    }

    override fun onItemClick(position: Int, item: T) {
        replaceFragment(item, true)
    }

    /**
     * The sub-gadget ids come from the RealmGadgetItem with this gadget's id and the item's id,
     * and are null when no such row exists.
     */
    private fun replaceFragment(item: T, addToBackStack: Boolean) {

        val gadgetItem = getGadgetItem(gadgetId, item.id)
        val subGadgetIds = gadgetItem?.subGadgetIds

        val childFragment = getChildFragmentWithParentId(item)

        openChildFragment(childFragment, addToBackStack, subGadgetIds)
    }

    /**
     * Listeners are removed before the view goes away, so later result changes cannot reach the
     * adapter of a destroyed view.
     */
    override fun onDestroyView() {
        dataResults?.removeAllChangeListeners()

        super.onDestroyView()
    }
}
