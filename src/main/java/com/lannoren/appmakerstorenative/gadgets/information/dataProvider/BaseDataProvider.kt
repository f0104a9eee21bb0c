/*
 * Holds the filter state shared by the information data providers (category, tag list, search text
 * and tag AND/OR mode) and derives root-level, search and checked-tag checks from it. destroy
 * drops the callbacks, so later results reach no one.
 */
package com.lannoren.appmakerstorenative.gadgets.information.dataProvider

import android.text.TextUtils
import com.lannoren.appmakerstorenative.gadgets.information.TagInfoHolder

abstract class BaseDataProvider(val gadgetId: Long, var callbacks: DataProviderCallbacks?,
                                val isLocationFilter: Boolean, val isShowMore: Boolean): InfoDataProvider {
    /**
     * When true, checked tags are joined with OR instead of AND.
     */
    var selectedOrCondition = false
    var categoryId = 0L
    var tagsList : ArrayList<TagInfoHolder>? = null
    var filterString = ""

    fun isRootLevel(): Boolean {
        return categoryId == 0L
    }

    fun hasSearchQuery(): Boolean {
        return !TextUtils.isEmpty(filterString)
    }

    fun getCheckedTags(): List<String>? = tagsList?.filter { it.isChecked }?.map { it.name }

    /**
     * False when tagsList is null or has no checked entries.
     */
    fun hasCheckedTags() = !(getCheckedTags()?.isEmpty() ?: true)

    override fun destroy() {
        this.callbacks = null
    }
}
