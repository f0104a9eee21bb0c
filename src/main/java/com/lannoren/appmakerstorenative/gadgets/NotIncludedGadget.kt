package com.lannoren.appmakerstorenative.gadgets

/**
 * Tells which gadgets this build can show: only those with a main screen. The others (e.g. the
 * "fblike" and "admob" settings gadgets) are never marked finished, so they are not listed.
 */
object NotIncludedGadget {

    fun isFinished(key: String?): Boolean {
        // A null key is never finished.
        if (key == null) return false
        return try {
            // Only the class's presence counts; it is not checked to be a Fragment.
            Class.forName(GadgetLoader.getFragmentNameByKey(key))
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }
}
