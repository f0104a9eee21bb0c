/*
 * Process-wide map from a category ID to a pending scroll-target ID. addCategoryId sets the
 * target, and getIdForCategory consumes it.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.activity

object AutoScrollPositionsHolder {

    private val autoScrollPositions = mutableMapOf<Long?, Long?>()

    // Returns the stored position once, then clears it
    fun getIdForCategory(categoryId: Long?): Long? {
        val autoScrollPositionId = autoScrollPositions[categoryId]
        // The key remains with a null value, so a second read returns null.
        autoScrollPositions[categoryId] = null
        return autoScrollPositionId
    }

    fun addCategoryId(categoryId: Long?, positionId: Long?) {
        autoScrollPositions[categoryId] = positionId
    }
}
