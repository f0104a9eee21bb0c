package com.lannoren.appmakerstorenative.fragments

/**
 * Opens another gadget, by its key and id.
 */
interface OnGadgetFragmentInteractionListener {
    /**
     * key may be null; implementations must cope with that.
     */
    fun onNewGadgetSelected(key: String?, gadgetId: Long)
}
