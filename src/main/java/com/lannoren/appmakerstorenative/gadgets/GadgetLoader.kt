package com.lannoren.appmakerstorenative.gadgets

import com.lannoren.appmakerstorenative.utils.WordUtils

/**
 * Finds a gadget's main screen by convention: key "you_tube" gives
 * gadgets.you_tube.YouTubeMainFragment. The class may not exist; instantiating it then fails.
 */
object GadgetLoader {
    /**
     * Gadget packages must sit under this class's package for the lookup to work.
     */
    private val PACKAGE_NAME = GadgetLoader::class.java.`package`.name

    fun getFragmentNameByKey(key: String): String {
        // The key is used verbatim as the package segment.
        return "$PACKAGE_NAME.$key.${WordUtils.capitalizeGadgetKey(key)}MainFragment"
    }
}
