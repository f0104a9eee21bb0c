/*
 * Configures a Realm-backed gadget list of RealmGoodsItem records by supplying the Realm class,
 * the field used for search, the adapter and the child fragment. Whatever item is chosen, the
 * child is a new GoodsContentFragment.
 */
package com.lannoren.appmakerstorenative.gadgets.goods

import android.support.v4.app.Fragment

import com.lannoren.appmakerstorenative.adapters.BaseRealmAdapter
import com.lannoren.appmakerstorenative.data.gadget_item.RealmGoodsItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetListFragment
import com.lannoren.appmakerstorenative.gadgets.GadgetParentFragment

class GoodsMainFragment : BaseRealmGadgetListFragment<RealmGoodsItem>(), GadgetParentFragment {
    override fun getRealmClass(): Class<RealmGoodsItem> {
        return RealmGoodsItem::class.java
    }

    override fun getSearchableField(): String {
        return "name"
    }

    /**
     * The same class is returned whether isItem is true or false.
     */
    override fun getChildFragmentClass(isItem: Boolean): Class<out Fragment> {
        return GoodsContentFragment::class.java
    }

    /**
     * newInstance takes nothing from item, so the fragment built here does not refer to the
     * clicked record.
     */
    override fun getChildFragment(item: RealmGoodsItem): Fragment {
        return GoodsContentFragment.newInstance()
    }

    /**
     * activity is the fragment's host activity at the moment the adapter is requested.
     */
    override fun getNewAdapter(): BaseRealmAdapter<RealmGoodsItem> {
        return GoodsMainFragmentAdapter(activity)
    }
}
