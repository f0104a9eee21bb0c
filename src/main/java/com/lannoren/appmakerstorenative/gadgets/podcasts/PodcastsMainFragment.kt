/*
 * Lists podcast feed items from Realm and adds a favorites entry to the options menu. Tapping an
 * item opens a PodcastsListFragment, which loads its own item, and the favorites entry opens
 * RssFavoritesFragment as a child fragment. onCreate must enable the options menu, or the menu
 * callbacks below never run.
 */
package com.lannoren.appmakerstorenative.gadgets.podcasts

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmPodcastsItem
import com.lannoren.appmakerstorenative.fragments.rss.RssFavoritesFragment
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetListFragment
import com.lannoren.appmakerstorenative.gadgets.GadgetParentFragment

class PodcastsMainFragment : BaseRealmGadgetListFragment<RealmPodcastsItem>(), GadgetParentFragment {
    public override fun getRealmClass(): Class<RealmPodcastsItem> {
        return RealmPodcastsItem::class.java
    }

    override fun getChildFragmentClass(isItem: Boolean): Class<PodcastsListFragment> {
        // isItem is ignored, so both cases map to PodcastsListFragment.
        return PodcastsListFragment::class.java
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call Android does not invoke onCreateOptionsMenu here, and the favorites
        // entry would be missing.
        setHasOptionsMenu(true)
    }

    override fun getChildFragment(item: RealmPodcastsItem): Fragment? {
        // The return type allows null, yet a new list fragment is always returned; the tapped item
        // is not passed on.
        return PodcastsListFragment.newInstance()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.rss_list_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Only the favorites entry is consumed with true. Any other item, or a null one, goes to
        // the superclass.
        if (item?.itemId == R.id.menu_item_favorite) {
            openFavoritesFragment()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun openFavoritesFragment() {
        openChildFragment(RssFavoritesFragment.newInstance(), true)
    }
}
