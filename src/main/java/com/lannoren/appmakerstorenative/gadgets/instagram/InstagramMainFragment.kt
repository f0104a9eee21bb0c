/*
 * Lists Instagram items from Realm, searchable by title, and opens each one in the shared links
 * content screen.
 */
package com.lannoren.appmakerstorenative.gadgets.instagram

import android.support.v4.app.Fragment
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInstagramItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetListFragment
import com.lannoren.appmakerstorenative.gadgets.links.LinksContentFragment

class InstagramMainFragment : BaseRealmGadgetListFragment<RealmInstagramItem>() {

    public override fun getRealmClass(): Class<RealmInstagramItem> {
        return RealmInstagramItem::class.java
    }

    public override fun getSearchableField(): String? {
        return "title"
    }

    override fun getChildFragment(item: RealmInstagramItem): Fragment {
        // Reuses the links content fragment with the item's id, title and url; the last flag is
        // always false here, whereas LinksMainFragment reads it from the gadget settings.
        return LinksContentFragment.newInstance(gadgetId, item.id, item.title, item.url, false)
    }
}
