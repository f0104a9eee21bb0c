/*
 * Lists the gadget's RealmFlickrItem rows through the base list fragment. Every child lookup leads
 * to FlickrContentFragment.
 */
package com.lannoren.appmakerstorenative.gadgets.flickr

import android.support.v4.app.Fragment
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFlickrItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetListFragment
import com.lannoren.appmakerstorenative.gadgets.GadgetParentFragment

/**
 * The gadget's Flickr albums and feeds; one opens its photo grid.
 */
class FlickrMainFragment : BaseRealmGadgetListFragment<RealmFlickrItem>(), GadgetParentFragment {

    override fun getRealmClass(): Class<RealmFlickrItem> {
        return RealmFlickrItem::class.java
    }

    /**
     * isItem is ignored, so album links and item links both open the photo grid.
     */
    override fun getChildFragmentClass(isItem: Boolean): Class<out Fragment> {
        return FlickrContentFragment::class.java
    }

    /**
     * newInstance takes no argument, so the chosen source is not passed on through this call.
     */
    override fun getChildFragment(item: RealmFlickrItem): Fragment {
        return FlickrContentFragment.newInstance()
    }
}
