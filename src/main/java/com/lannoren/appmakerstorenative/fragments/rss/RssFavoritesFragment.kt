/*
 * Lists every stored RSS item whose favorite flag is set, newest publication first, and opens the
 * detail screen when one is tapped. An async Realm query feeds a change listener. The listener
 * stops the progress indicator and hands the results and their ids to RssAdapter, and it is
 * removed in onDestroyView. A tapped item is copied out of Realm before it is passed on as a
 * parcelable argument.
 */
package com.lannoren.appmakerstorenative.fragments.rss

import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.realm.RssItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.view.ActionBarUtils

import io.realm.RealmResults
import io.realm.Sort

class RssFavoritesFragment : BaseRealmGadgetFragment() {

    companion object {
        fun newInstance(): RssFavoritesFragment {
            val args = Bundle()
            val fragment = RssFavoritesFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private var adapter: RssAdapter? = null
    private var favoriteResults: RealmResults<RssItem>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.recycler_view_with_progress, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        with(this.view!!.findViewById<RecyclerView>(R.id.recyclerView)) {
            layoutManager = LinearLayoutManager(activity)
            addItemDecoration(DividerItemDecoration(activity!!, DividerItemDecoration.VERTICAL))
        }

        ActionBarUtils.setTitle(activity, getString(R.string.favorite))

        // findAllAsync returns at once with no results yet; the data arrives through the change
        // listener below. That listener fires again whenever a favorite is added or removed, e.g.
        // toggled in the detail screen.
        favoriteResults = realm
                .where(RssItem::class.java)
                .equalTo("favorite", true)
                .sort("pubDateMillis", Sort.DESCENDING).findAllAsync()

        // The adapter field outlives a recreated view, so it is built only once per fragment
        // instance.
        if (adapter == null) {
            adapter = RssAdapter(activity!!).apply {
                onItemClick = { openDetailsFragment(it) }
            }
        }

        favoriteResults?.addChangeListener { results ->
            stopProgress(results.isEmpty())
            adapter?.rssItems = results
            // Every result is a favorite, so this id list covers exactly the items shown.
            adapter?.favorites = results.map { item -> item.id }
        }

        this.view!!.findViewById<RecyclerView>(R.id.recyclerView)?.adapter = adapter
    }

    private fun openDetailsFragment(feedItem: RssItem) {
        // copyFromRealm gives an unmanaged copy. It can go into a Bundle, and the detail screen
        // can change it outside a transaction when toggling the favorite.
        val clickedItem = realm.copyFromRealm(feedItem)
        val fragment = RssDetailsFragment.newInstance(clickedItem)
        openChildFragment(fragment, true)
    }

    override fun onDestroyView() {
        // Removed before the view goes, so the query no longer pushes results into an adapter
        // whose view is destroyed.
        favoriteResults?.removeAllChangeListeners()
        super.onDestroyView()
    }
}
