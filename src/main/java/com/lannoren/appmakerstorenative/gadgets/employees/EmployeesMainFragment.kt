/*
 * Lists employee items from Realm, searchable by their name field, with rows built by
 * EmployeesMainFragmentAdapter. Selecting any entry opens an EmployeesContentFragment.
 */
package com.lannoren.appmakerstorenative.gadgets.employees

import android.support.v4.app.Fragment

import com.lannoren.appmakerstorenative.adapters.BaseRealmAdapter
import com.lannoren.appmakerstorenative.data.gadget_item.RealmEmployeesItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetListFragment
import com.lannoren.appmakerstorenative.gadgets.GadgetParentFragment

class EmployeesMainFragment : BaseRealmGadgetListFragment<RealmEmployeesItem>(), GadgetParentFragment {
    override fun getSearchableField(): String? {
        return "name"
    }

    /**
     * isItem is ignored, so both cases map to the employee detail screen.
     */
    override fun getChildFragmentClass(isItem: Boolean): Class<out Fragment> {
        return EmployeesContentFragment::class.java
    }

    override fun getNewAdapter(): BaseRealmAdapter<RealmEmployeesItem> {
        return EmployeesMainFragmentAdapter(activity!!)
    }

    /**
     * The item is not passed in; the new fragment reads its own content item after its view is
     * created.
     */
    override fun getChildFragment(item: RealmEmployeesItem): Fragment? {
        return EmployeesContentFragment.newInstance()
    }

    override fun getRealmClass(): Class<RealmEmployeesItem> {
        return RealmEmployeesItem::class.java
    }
}
