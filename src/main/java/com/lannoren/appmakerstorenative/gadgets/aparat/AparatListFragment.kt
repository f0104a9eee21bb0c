/*
 * Lists an Aparat gadget's channels or videos from the local Realm store and, below root level,
 * fetches a channel's videos from the network. The url type is read from the arguments in onCreate
 * and drives the Realm filter, the grid or default layout and what a click does. At root level
 * rows are filtered by gadgetId. Below it they are filtered by parentId, and onActivityCreated
 * starts a request whose result replaces every stored item with that parentId in one transaction.
 * Clicking a channel pushes a nested "video" instance of this fragment, and clicking a video opens
 * GadgetActivity with a links content fragment for the item's frame.
 */
package com.lannoren.appmakerstorenative.gadgets.aparat

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView

import com.lannoren.appmakerstorenative.GadgetActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.BaseRealmAdapter
import com.lannoren.appmakerstorenative.data.gadget_item.RealmAparatItem
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.AparatVideosRequest
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetListFragment
import com.lannoren.appmakerstorenative.gadgets.links.LinksContentFragment
import com.lannoren.appmakerstorenative.utils.ListUtils

import io.realm.RealmQuery

class AparatListFragment : BaseRealmGadgetListFragment<RealmAparatItem>() {
    /**
     * Stays null when no arguments were set, and then getNewAdapter throws on urlType!!.
     */
    private var urlType: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arg = arguments
        if (arg != null) {
            urlType = arg.getString(ARG_URL_TYPE)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Only nested levels fetch. Without a parent item no request is made, and the list shows
        // only what Realm already holds.
        if (!isRootLevel) {
            val parentItem = getContentGadgetItem<RealmAparatItem>(RealmAparatItem::class.java)
            if (parentItem != null) {
                fetchVideos(parentItem.id)
            }
        }
    }

    override fun getLayoutManager(): RecyclerView.LayoutManager? {
        if (isVideoType) {
            // Two columns for video thumbnails; channels use the base class layout.
            return GridLayoutManager(activity, 2)
        } else {
            return super.getLayoutManager()
        }
    }

    private val isVideoType: Boolean
        get() = "video" == urlType

    override fun getRealmQuery(): RealmQuery<RealmAparatItem> {
        // Type filter first, then level filter. For example, type "video" with parentId 7 matches
        // only rows with urlType "video" and parentId 7.
        var query: RealmQuery<RealmAparatItem> = getRealm().where(getRealmClass()).equalTo("urlType", urlType)
        query = if (!isRootLevel) {
            query.equalTo("parentId", parentId)
        } else {
            query.equalTo("gadgetId", gadgetId)
        }
        return query
    }

    override fun getNewAdapter(): BaseRealmAdapter<RealmAparatItem> {
        return AparatListAdapter(activity!!, urlType!!)
    }

    /**
     * channelId is the parent item's id; gadgetId is sent along with it.
     */
    private fun fetchVideos(channelId: Long) {
        spiceManager.execute(AparatVideosRequest(channelId, gadgetId), object : BaseErrorRequestListener<RealmAparatItem.RealmAparatItemsWrapper>(activity) {
            override fun onRequestSuccess(realmAparatItems: RealmAparatItem.RealmAparatItemsWrapper?) {
                // A null or empty reply leaves stored items untouched, so a failed or empty fetch
                // never clears the list.
                if (realmAparatItems != null && !ListUtils.isEmpty(realmAparatItems.items)) {
                    updateAparatItems(realmAparatItems.items)
                }
            }
        })
    }

    /**
     * Tags each fetched item with this level's parentId and type "video" so that getRealmQuery's
     * filter matches them.
     */
    private fun updateAparatItems(realmAparatItems: List<RealmAparatItem>) {
        for (realmAparatItem in realmAparatItems) {
            realmAparatItem.parentId = parentId
            realmAparatItem.urlType = ("video")
        }

        // Update only these items that filtered by parent. Delete old and insert new information.
        getRealm().executeTransaction { realm ->
            realm.where(RealmAparatItem::class.java).equalTo("parentId", parentId).findAll()
                    .deleteAllFromRealm()
            // Delete and insert share one transaction, so readers do not see the emptied state
            // between them.
            realm.insertOrUpdate(realmAparatItems)
        }
    }

    override fun getRealmClass(): Class<RealmAparatItem>
        {
            return RealmAparatItem::class.java
        }

    /**
     * No child fragment; navigation is done in onItemClick instead.
     */
    override fun getChildFragment(item: RealmAparatItem): Fragment? {
        return null
    }

    protected override fun isReplaceOneItem(): Boolean
        = false

    override fun onItemClick(position: Int, item: RealmAparatItem) {
        if (isVideoType) {
            val fragment = LinksContentFragment.newInstance(gadgetId, item.id, item.title, item.frame, false)
            // Relies on newInstance having set the fragment's arguments.
            GadgetActivity.start(activity!!, fragment.javaClass.name, fragment.arguments!!)
        } else {
            openListFragment(item.id)
        }
    }

    /**
     * The parameter shadows the parentId property: the clicked channel's id becomes the new
     * fragment's parentId. Adding to the back stack lets Back return to the channel list.
     */
    private fun openListFragment(parentId: Long) {
        fragmentManager!!.beginTransaction()
                .replace(R.id.container, AparatListFragment.newInstance(gadgetId, parentId, "video"))
                .addToBackStack(null)
                .commit()
    }

    override fun initRootSubgadgets() {
        // do nothing
    }

    companion object {
        val ARG_URL_TYPE = "arg_url_type"

        /**
         * The "gadget_id" and "param_id" keys must match the ones the base class reads gadgetId
         * and parentId from.
         */
        fun newInstance(gadgetId: Long, parentId: Long, urlType: String): AparatListFragment {
            val args = Bundle()
            args.putString(ARG_URL_TYPE, urlType)
            args.putLong("gadget_id", gadgetId)
            args.putLong("param_id", parentId)
            val fragment = AparatListFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
