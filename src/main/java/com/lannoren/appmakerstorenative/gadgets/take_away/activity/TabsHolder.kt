package com.lannoren.appmakerstorenative.gadgets.take_away.activity

import com.lannoren.appmakerstorenative.data.realm.TakeAwayTabsGadgetItems

/**
 * The hot, newest and discounted products of each shop, by gadget id, kept while the app runs.
 */
object TabsHolder {
    /**
     * A plain HashMap with no locking. Touch it from one thread, or synchronize outside.
     */
    val tabsMap: MutableMap<Long, TakeAwayTabsGadgetItems> = HashMap()
}
