/*
 * Lists the current gadget's YouTube video items from Realm, filtered by gadgetId and urlType
 * TYPE_VIDEO, in a grid built with VideoAdapter. Tapping a video opens it in another app through
 * an intent built from its movieKey, rather than showing a child fragment.
 */
package com.lannoren.appmakerstorenative.gadgets.you_tube

import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.BaseRealmAdapter
import com.lannoren.appmakerstorenative.data.gadget_item.RealmYouTubeItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetListFragment
import com.lannoren.appmakerstorenative.utils.IntentUtils
import io.realm.RealmQuery

class YouTubeVideosFragment : BaseRealmGadgetListFragment<RealmYouTubeItem>() {

    override fun isReplaceOneItem() = false
    override fun getRealmClass(): Class<RealmYouTubeItem>
        = RealmYouTubeItem::class.java

    override fun getRealmQuery(): RealmQuery<RealmYouTubeItem> =
        realm.where(RealmYouTubeItem::class.java)
            .equalTo("gadgetId", gadgetId)
            .equalTo("urlType", RealmYouTubeItem.TYPE_VIDEO)

    override fun onItemClick(position: Int, item: RealmYouTubeItem) {
        openOnYouTube(item.movieKey)
    }

    /**
     * Any exception thrown by startActivity, such as when no installed app can handle the intent,
     * is caught and shown as the activity-not-found error.
     */
    private fun openOnYouTube(videoId: String) {
        try {
            startActivity(IntentUtils.youtubeIntent(videoId))
        } catch (e: Exception) {
            showError(R.string.error_activity_not_found)
        }
    }

    override fun getNewAdapter(): BaseRealmAdapter<RealmYouTubeItem> = VideoAdapter(activity)
    /**
     * A span count of 2 places two videos in each row.
     */
    override fun getLayoutManager(): RecyclerView.LayoutManager? = GridLayoutManager(activity, 2)

    override fun getChildFragment(item: RealmYouTubeItem): Fragment? = null
    override fun initRootSubgadgets() {}
}
