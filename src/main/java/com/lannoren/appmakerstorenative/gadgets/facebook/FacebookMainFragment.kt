/*
 * Lists the gadget's RealmFacebookItem rows through the base list fragment. Every child lookup
 * leads to FacebookContentFragment.
 */
package com.lannoren.appmakerstorenative.gadgets.facebook

import android.support.v4.app.Fragment
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFacebookItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetListFragment
import com.lannoren.appmakerstorenative.gadgets.GadgetParentFragment

/**
 * The gadget's Facebook pages; a page opens its feed.
 */
class FacebookMainFragment : BaseRealmGadgetListFragment<RealmFacebookItem>(), GadgetParentFragment {

    override fun getRealmClass(): Class<RealmFacebookItem> {
        return RealmFacebookItem::class.java
    }

    /**
     * isItem is ignored, so page links and item links both open the feed screen.
     */
    override fun getChildFragmentClass(isItem: Boolean): Class<out Fragment> {
        return FacebookContentFragment::class.java
    }

    /**
     * newInstance takes no argument, so the chosen item is not passed on through this call.
     */
    override fun getChildFragment(item: RealmFacebookItem): Fragment {
        return FacebookContentFragment.newInstance()
    }
}
