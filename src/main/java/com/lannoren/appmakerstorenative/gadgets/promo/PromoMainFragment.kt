/*
 * Hosts the promo gadget screen. It inflates a layout that holds a container, then places a
 * PromoListFragment of type TYPE_PROMO in it, passing this fragment's arguments, and after that
 * sets up the root subgadgets.
 */
package com.lannoren.appmakerstorenative.gadgets.promo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment

class PromoMainFragment : BaseRealmGadgetFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gadget_promo, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This runs in onActivityCreated, after onCreateView, so the flContainer view already
        // exists when the child fragment is placed into it.
        initPromoFragment()
        initRootSubgadgets()
    }

    private fun initPromoFragment() {
        // Throws if the fragment was created without arguments.
        val fragment = PromoListFragment.newInstance(arguments!!, PromoListFragment.TYPE_PROMO, true)
        // Using replace instead of add means that repeated calls swap out the old child in
        // flContainer instead of stacking a second one on top of it.
        this.childFragmentManager.beginTransaction()
                .replace(R.id.flContainer, fragment)
                .commit()
    }
}
