package com.lannoren.appmakerstorenative.gadgets

import android.support.v4.app.Fragment

/**
 * A gadget's main screen whose items have their own screen; links to an item (banners, search)
 * open that screen directly.
 */
interface GadgetParentFragment {
    /**
     * FacebookMainFragment returns the same class for both values.
     */
    fun getChildFragmentClass(isItem: Boolean): Class<out Fragment?>
}
