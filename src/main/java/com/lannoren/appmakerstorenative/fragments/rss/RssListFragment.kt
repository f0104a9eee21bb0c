/*
 * Shows a feed's items from the local Realm store in a list and refreshes them from the network
 * when the view is first built. Subclasses supply the feed URL and title. loadRss fetches the feed
 * through RssReader, and onSuccess replaces all stored items for this gadgetId and parentId in one
 * transaction while keeping their favorite flags. A live async query, sorted newest first, feeds
 * the adapter. Its change listener, added in onViewCreated and removed in onDestroyView, stops the
 * progress indicator, may open one item's details, or refreshes the list.
 */
package com.lannoren.appmakerstorenative.fragments.rss

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.realm.RssItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.utils.CheckInternetConnection
import com.lannoren.appmakerstorenative.view.ActionBarUtils

import io.realm.RealmChangeListener
import io.realm.RealmResults
import io.realm.Sort

abstract class RssListFragment : BaseRealmGadgetFragment() {

    private var rssResults: RealmResults<RssItem>? = null
    private var adapter: RssAdapter? = null
    private var autoOpenUrl: String? = null

    companion object {
        const val ARG_AUTO_OPEN_URL = "arg_auto_open_url"
    }

    abstract fun getRssUrl(): String?
    abstract fun getRssTitle(): String?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Trimmed so it can match the trimmed guid in tryToAutoOpenUrl; null when the launching
        // intent has no such extra.
        autoOpenUrl = activity?.intent?.getStringExtra(ARG_AUTO_OPEN_URL)?.trim()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.recycler_view_with_progress, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        this.view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(activity)

        rssResults = realm.where(RssItem::class.java)
                .equalTo("gadgetId", gadgetId)
                .equalTo("parentId", parentId)
                .sort("pubDateMillis", Sort.DESCENDING)
                .findAllAsync()
        // The adapter outlives view recreation, so the adapter wiring and the network fetch run
        // only on the first onViewCreated of this fragment instance.
        if (adapter == null) {
            adapter = RssAdapter(activity!!)
            adapter!!.onItemClick = this::openDetailsFragment
            adapter!!.rssItems = rssResults
            loadRss()
        }
        // Runs on every view creation, not just the first, so the adapter's favorite ids are
        // reread each time.
        initFavorites()

        this.view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        rssResults?.addChangeListener(RealmChangeListener<RealmResults<RssItem>> {
            // While an auto-open is pending, the progress stays visible. Otherwise it stops as
            // soon as any stored or fetched rows arrive. An empty result leaves it for loadRss to
            // stop.
            if (autoOpenUrl == null && !it.isEmpty()) {
                stopProgress(false)
            }

            // When the auto-open fires, the list is not refreshed because a details fragment opens
            // instead.
            if (!tryToAutoOpenUrl(it)) {
                adapter?.notifyDataSetChanged()
            }
        })
    }

    // Opens the item whose guid matches the URL passed in the launching intent, once.
    private fun tryToAutoOpenUrl(results: RealmResults<RssItem>): Boolean {
        if (!autoOpenUrl.isNullOrEmpty()) {
            val result = results.firstOrNull { it.guid?.trim() == autoOpenUrl }
            if (result != null) {
                // Cleared before opening so later change notifications do not open the same item
                // again.
                autoOpenUrl = null
                replaceWithDetailsFragment(result)
                return true
            }
        }

        return false
    }

    private fun openDetailsFragment(item: RssItem) {
        // copyFromRealm gives an unmanaged copy, so the details fragment does not rely on the row
        // surviving the next delete-and-reinsert in onSuccess.
        val fragment = RssDetailsFragment.newInstance(realm.copyFromRealm(item))
        openChildFragment(fragment, true)
    }

    private fun replaceWithDetailsFragment(item: RssItem) {
        val fragment = RssDetailsFragment.newInstance(realm.copyFromRealm(item))
        openChildFragment(fragment, true)
    }

    private fun initFavorites() {
        adapter?.apply {
            // Not filtered by gadgetId or parentId, so an id favored in any feed counts here.
            val favoriteIds = realm
                    .where(RssItem::class.java)
                    .equalTo("favorite", true)
                    .findAll()
                    .map { it.id }
            this.favorites = favoriteIds
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        ActionBarUtils.setTitle(activity, getRssTitle())
    }

    private fun loadRss() {
        val url = getRssUrl()
        // Without a connection or a URL nothing is fetched, and the list shows only what Realm
        // already holds.
        if (CheckInternetConnection.isConnected(activity) && !TextUtils.isEmpty(url)) {
            startProgress()
            addDisposable(RssReader().getObservable(url)
                    .subscribe(
                            this::onSuccess,
                            {
                                it.printStackTrace()
                                // Skips UI updates if the fragment has lost its activity by the
                                // time the error arrives.
                                activity?.let {
                                    stopProgress(true)
                                    showError(R.string.error_read_rss)
                                }
                            }
                    ))
        }
    }

    private fun onSuccess(rssItems: List<RssItem>) {
        // An empty feed passes true, the same flag the error path passes.
        stopProgress(rssItems.isEmpty())
        realm.executeTransaction { realm ->
            val favoriteIds = realm.where(RssItem::class.java).equalTo("favorite", true).findAll().map { it.id }

            rssItems.forEach {
                it.gadgetId = gadgetId
                it.parentId = parentId
                it.isFavorite = favoriteIds.contains(it.id)
            }
            // Deleting first removes items that are no longer in the feed. insertOrUpdate then
            // writes the new list, which reaches the async query through its change listener.
            realm
                    .where(RssItem::class.java)
                    .equalTo("gadgetId", gadgetId)
                    .equalTo("parentId", parentId)
                    .findAll().deleteAllFromRealm()
            realm.insertOrUpdate(rssItems)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.rss_list_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.menu_item_favorite) {
            openFavoritesFragment()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun openFavoritesFragment() {
        openChildFragment(RssFavoritesFragment.newInstance(), true)
    }

    override fun onDestroyView() {
        // Stops the callback from touching a destroyed view; onViewCreated adds a fresh listener.
        rssResults?.removeAllChangeListeners()
        super.onDestroyView()
    }
}
