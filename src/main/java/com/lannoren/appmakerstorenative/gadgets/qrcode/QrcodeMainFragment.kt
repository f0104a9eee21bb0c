/*
 * Shows RealmQrcodeItem records in a list that can be searched by the "name" field. It supplies
 * the item class, the adapter and QrcodeContentFragment as the child screen to
 * BaseRealmGadgetListFragment, which does the querying and displaying.
 */
package com.lannoren.appmakerstorenative.gadgets.qrcode

import android.support.v4.app.Fragment

import com.lannoren.appmakerstorenative.adapters.BaseRealmAdapter
import com.lannoren.appmakerstorenative.data.gadget_item.RealmQrcodeItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetListFragment
import com.lannoren.appmakerstorenative.gadgets.GadgetParentFragment

class QrcodeMainFragment : BaseRealmGadgetListFragment<RealmQrcodeItem>(), GadgetParentFragment {

    override fun getRealmClass(): Class<RealmQrcodeItem> {
        return RealmQrcodeItem::class.java
    }

    override fun getNewAdapter(): BaseRealmAdapter<RealmQrcodeItem> {
        return QrcodeMainFragmentAdapter(activity)
    }

    /**
     * The item is not passed along, so every item gets the same kind of fresh
     * QrcodeContentFragment.
     */
    override fun getChildFragment(item: RealmQrcodeItem): Fragment? {
        return QrcodeContentFragment.newInstance()
    }

    override fun getChildFragmentClass(isItem: Boolean): Class<out Fragment> {
        return QrcodeContentFragment::class.java
    }

    override fun getSearchableField(): String? {
        return "name"
    }
}
