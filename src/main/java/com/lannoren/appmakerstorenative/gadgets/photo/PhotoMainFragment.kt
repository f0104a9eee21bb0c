/*
 * Shows photo items from Realm in a grid with a dedicated adapter, and opens PhotoContentFragment
 * at the tapped photo's position.
 */
package com.lannoren.appmakerstorenative.gadgets.photo

import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.BaseRealmAdapter
import com.lannoren.appmakerstorenative.data.gadget_item.RealmPhotoItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetListFragment

class PhotoMainFragment : BaseRealmGadgetListFragment<RealmPhotoItem>() {
    public override fun getRealmClass(): Class<RealmPhotoItem> {
        return RealmPhotoItem::class.java
    }

    public override fun getNewAdapter(): BaseRealmAdapter<RealmPhotoItem>
            = PhotoMainFragmentAdapter(activity)

    override fun getLayoutManager(): RecyclerView.LayoutManager? {
        // The isLand boolean resource selects 3 columns in landscape and 2 otherwise.
        val spanCount = if (resources.getBoolean(R.bool.isLand)) 3 else 2
        return GridLayoutManager(activity, spanCount)
    }

    override fun getItemDecoration(): RecyclerView.ItemDecoration? {
        // Returning null asks for no item decoration on the photo grid.
        return null
    }

    override fun onItemClick(position: Int, item: RealmPhotoItem) {
        // Passes the tapped position so the content screen starts at that photo; for example,
        // tapping the third cell passes 2.
        openChildFragment(PhotoContentFragment.newInstance(gadgetId, position), true, null)
    }

    override fun getChildFragment(item: RealmPhotoItem): Fragment {
        // This path has no tapped position, so the content screen starts at the first photo, index
        // 0.
        return PhotoContentFragment.newInstance(gadgetId, 0)
    }
}
