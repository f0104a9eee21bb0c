/*
 * A fragment that lists take-away categories for a gadget, loading them page by page through
 * spiceManager and showing them in a RecyclerView. fetchCategories and fetchSubcategories reset
 * the list and request the first page. The endless scroll listener then asks for later pages, and
 * each successful response is appended to the adapter. A generation counter, snapshotted by every
 * request listener, makes replies that started before the latest reset get ignored. The views are
 * lateinit, so onCreateView must run before any fetch or setter is called.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.chooser

import android.content.Context
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.network.RequestListener
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayGadgetItemsRequest
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayGadgetItemWrapper
import com.lannoren.appmakerstorenative.utils.EndlessRecyclerViewScrollListener
import com.bumptech.glide.Glide

class CategoryListFragment : BaseAppFragment() {

    private var gadgetId: Long = 0
    private var categoryId: Long = 0

    private lateinit var rvCategories: RecyclerView
    private lateinit var categoriesAdapter: ListAdapter
    private lateinit var tvMessage: TextView

    private lateinit var rlProgress: RelativeLayout

    /**
     * Raised on every reset in initData. Example: fetchCategories gives generation 1, and a
     * following fetchSubcategories gives 2, so a late reply from the first fetch still carries 1
     * and is dropped.
     */
    private var requestGeneration = 0

    /**
     * Passes the page index straight into fetchCategoriesByPage, so scrolled-in pages use the same
     * gadgetId and categoryId as the first page.
     */
    private val mCategoriesScrollListener = object : EndlessRecyclerViewScrollListener() {
        override fun onLoadMore(page: Int, totalItemsCount: Int) {
            fetchCategoriesByPage(page)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_gadget_take_away_category_chooser_list, container, false)

        rvCategories = rootView.findViewById(R.id.rvCategories)
        tvMessage = rootView.findViewById(R.id.tvMessage)
        rlProgress = rootView.findViewById(R.id.rlProgress)

        initRecyclerView()

        return rootView
    }

    fun setLoadingEnabled(enabled: Boolean) {
        rlProgress.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    /**
     * Needs the fragment to be attached, because of activity!!. The layout manager is handed to
     * the scroll listener so it can track scroll position.
     */
    private fun initRecyclerView() {
        val context = activity!!

        categoriesAdapter = ListAdapter(context)
        rvCategories.adapter = categoriesAdapter
        rvCategories.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        rvCategories.layoutManager = LinearLayoutManager(context)
        rvCategories.setOnScrollListener(mCategoriesScrollListener)
        mCategoriesScrollListener.setLayoutManager(rvCategories.layoutManager!!)
    }

    /**
     * Clears the adapter (passing null replaces the list), restarts the scroll listener's paging
     * and invalidates in-flight replies. categoryId keeps its last value.
     */
    private fun initData(gadgetId: Long) {
        this.gadgetId = gadgetId
        categoriesAdapter.setData(null)
        mCategoriesScrollListener.init()
        requestGeneration++
    }

    fun fetchCategories(gadgetId: Long) {
        initData(gadgetId)

        fetchCategoriesByPage(EndlessRecyclerViewScrollListener.STARTING_PAGE_INDEX)
    }

    /**
     * A null categoryId keeps the previous one. An item with products is shown as the first row.
     * Fetched subcategories are then appended after it, because setData adds to a non-null list.
     */
    fun fetchSubcategories(item: RealmTakeAwayItem?, categoryId: Long?, gadgetId: Long) {
        if (categoryId != null) {
            this.categoryId = categoryId
        }

        initData(gadgetId)

        if (item != null && item.productsCount > 0) {
            val categories = ArrayList<RealmTakeAwayItem>(1)
            categories.add(item)
            categoriesAdapter.setData(categories)
        }

        fetchCategoriesByPage(EndlessRecyclerViewScrollListener.STARTING_PAGE_INDEX)
    }

    /**
     * Shows the progress overlay, which stays up until a reply arrives for this request.
     */
    fun fetchCategoriesByPage(page: Int) {
        setLoadingEnabled(true)

        spiceManager.execute(
                TakeAwayGadgetItemsRequest(gadgetId, categoryId, page, null, "categories"),
                CategoriesRequestListener())
    }

    fun setItemLayout(resId: Int) {
        categoriesAdapter.setItemLayout(resId)
    }

    fun setOnItemClickListener(listener: ((RealmTakeAwayItem) -> Unit)?) {
        categoriesAdapter.listener = listener
    }

    fun setSelectionId(itemId: Long) {
        categoriesAdapter.setSelectionId(itemId)
    }

    fun setMessage(@StringRes resId: Int) {
        tvMessage.setText(resId)
    }

    private inner class CategoriesRequestListener : RequestListener<TakeAwayGadgetItemWrapper> {

        /**
         * Captured when the listener is built, which happens in fetchCategoriesByPage at request
         * time.
         */
        private val generation = requestGeneration

        override fun onRequestFailure(spiceException: Throwable) {
            setLoadingEnabled(false)
        }

        override fun onRequestSuccess(response: TakeAwayGadgetItemWrapper?) {
            if (generation != requestGeneration) {
                return
            }

            setLoadingEnabled(false)

            if (response != null) {
                // Handed to the scroll listener for its paging across later pages.
                mCategoriesScrollListener.totalPagesCount = response.totalPagesCount

                categoriesAdapter.setData(response.items)
                // itemCount counts every appended page, so the no-data message appears only when
                // the whole list is empty.
                if (categoriesAdapter.itemCount == 0) {
                    tvMessage.setText(R.string.error_no_data)
                } else {
                    tvMessage.text = null
                }
            }
        }
    }

    inner class ListAdapter(private val context: Context) : RecyclerView.Adapter<ViewHolder>() {
        private var mData: MutableList<RealmTakeAwayItem>? = null
        var listener: ((RealmTakeAwayItem) -> Unit)? = null
        var mSelectedItemId: Long = 0
        private var mLayoutResId: Int = 0

        fun setItemLayout(layoutResId: Int) {
            mLayoutResId = layoutResId
        }

        fun setSelectionId(itemId: Long) {
            mSelectedItemId = itemId
        }

        // Appends to the existing items; passing null clears the list.
        fun setData(data: MutableList<RealmTakeAwayItem>?) {
            // The first non-null list is stored by reference, not copied. Later pages are added
            // into that same list object, for example the one-item list built in
            // fetchSubcategories.
            if (mData != null && data != null) {
                mData?.addAll(data)
            } else {
                mData = data
            }
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Inflates whatever setItemLayout last stored, so the layout must be set before rows
            // are created.
            val view = LayoutInflater.from(parent.context).inflate(mLayoutResId, parent, false)

            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Safe to dereference because itemCount is 0 while mData is null.
            val category = mData!![position]
            holder.tvTitle.text = category.name

            // ivIcon and tvCount are nullable because the chosen item layout may lack them. The
            // icon is hidden when there is no small photo.
            if (holder.ivIcon != null) {
                val photoUrl = category.smallPhoto
                if (!TextUtils.isEmpty(photoUrl)) {
                    holder.ivIcon.visibility = View.VISIBLE
                    Glide.with(context).load(photoUrl).into(holder.ivIcon)
                } else {
                    holder.ivIcon.visibility = View.GONE
                }
            }

            holder.tvCount?.text = category.itemsCount.toString()

            // Highlights the row whose id matches the stored selection, which starts at 0.
            holder.llContainer.isSelected = category.id == mSelectedItemId

            // Records the tapped id, tells the host, then rebinds every row so the previous
            // highlight is cleared.
            holder.llContainer.setOnClickListener {
                mSelectedItemId = category.id

                listener?.invoke(category)

                notifyDataSetChanged()
            }
        }

        override fun getItemCount(): Int {
            return if (mData == null) 0 else mData!!.size
        }
    }

    /**
     * Finds the row's views once. tvTitle and llContainer must exist in every item layout, while
     * tvCount and ivIcon are optional.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val tvTitle: TextView
        val tvCount: TextView?
        val llContainer: LinearLayout
        val ivIcon: ImageView?

        init {
            tvTitle = itemView.findViewById(R.id.tvTitle)
            llContainer = itemView.findViewById(R.id.llContainer)
            tvCount = itemView.findViewById(R.id.tvCount)
            ivIcon = itemView.findViewById(R.id.ivIcon)
        }
    }
}
