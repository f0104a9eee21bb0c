package com.lannoren.appmakerstorenative.gadgets.take_away.main

/**
 * The shop's host: switches the bottom bar to products, cart or history (R.id.btnProducts,
 * R.id.btnCart, R.id.btnHistory).
 */
interface BottomBarInteractionListener {
    /**
     * resId must be one of the three button ids named above.
     */
    fun openFragmentById(resId: Int)
}
