/*
 * Lists news feed items from Realm, searchable by title, with a favorites entry in the options
 * menu. Tapping an item opens a NewsListFragment, which loads its own item, and the favorites
 * entry opens RssFavoritesFragment as a child fragment. onCreate must enable the options menu, or
 * the menu callbacks below never run.
 */
package com.lannoren.appmakerstorenative.gadgets.news

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmNewsItem
import com.lannoren.appmakerstorenative.fragments.rss.RssFavoritesFragment
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetListFragment
import com.lannoren.appmakerstorenative.gadgets.GadgetParentFragment

class NewsMainFragment : BaseRealmGadgetListFragment<RealmNewsItem>(), GadgetParentFragment {
    override fun getRealmClass(): Class<RealmNewsItem> {
        return RealmNewsItem::class.java
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call Android does not invoke onCreateOptionsMenu for this fragment, so the
        // favorites entry would not appear.
        setHasOptionsMenu(true)
    }

    override fun getChildFragmentClass(isItem: Boolean): Class<NewsListFragment> {
        // isItem is ignored, so both cases map to NewsListFragment.
        return NewsListFragment::class.java
    }

    override fun getChildFragment(item: RealmNewsItem): Fragment {
        // The tapped item is not passed on; NewsListFragment finds its item through
        // getContentGadgetItem.
        return NewsListFragment.newInstance()
    }

    override fun getSearchableField(): String? {
        return "title"
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.rss_list_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Only the favorites entry is consumed by returning true. Any other item, or a null one,
        // goes to the superclass.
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
