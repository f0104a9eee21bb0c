/*
 * Lists the current gadget's YouTube channel items from Realm, filtered by gadgetId and urlType
 * TYPE_CHANNEL, through the base gadget list fragment. Tapping a channel puts
 * YouTubeChannelVideosFragment for that channel into the parent's flContainer and adds it to the
 * back stack, so Back returns to this list.
 */
package com.lannoren.appmakerstorenative.gadgets.you_tube

import android.support.v4.app.Fragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmYouTubeItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetListFragment
import io.realm.RealmQuery

class YouTubeChannelsFragment : BaseRealmGadgetListFragment<RealmYouTubeItem>() {

    override fun isReplaceOneItem() = false
    override fun getRealmClass(): Class<RealmYouTubeItem>
        = RealmYouTubeItem::class.java

    override fun getRealmQuery(): RealmQuery<RealmYouTubeItem> =
        realm.where(RealmYouTubeItem::class.java)
        .equalTo("gadgetId", gadgetId)
        .equalTo("urlType", RealmYouTubeItem.TYPE_CHANNEL)

    override fun onItemClick(position: Int, item: RealmYouTubeItem) {
        // With no parent fragment the safe calls make the tap do nothing.
        parentFragment?.childFragmentManager?.beginTransaction()
            ?.replace(R.id.flContainer, YouTubeChannelVideosFragment.newInstance(item.channel))?.addToBackStack(null)?.commit()
    }

    override fun getChildFragment(item: RealmYouTubeItem): Fragment? = null
    override fun initRootSubgadgets() {}
}
