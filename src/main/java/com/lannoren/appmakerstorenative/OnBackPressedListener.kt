package com.lannoren.appmakerstorenative

/**
 * A fragment in the activity's container that wants the back press first. Returning true means
 * the press was consumed, so the activity does nothing more with it.
 */
interface OnBackPressedListener {
    /**
     * Asked only while the fragment is in R.id.container. Return false to let the activity pop its
     * back stack or finish.
     */
    fun onBackPressed(): Boolean
}
