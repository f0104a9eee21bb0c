/*
 * Shows the RSS feed of one podcast item. onCreate fetches the item through getContentGadgetItem
 * and keeps a detached copy, and the title and url getters feed RssListFragment from that copy.
 */
package com.lannoren.appmakerstorenative.gadgets.podcasts

import android.os.Bundle
import com.lannoren.appmakerstorenative.data.gadget_item.RealmPodcastsItem
import com.lannoren.appmakerstorenative.fragments.rss.RssListFragment

class PodcastsListFragment : RssListFragment() {

    var podcastsItem: RealmPodcastsItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val item: RealmPodcastsItem? = getContentGadgetItem(RealmPodcastsItem::class.java)
        // copyFromRealm yields an unmanaged copy that can be read without the Realm instance. A
        // missing or invalid item leaves podcastsItem null, so the title and url getters return
        // null.
        podcastsItem = if (item?.isValid == true) realm.copyFromRealm(item) else null
    }

    override fun getRssTitle(): String? {
        return podcastsItem?.title
    }

    override fun getRssUrl(): String? {
        return podcastsItem?.url
    }

    companion object {
        fun newInstance(): PodcastsListFragment {
            // The arguments stay empty, because the podcast item is found in onCreate rather than
            // passed through the bundle.
            val args = Bundle()
            val fragment = PodcastsListFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
