package com.lannoren.appmakerstorenative.gadgets.take_away.details

/**
 * Target of EditCustomPriceDialog: the price the user typed, or null when none was given.
 */
interface OnPriceReadyCallback {
    /**
     * null means no price was given, which is not the same as zero.
     */
    fun onPriceReady(price: Float?)
}
