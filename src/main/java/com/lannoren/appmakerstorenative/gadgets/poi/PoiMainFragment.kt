/*
 * Shows point-of-interest records of type RealmPoiItem as a searchable list, using the list,
 * adapter and child-fragment hooks that BaseRealmGadgetListFragment calls. Tapping a row opens
 * PoiDetailFragment in a GadgetActivityNoActionBar, keyed by the tapped item's id. A toolbar menu
 * entry opens PoiMapFragment in a GadgetActivity with this fragment's own arguments. The menu only
 * appears because onCreate opts in before the menu is built.
 */
package com.lannoren.appmakerstorenative.gadgets.poi

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem

import com.lannoren.appmakerstorenative.GadgetActivity
import com.lannoren.appmakerstorenative.GadgetActivityNoActionBar
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.BaseRealmAdapter
import com.lannoren.appmakerstorenative.data.gadget_item.RealmPoiItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetListFragment
import com.lannoren.appmakerstorenative.gadgets.GadgetParentFragment
import com.lannoren.appmakerstorenative.utils.GadgetParamBundle

class PoiMainFragment : BaseRealmGadgetListFragment<RealmPoiItem>(), GadgetParentFragment {

    override fun getRealmClass(): Class<RealmPoiItem> {
        return RealmPoiItem::class.java
    }

    override fun getNewAdapter(): BaseRealmAdapter<RealmPoiItem> {
        return PoiMainFragmentAdapter(activity)
    }

    override fun isReplaceOneItem(): Boolean {
        return false
    }

    /**
     * The isItem flag is ignored, so PoiDetailFragment is returned for both cases.
     */
    override fun getChildFragmentClass(isItem: Boolean): Class<out Fragment> {
        return PoiDetailFragment::class.java
    }

    override fun getChildFragment(item: RealmPoiItem): Fragment? {
        return PoiDetailFragment.newInstance()
    }

    override fun getItemDecoration(): RecyclerView.ItemDecoration? {
        return null
    }

    /**
     * Names the field that list searches filter on.
     */
    override fun getSearchableField(): String? {
        return "name"
    }

    override fun onItemClick(position: Int, item: RealmPoiItem) {
        // The detail screen gets this fragment's gadget id plus the tapped item's id as its parent
        // id, which is how it knows which POI to show.
        val bundle = GadgetParamBundle().apply {
            gadgetId = this@PoiMainFragment.gadgetId
            parentId = item.id
        }
        // The non-null assertion throws if the fragment is no longer attached to an activity when
        // the click arrives.
        GadgetActivityNoActionBar.start(activity!!, PoiDetailFragment::class.java.canonicalName, bundle.bundle)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater!!.inflate(R.menu.poi_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item!!.itemId) {
            R.id.open_on_map -> {
                // The map screen receives the same arguments this list was started with, not a
                // per-item bundle.
                GadgetParamBundle(arguments).run {
                    GadgetActivity.start(activity!!, PoiMapFragment::class.java.canonicalName, bundle)
                }
                // Returning true marks the selection as handled, so other menu handlers do not see
                // it.
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
