/*
 * Shows the RSS feed of one news item. onCreate fetches the item through getContentGadgetItem and
 * keeps a detached copy, and the title and url getters feed RssListFragment from that copy.
 */
package com.lannoren.appmakerstorenative.gadgets.news

import android.os.Bundle
import com.lannoren.appmakerstorenative.data.gadget_item.RealmNewsItem
import com.lannoren.appmakerstorenative.fragments.rss.RssListFragment

class NewsListFragment : RssListFragment() {

    var newsItem: RealmNewsItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val item: RealmNewsItem? = getContentGadgetItem(RealmNewsItem::class.java)
        // copyFromRealm yields an unmanaged copy that can be read without the Realm instance. A
        // missing or invalid item leaves newsItem null, so both getters then return null.
        newsItem = if (item?.isValid == true) realm.copyFromRealm(item) else null
    }

    override fun getRssTitle(): String? {
        return newsItem?.title
    }

    override fun getRssUrl(): String? {
        return newsItem?.url
    }

    companion object {
        fun newInstance(): NewsListFragment {
            // The arguments bundle stays empty, because the item is looked up in onCreate rather
            // than passed in here.
            val args = Bundle()
            val fragment = NewsListFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
