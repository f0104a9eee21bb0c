/*
 * Watches a RecyclerView's scroll position and asks the subclass for the next page through
 * onLoadMore once the user nears the end of the list, or its start in reverse mode.
 * setLayoutManager must run first, because onScrolled reads the stored manager and the span-scaled
 * threshold. A load counts as finished only when the adapter's item count, minus headersCount,
 * grows past the count recorded before; a shrinking count is taken as a refresh and resets the
 * page. currentPage moves from STARTING_PAGE_INDEX up to totalPagesCount, or back down in reverse
 * mode.
 */
package com.lannoren.appmakerstorenative.utils

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager

/**
 * Скролл лестинер для бесконечного лоудинга
 */


abstract class EndlessRecyclerViewScrollListener : RecyclerView.OnScrollListener() {

    /**
     * Item count recorded at the last finished load; growth above it ends a load, and a drop below
     * it resets paging.
     */
    private var mPreviousTotalItemCount = 0

    /**
     * Starts true so the first batch of items only records the count instead of firing onLoadMore.
     */
    var isLoading = true
        private set

    private var mVisibleThreshold = 8

    private var mLayoutManager: RecyclerView.LayoutManager? = null

    var currentPage = STARTING_PAGE_INDEX
        private set

    var headersCount = 0
        set(value) {
            field= value
            printLog("setHeadersCount: $field")
        }

    var totalPagesCount = Int.MAX_VALUE

    /**
     * Turning reverse on jumps to the last page, so totalPagesCount should be set before it;
     * turning it off leaves currentPage as it is.
     */
    var isReverseMode = false
        set(reverseMode) {
            printLog("setReverse: $reverseMode")
            if (field != reverseMode) {
                field = reverseMode
                if (reverseMode) {
                    currentPage = totalPagesCount
                }
            }
        }

    /**
     * Never true while a load is pending; otherwise true once the page has reached the end in the
     * current direction.
     */
    val isAllDataLoaded: Boolean
        get() {
            if (!isLoading) {
                return if (isReverseMode) {
                    currentPage == STARTING_PAGE_INDEX
                } else {
                    currentPage == totalPagesCount
                }
            } else {
                return false
            }
        }

    fun setLayoutManager(layoutManager: RecyclerView.LayoutManager) {
        this.mLayoutManager = layoutManager
        mVisibleThreshold = DEFAULT_VISIBLE_THRESHOLD

        // The threshold is scaled by span count, e.g. a 3-span grid gets 10 * 3 = 30 items of
        // margin.
        if (layoutManager is StaggeredGridLayoutManager) {
            mVisibleThreshold = mVisibleThreshold * layoutManager.spanCount
        } else if (layoutManager is GridLayoutManager) {
            mVisibleThreshold = mVisibleThreshold * layoutManager.spanCount
        }
    }

    /**
     * Resets only the paging bounds; isLoading and the recorded item count keep their values.
     */
    fun init() {
        totalPagesCount = Int.MAX_VALUE
        currentPage = STARTING_PAGE_INDEX
    }

    /**
     * Returns the largest position across the per-span values; an empty array gives 0.
     */
    private fun getLastVisibleItem(lastVisibleItemPositions: IntArray): Int {
        var maxSize = 0
        for (i in lastVisibleItemPositions.indices) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i]
            } else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i]
            }
        }
        return maxSize
    }

    override fun onScrolled(view: RecyclerView?, dx: Int, dy: Int) {
        var lastVisibleItemPosition = 0
        val totalItemCount = mLayoutManager!!.itemCount - headersCount

        // GridLayoutManager is a LinearLayoutManager, so grids go through the second branch.
        if (mLayoutManager is StaggeredGridLayoutManager) {
            val lastVisibleItemPositions = (mLayoutManager as StaggeredGridLayoutManager).findLastCompletelyVisibleItemPositions(null)
            lastVisibleItemPosition = getLastVisibleItem(lastVisibleItemPositions)

        } else if (mLayoutManager is LinearLayoutManager) {
            lastVisibleItemPosition = if(isReverseMode) (mLayoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
                                      else (mLayoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition()
        }

        // Fewer items than before means the list was replaced or cleared; with zero items the next
        // growth is treated as a finished load.
        if (totalItemCount < mPreviousTotalItemCount) {
            if (isReverseMode) {
                currentPage = totalPagesCount
            } else {
                currentPage = STARTING_PAGE_INDEX
            }
            mPreviousTotalItemCount = totalItemCount
            if (totalItemCount == 0) {
                isLoading = true
            }
        }

        if (isLoading && totalItemCount > mPreviousTotalItemCount) {
            isLoading = false
            mPreviousTotalItemCount = totalItemCount
        }
        if (!isLoading && lastVisibleItemPosition != RecyclerView.NO_POSITION) {
            printLog("reverse: " + isReverseMode + ", \tcur/total page: " + currentPage + "/" + totalPagesCount + ", \ttotalItemCount: " + totalItemCount)
            if (isReverseMode) {
                // In reverse the first fully visible position is checked, so loading starts within
                // the threshold of the top.
                if (currentPage > STARTING_PAGE_INDEX && lastVisibleItemPosition < mVisibleThreshold) {
                    currentPage--
                    printLog("onLoadMore: $currentPage")
                    onLoadMore(currentPage, totalItemCount)
                    isLoading = true
                }
            } else {
                // Example: 40 items, threshold 10, last fully visible 31 gives 31 + 10 = 41 > 40,
                // so page 1 becomes 2, and isLoading blocks further calls until items arrive.
                if (currentPage < totalPagesCount && lastVisibleItemPosition + mVisibleThreshold > totalItemCount) {
                    currentPage++
                    printLog("onLoadMore: $currentPage")
                    onLoadMore(currentPage, totalItemCount)
                    isLoading = true
                }
            }
        }
    }

    private fun printLog(log: String) {
    }

    abstract fun onLoadMore(page: Int, totalItemsCount: Int)

    companion object {

        var STARTING_PAGE_INDEX = 1
        private var DEFAULT_VISIBLE_THRESHOLD = 10
    }
}
