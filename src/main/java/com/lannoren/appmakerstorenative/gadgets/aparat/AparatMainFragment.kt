/*
 * Hosts the Aparat gadget's bottom tab bar and swaps a child AparatListFragment into its container
 * for the selected tab, "channel" or "video". The checked tab id is kept in mCurrentTab, saved
 * into the state bundle and restored on recreation, with the video tab as the default. Nested
 * video lists pushed from the channel list live on the child back stack. Back pops one entry from
 * it before the activity handles it, and every tab switch does the same first.
 */
package com.lannoren.appmakerstorenative.gadgets.aparat

import android.os.Bundle
import android.support.annotation.IdRes
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup

import com.lannoren.appmakerstorenative.OnBackPressedListener
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment

class AparatMainFragment : BaseRealmGadgetFragment(), RadioGroup.OnCheckedChangeListener, OnBackPressedListener {

    private var mCurrentTab: Int = 0

    override fun onCreateView(inflater: LayoutInflater,container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gadget_aparat_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val rgBottomBar = view.findViewById<RadioGroup>(R.id.rgBottomBar)
        rgBottomBar.setOnCheckedChangeListener(this)
        // Only a null bundle falls back to the video tab; a bundle without the key yields 0.
        mCurrentTab = savedInstanceState?.getInt(ARG_CURRENT_TAB)
                ?: R.id.rbVideo
        // check fires onCheckedChanged when the checked button changes, which loads the first
        // list.
        rgBottomBar.check(mCurrentTab)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(ARG_CURRENT_TAB, mCurrentTab)
    }

    /**
     * Ids other than the two tabs only update mCurrentTab.
     */
    override fun onCheckedChanged(group: RadioGroup, @IdRes checkedId: Int) {
        mCurrentTab = checkedId
        when (checkedId) {
            R.id.rbChannel -> openListFragment("channel")
            R.id.rbVideo -> openListFragment("video")
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toolbar home button is routed to the activity's back handling.
        if (item != null && item.itemId == android.R.id.home) {
            activity?.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun openListFragment(type: String) {
        // Pops at most one back-stack entry before the replace, which is itself not added to the
        // back stack.
        onBackPressed()
        childFragmentManager.beginTransaction().replace(R.id.container,
                AparatListFragment.newInstance(gadgetId, parentId, type))
                .commit()
    }

    /**
     * Returns true when a child entry was popped, false so the caller can handle Back itself.
     */
    override fun onBackPressed(): Boolean {
        val fragmentManager = childFragmentManager
        if (fragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStackImmediate()
            return true
        }
        return false
    }

    companion object {
        const val ARG_CURRENT_TAB = "arg_current_tab"
    }
}
