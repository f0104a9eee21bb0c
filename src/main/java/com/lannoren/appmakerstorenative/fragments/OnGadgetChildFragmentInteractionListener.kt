package com.lannoren.appmakerstorenative.fragments

import android.support.v4.app.Fragment
import com.lannoren.appmakerstorenative.data.realm.RealmLong

/**
 * Shows a gadget's child screen in place of the current one, with the child's sub-gadgets.
 */
interface OnGadgetChildFragmentInteractionListener {
    /**
     * Implementations must accept a null subGadgetIds; the type allows it.
     */
    fun onGadgetChildSelected(fragment: Fragment, addToBackStack: Boolean, subGadgetIds: List<RealmLong>?)
}
