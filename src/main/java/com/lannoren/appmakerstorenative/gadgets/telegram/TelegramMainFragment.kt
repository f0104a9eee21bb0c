/*
 * Plugs RealmTelegramItem into the generic realm list fragment by answering its hooks for the
 * stored class and the child fragment.
 */
package com.lannoren.appmakerstorenative.gadgets.telegram

import android.support.v4.app.Fragment
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTelegramItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetListFragment
import com.lannoren.appmakerstorenative.gadgets.GadgetParentFragment

/**
 * The gadget's Telegram channels; a channel opens its posts.
 */
class TelegramMainFragment : BaseRealmGadgetListFragment<RealmTelegramItem>(), GadgetParentFragment {

    override fun getRealmClass(): Class<RealmTelegramItem> {
        return RealmTelegramItem::class.java
    }

    /**
     * The same class is returned whether isItem is true or false.
     */
    override fun getChildFragmentClass(isItem: Boolean): Class<out Fragment> {
        return TelegramListFragment::class.java
    }

    /**
     * Every item gets a fresh TelegramListFragment with no arguments, so nothing from the item is
     * passed on.
     */
    override fun getChildFragment(item: RealmTelegramItem): Fragment {
        return TelegramListFragment.newInstance()
    }
}
