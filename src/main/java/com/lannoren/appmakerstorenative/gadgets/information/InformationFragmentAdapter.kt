/*
 * Drives a RecyclerView list of RealmInformationItem rows that can start with an optional
 * search-results summary row and an optional header for the current item. These are followed by
 * the main items, an optional "more results" row, and the expanded extra items. The count
 * properties (headerCount, searchResultsViewCount, dataSize, moreSearchResultsViewCount,
 * moreDataSize) set both getItemCount and the position ranges that getItemViewType and setItemView
 * read, so the layout order is search results, header, data, more-results row, more data. Callers
 * fill it through setData/addData and setRealmInformationItem, and clicks go back through
 * OnItemClickListener.
 */
package com.lannoren.appmakerstorenative.gadgets.information

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem
import com.lannoren.appmakerstorenative.utils.Glider
import com.lannoren.appmakerstorenative.utils.ListUtils
import com.lannoren.appmakerstorenative.view.RatingView

/**
 * The three flags are fixed at construction: hideQty suppresses item counts, and isCommentsEnabled
 * turns on rating rows and the header rating bar.
 */
class InformationFragmentAdapter(private val mContext: Activity,
                                 val onItemClickListener: OnItemClickListener?,
                                 val showMoreEnabled: Boolean, val hideQty: Boolean, val isCommentsEnabled: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * When non-null, adds exactly one header row; the header count follows this field directly.
     */
    private var realmInformationItem: RealmInformationItem? = null
    /**
     * Passed to the header's rating bar on each header bind.
     */
    private var isItemRated: Boolean = false

    private var data: MutableList<RealmInformationItem>? = null

    /**
     * Nested results, listed only after the user expands them through the show-more button.
     */
    private var moreData: MutableList<RealmInformationItem>? = null
    var isDataFiltered: Boolean = false

    /**
     * Flipped to true by the show-more button; nothing in this adapter sets it back to false.
     */
    var isMoreShown: Boolean = false

    /**
     * Shown by the search-results row; a value of 0 with non-empty moreData switches that row to
     * the "see nested" message.
     */
    var totalSearchResultsCount: Int = 0

    var ratingImageUrl: String? = null

    fun isItemRated(): Boolean {
        return isItemRated
    }

    fun setItemRated(itemRated: Boolean) {
        isItemRated = itemRated
    }

    /**
     * Replaces both lists with new mutable copies, so later addData calls never touch the caller's
     * lists, and then refreshes the whole list.
     */
    fun setData(data: List<RealmInformationItem>?, moreData: List<RealmInformationItem>?, isDataFiltered: Boolean) {
        this.isDataFiltered = isDataFiltered
        this.data = data?.toMutableList()
        this.moreData = moreData?.toMutableList()
        notifyDataSetChanged()
    }

    fun getData(): List<RealmInformationItem>? {
        return data
    }

    fun getMoreData(): List<RealmInformationItem>? {
        return moreData
    }

    /**
     * Appends only to the main list; moreData is unchanged. A null list is replaced by a copy of
     * the input.
     */
    fun addData(data: List<RealmInformationItem>) {
        if (this.data == null) {
            this.data = data.toMutableList()
        } else {
            this.data?.addAll(data)
        }
        notifyDataSetChanged()
    }

    val headerCount: Int
        get() = if (realmInformationItem == null) 0 else 1


    val searchResultsViewCount: Int
        get() = if (isDataFiltered) 1 else 0

    /**
     * The more-results row appears only in filtered mode and only when there are nested results to
     * offer.
     */
    val moreSearchResultsViewCount: Int
        get() = if (isDataFiltered && !ListUtils.isEmpty(moreData)) 1 else 0

    val dataSize: Int
        get() = if (data == null) 0 else data!!.size

    /**
     * Expanded rows count only after show-more; until then moreData stays hidden, whatever its
     * size.
     */
    val moreDataSize: Int
        get() = if (isMoreShown && moreData != null) moreData!!.size else 0

    private fun setItemView(holder: ViewHolder, position: Int, isItem: Boolean) {
        // Converts an adapter position to a list index by removing the rows placed before that
        // section. Example: header present, filtered, 3 data items, more row shown: position 6
        // gives 6-1-1-3-1 = 0, the first moreData item.
        val index = if (isItem) position - headerCount - searchResultsViewCount else position - headerCount - searchResultsViewCount - dataSize - moreSearchResultsViewCount

        val item: RealmInformationItem = if (isItem) data!![index] else moreData!![index]

        // When item.isValid is false, nothing is rebound and the recycled holder keeps its
        // previous contents.
        if (item.isValid) {

            val photo = item.largePhoto
            if (!TextUtils.isEmpty(photo)) {
                holder.imageView.visibility = View.VISIBLE
                Glider.show(mContext, photo, holder.imageView)
            } else {
                holder.imageView.visibility = View.GONE
            }

            holder.textViewTitle.text = item.title
            val description = item.tagsFromList
            if (description == null || description.isEmpty()) {
                holder.textViewDescription.visibility = View.GONE
            } else {
                holder.textViewDescription.visibility = View.VISIBLE
                holder.textViewDescription.text = description
            }

            // A count is shown only when positive and not hidden by hideQty, so a zero count also
            // hides the view.
            if (item.totalItemsCount > 0 && !hideQty) {
                holder.textViewCount.visibility = View.VISIBLE
                holder.textViewCount.text = item.totalItemsCount.toString()
            } else {
                holder.textViewCount.visibility = View.GONE
            }

            // The listener captures this bound item, so a click reports the item shown at bind
            // time.
            holder.itemView.setOnClickListener {
                if (onItemClickListener != null) {
                    onItemClickListener!!.onItemClick(item)
                }
            }

            // Ratings appear only for entries whose type is exactly "item"; every other type hides
            // the rating row.
            if (isCommentsEnabled && "item" == item.getType()) {
                val ratings = item.ratings

                val roundedRating = RatingBarUtils.getAverageRating(ratings)
                var imageSize = mContext.resources.getDimensionPixelSize(R.dimen.info_gadget_small_rating_img_size)

                holder.ratingView.setHeight(imageSize)
                holder.ratingView.setRating(roundedRating)
                holder.ratingView.loadImage(ratingImageUrl)
                // For example, 4 ratings displays " (4)" after the rating images.
                holder.tvRatingsCount.text = " (" + ratings.size + ")"

                holder.llRating.visibility = View.VISIBLE
            } else {
                holder.llRating.visibility = View.GONE
            }
        }
    }


    /**
     * Checks cumulative thresholds in layout order. With search row, header, 3 items and a more
     * row: 0 is search results, 1 is header, 2–4 are items, 5 is more-results, and anything after
     * that is an expanded item.
     */
    override fun getItemViewType(position: Int): Int {
        if (position < searchResultsViewCount) {
            return TYPE_SEARCH_RESULTS
        } else if (position < searchResultsViewCount + headerCount) {
            return TYPE_HEADER
        } else if (position < searchResultsViewCount + headerCount + dataSize) {
            return TYPE_ITEM
        } else if (position < searchResultsViewCount + headerCount + dataSize + moreSearchResultsViewCount) {
            return TYPE_MORE_SEARCH_RESULTS
        } else {
            return TYPE_ITEM_MORE
        }
    }

    /**
     * TYPE_ITEM and TYPE_ITEM_MORE both fall into the last branch and share the item layout and
     * ViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (i == TYPE_HEADER) {
            val view = LayoutInflater.from(mContext).inflate(R.layout.fragment_gadget_information_header, parent, false)
            holder = HeaderViewHolder(view)
        } else if (i == TYPE_SEARCH_RESULTS) {
            val view = LayoutInflater.from(mContext).inflate(R.layout.fragment_gadget_information_search_results, parent, false)
            holder = SearchResultsViewHolder(view)
        } else if (i == TYPE_MORE_SEARCH_RESULTS) {
            val view = LayoutInflater.from(mContext).inflate(R.layout.fragment_gadget_information_more_search_results, parent, false)
            holder = MoreSearchResultsViewHolder(view)
        } else {
            val view = LayoutInflater.from(mContext).inflate(R.layout.fragment_gadget_information_item, parent, false)
            holder = ViewHolder(view)
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = holder.itemViewType
        if (viewType == TYPE_HEADER) {
            setHeaderView((holder as HeaderViewHolder))
        } else if (viewType == TYPE_SEARCH_RESULTS) {
            (holder as SearchResultsViewHolder).setSearchResult()
        } else if (viewType == TYPE_MORE_SEARCH_RESULTS) {
            initMoreSearchResultsHolder(holder as MoreSearchResultsViewHolder)
        } else if (viewType == TYPE_ITEM_MORE || viewType == TYPE_ITEM) {
            // The boolean tells setItemView which list and offset to use for the row.
            setItemView(holder as ViewHolder, position, holder.itemViewType == TYPE_ITEM)
        }
    }

    /**
     * Once expanded, the row turns into a count label. Before that, it shows only the button.
     */
    private fun initMoreSearchResultsHolder(holder: MoreSearchResultsViewHolder) {
        if (isMoreShown) {
            holder.setSearchResult()
            holder.tvSearchResultsCount.visibility = View.VISIBLE
            holder.btnShowMore.visibility = View.GONE

        } else {
            holder.tvSearchResultsCount.visibility = View.GONE
            holder.btnShowMore.visibility = View.VISIBLE
            holder.btnShowMore.setOnClickListener {
                if (!isMoreShown) {
                    // This is read before isMoreShown changes, so it is the last position of the
                    // collapsed list. In the example above, 6 rows give 5, the more-results row
                    // itself. It is then passed to onShowMoreClick as the scroll position.
                    var preCount = itemCount - 1
                    preCount = Math.max(0, preCount)

                    isMoreShown = true;
                    notifyDataSetChanged();
                    if (onItemClickListener != null) {
                        onItemClickListener!!.onShowMoreClick(preCount)
                    }
                }
            }
        }
    }

    /**
     * The sum of all section sizes must match the ranges in getItemViewType, or positions will map
     * to the wrong section.
     */
    override fun getItemCount(): Int {
        return dataSize + moreDataSize + headerCount + searchResultsViewCount + moreSearchResultsViewCount
    }

    /**
     * The map button is set up for every header. The rating bar is added only when comments are on
     * and the header item is not a category.
     */
    private fun setHeaderView(headerView: HeaderViewHolder) {
        if (realmInformationItem != null) {
            headerView.setHeaderView(mContext, realmInformationItem!!)
            headerView.initMapButton(mContext, realmInformationItem!!.latitude, realmInformationItem!!.longitude, onItemClickListener)

            if (isCommentsEnabled) {
                if (!realmInformationItem!!.isCategory) {
                    headerView.initRatingBar(mContext, realmInformationItem!!, ratingImageUrl, onItemClickListener, isItemRated)
                }
            }
        }

    }


    /**
     * Inner class, so it reads totalSearchResultsCount, moreData and mContext from the adapter
     * when bound.
     */
    inner class SearchResultsViewHolder(headerView: View) : RecyclerView.ViewHolder(headerView) {
        val tvSearchResultsCount: TextView = headerView.findViewById(R.id.tvSearchResultsCount)

        internal fun setSearchResult() {
            var searchResults: String
            if (totalSearchResultsCount == 0 && !ListUtils.isEmpty(moreData)) {
                searchResults = mContext.getString(R.string.info_no_results_on_current_level_see_nested)
            } else {
                searchResults = mContext.getString(R.string.search_results_count)
                // The format string receives the count as text, for example "12".
                searchResults = String.format(searchResults, totalSearchResultsCount.toString())
            }

            tvSearchResultsCount.text = searchResults
        }
    }

    inner class MoreSearchResultsViewHolder(moreResultsView: View) : RecyclerView.ViewHolder(moreResultsView) {
        val tvSearchResultsCount: TextView = moreResultsView.findViewById(R.id.tvSearchResultsCount)
        val btnShowMore: Button = moreResultsView.findViewById(R.id.btnShowMore)

        /**
         * Reports the full moreData size. A null list is shown as 0.
         */
        fun setSearchResult() {
            val count = if (moreData == null) 0 else moreData!!.size
            var searchResults = mContext.getString(R.string.search_more_results_count)
            searchResults = String.format(searchResults, count.toString())

            tvSearchResultsCount.text = searchResults
        }
    }

    fun getRealmInformationItem(): RealmInformationItem? {
        return realmInformationItem
    }

    /**
     * Only stores the reference. headerCount and the positions of all later rows change with it.
     */
    fun setRealmInformationItem(realmInformationItem: RealmInformationItem?) {
        this.realmInformationItem = realmInformationItem
    }

    /**
     * Shared by main and expanded item rows. Views are looked up once per holder and reused on
     * rebind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.image)
        val textViewTitle: TextView = itemView.findViewById(android.R.id.text1)
        val textViewDescription: TextView = itemView.findViewById(android.R.id.text2)
        val textViewCount: TextView = itemView.findViewById(R.id.count)
        val llRating: LinearLayout = itemView.findViewById(R.id.llRating)
        val ratingView: RatingView = itemView.findViewById(R.id.ratingView)
        val tvRatingsCount: TextView = itemView.findViewById(R.id.tvRatingsCount)
    }

    /**
     * Implemented by the host. onShowMoreClick gets the pre-expansion scroll position, and the map
     * and rating callbacks are handed to the header holder.
     */
    interface OnItemClickListener {
        fun onItemClick(item: RealmInformationItem)
        fun onShowMoreClick(scrollPosition: Int)
        fun onShowMapClick()
        fun onRatingClick(item: RealmInformationItem)
    }

    /**
     * View-type ids. They must stay distinct, because onCreateViewHolder and onBindViewHolder
     * branch on them.
     */
    companion object {
        private var TYPE_HEADER = 1
        private var TYPE_ITEM = 2
        private var TYPE_SEARCH_RESULTS = 3
        private var TYPE_MORE_SEARCH_RESULTS = 4
        private var TYPE_ITEM_MORE = 5
    }


}
