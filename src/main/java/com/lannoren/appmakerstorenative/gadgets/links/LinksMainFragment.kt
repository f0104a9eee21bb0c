/*
 * Lists link items from Realm, searchable by title, and opens a tapped link in
 * LinksContentFragment, passing along the gadget's hide-go-button setting.
 */
package com.lannoren.appmakerstorenative.gadgets.links

import android.support.v4.app.Fragment
import com.lannoren.appmakerstorenative.data.gadget_item.RealmLinksItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetListFragment

class LinksMainFragment : BaseRealmGadgetListFragment<RealmLinksItem>() {
    public override fun getRealmClass(): Class<RealmLinksItem> {
        return RealmLinksItem::class.java
    }

    public override fun getSearchableField(): String? {
        return "title"
    }

    override fun getChildFragment(item: RealmLinksItem): Fragment {
        // Falls back to false when gadgetSettings is null or its flag is null, so the go button
        // stays visible by default.
        val isHideGoButton = gadgetSettings?.isHideGoButton ?: false
        return LinksContentFragment.newInstance(gadgetId, item.id, item.title, item.url, isHideGoButton)
    }
}
