/*
 * Receives the gadget whose row was tapped in a gadget list.
 */
package com.lannoren.appmakerstorenative.adapters.gadget_list

import com.lannoren.appmakerstorenative.data.realm.RealmGadget

interface OnGadgetItemClickListener {
    fun onGadgetClicked(gadget: RealmGadget?)
}
