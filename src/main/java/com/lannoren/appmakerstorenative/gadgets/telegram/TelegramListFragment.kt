/*
 * Shows a Telegram channel feed through the RSS list screen, taking the title from the item's
 * channel and the URL from its url.
 */
package com.lannoren.appmakerstorenative.gadgets.telegram

import android.os.Bundle
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTelegramItem
import com.lannoren.appmakerstorenative.fragments.rss.RssListFragment

class TelegramListFragment : RssListFragment() {

    companion object {
        fun newInstance(): TelegramListFragment {
            val args = Bundle()
            val fragment = TelegramListFragment()
            fragment.arguments = args
            return fragment
        }
    }

    var telegramItem: RealmTelegramItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val rssItem = getContentGadgetItem(RealmTelegramItem::class.java)
        // copyFromRealm yields an unmanaged copy, so later reads of channel and url do not depend
        // on the realm staying open; a missing or invalid item leaves null.
        telegramItem = if (rssItem != null && rssItem.isValid) realm.copyFromRealm(rssItem) else null
    }

    override fun getRssTitle(): String? = telegramItem?.channel
    override fun getRssUrl(): String? = telegramItem?.url
}
