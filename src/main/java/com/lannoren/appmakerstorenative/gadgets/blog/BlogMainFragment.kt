/*
 * Supplies the blog list's parts to BaseRealmGadgetListFragment: the RealmBlogItem model class, a
 * BlogMainAdapter, and search on the title field. BlogContentFragment is the child for every item,
 * and it finds its post itself through parentId.
 */
package com.lannoren.appmakerstorenative.gadgets.blog

import android.support.v4.app.Fragment

import com.lannoren.appmakerstorenative.adapters.BaseRealmAdapter
import com.lannoren.appmakerstorenative.data.gadget_item.RealmBlogItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetListFragment
import com.lannoren.appmakerstorenative.gadgets.GadgetParentFragment

/**
 * Фрагмент, отображающий список статей.
 */
class BlogMainFragment : BaseRealmGadgetListFragment<RealmBlogItem>(), GadgetParentFragment {

    override fun getChildFragment(item: RealmBlogItem): Fragment {
        // The item passed in is not used here.
        return BlogContentFragment()
    }

    override fun getNewAdapter(): BaseRealmAdapter<RealmBlogItem> {
        return BlogMainAdapter(activity!!)
    }

    override fun getSearchableField(): String? {
        return "title"
    }

    override fun getRealmClass(): Class<RealmBlogItem> {
        return RealmBlogItem::class.java
    }

    /**
     * Item and non-item requests both map to the same child class.
     */
    override fun getChildFragmentClass(isItem: Boolean): Class<out Fragment> {
        return BlogContentFragment::class.java
    }

}
