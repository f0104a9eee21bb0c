/*
 * Feeds a RecyclerView with take-away catalogue rows: an optional header row, category rows and
 * product rows, each in a grid or list layout. Data enters through setAllTabData or addAllTabData
 * into a full list, and initCurrentData points mData at that list or at one of the tab lists in
 * takeAwayTabsGadgetItems, depending on the tab chosen by showTab. Counting, ids and binding all
 * read mData, shifted by getHeadersCount() because the header exists only on tab 0. Cart counts
 * come from the getCountInCart function passed in, and taps go to onItemClickListener after
 * add/remove requests are checked against stock and per-order limits.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.main

import android.graphics.Color
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.lannoren.appmakerstorenative.gadgets.promo.PromoFragmentAdapter.HeaderViewHolder
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.realm.TakeAwayTabsGadgetItems
import com.lannoren.appmakerstorenative.gadgets.take_away.activity.TakeAwayActivity
import com.lannoren.appmakerstorenative.gadgets.take_away.main.ViewModeController.Companion.VIEW_TYPE_GRID
import com.lannoren.appmakerstorenative.gadgets.take_away.main.ViewModeController.Companion.VIEW_TYPE_LIST
import com.lannoren.appmakerstorenative.glide_transformations.LogoTransformation
import com.lannoren.appmakerstorenative.utils.AppContentSettings
import com.lannoren.appmakerstorenative.utils.ListUtils
import com.lannoren.appmakerstorenative.utils.Toaster
import com.bumptech.glide.Glide
import java.util.Locale

/**
 * mContext is the hosting Fragment and supplies Glide's lifecycle, resources, strings and the
 * activity; getCountInCart maps an item id to its current count in the cart.
 */
class TakeAwayFragmentAdapter(
        private val mContext: Fragment,
        private val mCurrency: String,
        private val getCountInCart: (Long) -> Int)
: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var onItemClickListener: OnItemClickListener? = null
    /**
     * Used directly as the view type of product rows, and compared with VIEW_TYPE_LIST to choose
     * list or grid layouts for categories, discounts and row height.
     */
    var currentMode: Int = 0
    var showCategoryPhoto: Boolean = false
    /**
     * Read only when initCurrentData runs, so a new value takes effect on the next showTab or
     * setAllTabData call.
     */
    var takeAwayTabsGadgetItems: TakeAwayTabsGadgetItems? = null
    /**
     * Only picks which max-quantity-per-order message ButtonClickListener shows.
     */
    var applyFFG = false
    var hideQty: Boolean = false
    /**
     * When true, the add/remove buttons can appear even if the price is not above zero, as long as
     * stock allows.
     */
    var allowPurchaseWithZeroPrice: Boolean = false

    private var currentTab = 0
    /**
     * Mutable copy of the full catalogue so addAllTabData can insert into it; on tab 0 mData is
     * this same list object.
     */
    private var mTakeAwayGadgetItems: MutableList<RealmTakeAwayItem>? = null
    private var mData: List<RealmTakeAwayItem>? = null

    /**
     * Setting this does not notify the adapter; the caller must refresh for the header row to
     * appear or vanish.
     */
    var headerViewItem: RealmTakeAwayItem? = null

    /**
     * 1 only on tab 0 with a header item set; every position-to-index mapping subtracts this
     * value.
     */
    fun getHeadersCount():Int{
        return if(headerViewItem != null && currentTab == 0) 1 else 0
    }

    /**
     * A null list clears the catalogue; other tabs read their own lists, so the view is refreshed
     * only when tab 0 is showing.
     */
    fun setAllTabData(data: List<RealmTakeAwayItem>?) {
        mTakeAwayGadgetItems = data?.toMutableList()
        initCurrentData()
        if (currentTab == 0) notifyDataSetChanged()
    }

    /**
     * Insertions are announced only on tab 0, because other tabs do not display the full list.
     */
    fun addAllTabData(items: List<RealmTakeAwayItem>, addToBeginning: Boolean) {
        val itemsSize = items.size

        if (addToBeginning) {
            mTakeAwayGadgetItems?.addAll(0, items)
            initCurrentData()
            // Items added at the front land right after the header, e.g. with a header and 3 new
            // items, positions 1 to 3 are inserted.
            if (currentTab == 0) notifyItemRangeInserted(getHeadersCount(), itemsSize)
        } else {
            // Taken before addAll because on tab 0 mData shares the list, so itemCount would
            // already include the new items afterwards; e.g. header plus 5 items gives 6, and 2
            // appended items are inserted at positions 6 and 7.
            val beforeUpdateCount = itemCount
            mTakeAwayGadgetItems?.addAll(items)
            initCurrentData()
            if (currentTab == 0) notifyItemRangeInserted(beforeUpdateCount, itemsSize)
        }
    }

    /**
     * Warms Glide's cache with each item's largePhoto; it dereferences the full list with !!, so
     * it throws if no data has been set.
     */
    private fun preloadImages() {
        for (item in mTakeAwayGadgetItems!!) {
            val url = item.largePhoto
            if (!TextUtils.isEmpty(url)) Glide.with(mContext).load(url).preload()
        }
    }

    fun getAllTabDataCount():Int{
        return mTakeAwayGadgetItems?.size ?: 0
    }

    fun getAllTabData(): List<RealmTakeAwayItem>? {
        return mTakeAwayGadgetItems
    }

    /**
     * Header positions come first; category items get the category type matching the current mode,
     * and every other item returns currentMode, which must match a type handled in
     * onCreateViewHolder or that method throws.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position < getHeadersCount()) VIEW_TYPE_HEADER
        else {
            val item = getItem(position)
            if(item?.isCategory == true){
                if (currentMode == VIEW_TYPE_LIST) VIEW_TYPE_LIST_CATEGORY
                else VIEW_TYPE_GRID_CATEGORY
            }else
                 currentMode
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(mContext.activity)
        val holder: RecyclerView.ViewHolder

        if (viewType == VIEW_TYPE_HEADER) {
            val view = inflater.inflate(R.layout.fragment_gadget_take_away_list_header, parent, false)
            holder = HeaderViewHolder(view)
        } else if (viewType == VIEW_TYPE_GRID) {
            val view = inflater.inflate(R.layout.fragment_gadget_take_away_grid_item, parent, false)
            holder = ViewHolder(view)
        } else if (viewType == VIEW_TYPE_GRID_CATEGORY) {
            val view = inflater.inflate(R.layout.fragment_gadget_take_away_grid_item_category, parent, false)
            holder = CategoryViewHolder(view)
        } else if (viewType == VIEW_TYPE_LIST) {
            val view = inflater.inflate(R.layout.fragment_gadget_take_away_item, parent, false)
            holder = ViewHolder(view)
        }else if (viewType == VIEW_TYPE_LIST_CATEGORY) {
            val view = inflater.inflate(R.layout.fragment_gadget_take_away_item_category, parent, false)
            holder = CategoryViewHolder(view)
        } else
            throw RuntimeException("Unknown view type")

        return holder
    }

    /**
     * Recomputes the view type from the position so each cast matches the holder class that
     * onCreateViewHolder built for that type.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val itemViewType = getItemViewType(position)

        if (itemViewType == VIEW_TYPE_HEADER) {
            setHeaderView(viewHolder as HeaderViewHolder)

        } else if (itemViewType == VIEW_TYPE_GRID ||
                itemViewType == VIEW_TYPE_LIST) {
            setRecyclerViewItem(viewHolder as ViewHolder, position)

        } else if (itemViewType == VIEW_TYPE_LIST_CATEGORY ||
                itemViewType == VIEW_TYPE_GRID_CATEGORY) {
            setRecyclerViewCategoryItem(viewHolder as CategoryViewHolder, position)
        }
    }

    /**
     * The header row always has id 0, as does any position whose item is null.
     */
    override fun getItemId(position: Int): Long =
            if(position == 0 && getHeadersCount() == 1){
                0
            }else {
                val item = getItem(position)
                if (item != null) item.id else 0
            }

    /**
     * Converts an adapter position to a list index, e.g. with a header, position 1 reads mData[0];
     * returns null only when mData is null.
     */
    private fun getItem(position: Int) = mData?.get(position - getHeadersCount())

    /**
     * Holders are recycled, so every optional view is reset to one visibility first and then the
     * binder shows only what applies to the current item.
     */
    private fun initViewHolder(holder: ViewHolder, visibility: Int) {
        holder.tvPrice.visibility = visibility
        holder.tvStatus.visibility = visibility
        holder.tvPiecesInPack.visibility = visibility
        holder.tvPiecesInPackLabel.visibility = visibility
        holder.tvBarcode1.visibility = visibility
        holder.tvQuantity.visibility = visibility
        holder.tvQuantityLabel.visibility = visibility
        holder.tvDiscount.visibility = visibility
        holder.saleBadgeContainer.visibility = visibility
        holder.tvDiscountLabel.visibility = visibility
        holder.tvSubtitle.visibility = visibility
        holder.tvCountInCart.visibility = visibility
        holder.tvTotalCountInCart.visibility = visibility
        holder.imageView.visibility = visibility
        holder.tvBaseQty.visibility = visibility
    }

    /**
     * Unlike product rows, an empty subtitle here is made INVISIBLE, keeping its space in the
     * layout.
     */
    private fun setRecyclerViewCategoryItem(holder: CategoryViewHolder, position: Int) {
        val item = getItem(position)
        if (item != null) {
            holder.tvTitle.text = item.name

            val subtitle = item.subtitle
            if (!TextUtils.isEmpty(subtitle)) {
                holder.tvSubtitle.visibility = View.VISIBLE
                holder.tvSubtitle.text = subtitle
            } else {
                holder.tvSubtitle.visibility = View.INVISIBLE
            }

            if(hideQty){
                holder.tvCount.visibility = View.GONE
            }else {
                holder.tvCount.visibility = View.VISIBLE
                holder.tvCount.text = item.itemsCount.toString()
            }

            loadImage(holder.imageView, item)

            holder.rootContainer.setOnClickListener({
                onItemClickListener?.onItemClicked(item)
            })
        }
    }

    /**
     * Loads the large photo with the small one as a quick thumbnail, and hides the image view when
     * there is no large photo.
     */
    private fun loadImage(imageView: ImageView, item: RealmTakeAwayItem) {
        val photo = item.photo
        if (photo != null && !TextUtils.isEmpty(photo.large)) {
            imageView.visibility = View.VISIBLE
            Glide.with(mContext).load(photo.large)
                    .thumbnail(Glide.with(mContext).load(photo.small))
                    .dontAnimate()
                    .into(imageView)
        } else imageView.visibility = View.GONE
    }

    /**
     * Starts with all optional views hidden, then shows price, discount, status, barcode, pack
     * size, cart counts and image only as the item's data calls for them.
     */
    private fun setRecyclerViewItem(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        if (item != null) {
            val id = item.id
            initViewHolder(holder, View.GONE)

            holder.tvTitle.text = item.name

            val subtitle = item.subtitle
            if (!TextUtils.isEmpty(subtitle)) {
                holder.tvSubtitle.visibility = View.VISIBLE
                holder.tvSubtitle.text = subtitle
            }

            var price = item.price
            val discount = item.discount
            var priceValue: String? = null
            // With priced sizes, the first size's price replaces the item price for display and
            // for the buy check below.
            val hasPricedSize = !ListUtils.isEmpty(item.pricedSizes)

            if(hasPricedSize){
                val initialPricedSize = item.pricedSizes[0].price
                if(initialPricedSize > 0 || item.isShowPriceIfZero){
                    price = initialPricedSize
                    priceValue = String.format(Locale.getDefault(), "%.2f", initialPricedSize)
                }
                if(discount > 0) {
                    // Rebuilds the undiscounted price from the first size's price and writes it
                    // into the item, e.g. 80 with a 20 discount gives 80 * 100 / 80 = 100.
                    item.initialPrice = initialPricedSize * 100 / (100 - discount)
                }
            }else if (price > 0 || item.isShowPriceIfZero) {
                priceValue = item.formattedPrice
            }

            // Orderable when stock is unlimited or some remaining quantity is above zero.
            val availableForOrder = item.isRemainingQuantityNotLimited || item.getRemainingQuantityForCalculations() > 0
            // Buttons appear only for a positive price (or when zero price is allowed) and
            // available stock; otherwise both are hidden.
            if((allowPurchaseWithZeroPrice || price > 0) && availableForOrder) {
                holder.btnAddToCart.visibility = View.VISIBLE
                holder.btnRemoveFromCart.visibility = View.VISIBLE
                holder.btnAddToCart.setOnClickListener(ButtonClickListener(item, true))
                holder.btnRemoveFromCart.setOnClickListener(ButtonClickListener(item, false))
                // The minimum-order hint is shown only when baseQty is above 1 and the buttons are
                // visible.
                if(item.baseQty != null && item.baseQty!!.toInt() > 1) {
                    holder.tvBaseQty.visibility = View.VISIBLE
                    holder.tvBaseQty.text = mContext.getString(R.string.minimum_amount_to_order_is_d, item.baseQty)
                }
            }else{
                holder.btnAddToCart.visibility = View.GONE
                holder.btnRemoveFromCart.visibility = View.GONE
            }

            if (priceValue != null) {
                holder.tvPrice.visibility = View.VISIBLE
                // Plain price text, e.g. "12.50" followed by the currency, which the discount
                // branch may replace with a styled version.
                holder.tvPrice.text = "$priceValue $mCurrency"
            }

            if (discount > 0) {
                val discountValue = item.formattedDiscount
                // List rows show the discount as a labelled field; grid rows show it as a sale
                // badge.
                if (currentMode == VIEW_TYPE_LIST) {
                    holder.tvDiscount.visibility = View.VISIBLE
                    holder.tvDiscountLabel.visibility = View.VISIBLE
                    holder.tvDiscount.text = "$discountValue%"
                } else {
                    holder.saleBadgeContainer.visibility = View.VISIBLE
                    holder.tvSaleBadge.setText("$discountValue%")
                }

                // Builds text such as "80.00 100.00 EUR": the new price in red, the initial price
                // struck through, then the currency; the strike span is measured back from the end
                // right after the old price is appended.
                if (priceValue != null) {
                    val oldPriceValue = item.formattedInitialPrice
                    val spannableStringBuilder = SpannableStringBuilder()

                    spannableStringBuilder.append(priceValue)
                    spannableStringBuilder.setSpan(ForegroundColorSpan(Color.RED), 0, priceValue.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannableStringBuilder.append(" ")
                    spannableStringBuilder.append(oldPriceValue)
                    spannableStringBuilder.setSpan(StrikethroughSpan(), spannableStringBuilder.length - oldPriceValue.length, spannableStringBuilder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannableStringBuilder.append(" ")
                    spannableStringBuilder.append(mCurrency)

                    holder.tvPrice.text = spannableStringBuilder
                }
            }

            val status = item.status
            if (status != null && !TextUtils.isEmpty(status.getName())) {
                holder.tvStatus.text = status.getName()
                holder.tvStatus.visibility = View.VISIBLE
            }

            val barcode1 = item.barcode1
            if (!TextUtils.isEmpty(barcode1)) {
                holder.tvBarcode1.visibility = View.VISIBLE
                holder.tvBarcode1.text = barcode1
            }

            val quantityInPack = item.quantityInPack
            // Pack size is shown when more than one piece is in a pack, or when the item asks for
            // it even for one.
            if (quantityInPack > 1 || item.isShowPacksForOne) {
                holder.tvPiecesInPack.text = String.format(mContext.getString(R.string.take_away_pieces_in_pack), quantityInPack)
                holder.tvPiecesInPack.visibility = View.VISIBLE
                holder.tvPiecesInPackLabel.visibility = View.VISIBLE
            }

            // The cart count is per item id; with packs, the total pieces are also shown, e.g. 3
            // packs of 6 shows 18.
            val countInCart = getCountInCart(id)
            if (countInCart > 0) {
                holder.tvCountInCart.setText(countInCart.toString())
                holder.tvCountInCart.visibility = View.VISIBLE

                if (item.getQuantityInPack() > 1) {
                    holder.tvTotalCountInCart.visibility = View.VISIBLE
                    holder.tvTotalCountInCart.setText((countInCart * item.getQuantityInPack()).toString())
                }
            }

            loadImage(holder.imageView, item)

            holder.rootContainer.setOnClickListener({
                onItemClickListener?.onItemClicked(item)
            })

            // In list mode with the "Courier New" app font, the row is forced to a taller fixed
            // height from resources.
            if (currentMode == ViewModeController.VIEW_TYPE_LIST && AppContentSettings.getInstance().font == "Courier New") {
                holder.itemView.layoutParams.height = mContext.resources.getDimensionPixelSize(R.dimen.take_away_big_list_item)
            }
        }
    }

    /**
     * Only header rows are counted while no current list is set.
     */
    override fun getItemCount(): Int {
        return if(mData == null) getHeadersCount() else mData!!.size + getHeadersCount()
    }

    /**
     * Hides the whole header unless there is a photo (with showCategoryPhoto on) or a non-blank
     * description.
     */
    private fun setHeaderView(holder: HeaderViewHolder) {
        val headerItem = headerViewItem
        if (headerItem != null) {
            val description = headerItem.description
            // A null description makes the safe call yield null rather than false, so
            // hasDescription stays false.
            val hasDescription = description?.isNullOrBlank() == false
            val photo = headerItem.photo
            val hasPhoto = photo != null && showCategoryPhoto

            if (!hasPhoto && !hasDescription) {
                holder.itemView.visibility = View.GONE
            } else {
                holder.itemView.visibility = View.VISIBLE

                if (hasPhoto) {
                    holder.ivPicture.visibility = View.VISIBLE
                    // The header image is capped at half the screen height, loading the tablet
                    // image with the large image as an animated thumbnail.
                    holder.ivPicture.maxHeight = mContext.resources.displayMetrics.heightPixels / 2
                    Glide.with(mContext).load(photo!!.tablet).asBitmap()
                            .thumbnail(Glide.with(mContext).load(photo!!.large).asBitmap()
                                    .animate(R.anim.ams_image_appear))
                            .dontAnimate()
                            .transform(LogoTransformation(mContext.activity))
                            .into(holder.ivPicture)
                } else {
                    holder.ivPicture.visibility = View.GONE
                }

                if (hasDescription) {
                    holder.webViewDescription.visibility = View.VISIBLE
                    holder.webViewDescription.loadData(description)
                } else {
                    holder.webViewDescription.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Switching tabs rebuilds mData and refreshes the whole list, which also adds or removes the
     * header since it exists only on tab 0.
     */
    fun showTab(tab: Int) {
        currentTab = tab
        initCurrentData()
        notifyDataSetChanged()
    }

    // Tabs: 0 - all items, 1 - newest, 2 - hot, 3 - discounted
    private fun initCurrentData() {
        // An unknown tab, or tab lists not yet set, leaves mData null, so the list shows no rows.
        mData = when (currentTab) {
            TakeAwayActivity.TAB_ALL -> mTakeAwayGadgetItems
            TakeAwayActivity.TAB_NEW -> takeAwayTabsGadgetItems?.newestItems
            TakeAwayActivity.TAB_HOT -> takeAwayTabsGadgetItems?.hotItems
            TakeAwayActivity.TAB_SALE -> takeAwayTabsGadgetItems?.discountedItems
            else -> null
        }
    }

    /**
     * Checks a cart change before forwarding it: nothing happens without a listener, and a removal
     * is ignored when the item is not in the cart.
     */
    private inner class ButtonClickListener(private val item: RealmTakeAwayItem, private val isAdd: Boolean) : View.OnClickListener {

        override fun onClick(v: View) {
            if (onItemClickListener != null) {
                val countInCart = getCountInCart(item.id)
                if (isAdd || countInCart != 0) {
                    // Adding is refused with a toast once the cart count reaches limited remaining
                    // stock, e.g. 5 left and 5 in the cart.
                    if(isAdd && !item.isRemainingQuantityNotLimited && countInCart >= item.getRemainingQuantityForCalculations()) {
                        Toaster.showShort(mContext.activity, R.string.take_away_such_quantity_is_not_available)
                    }else {
                        val maxQuantityPerOrder = item.getMaxQuantityPerOrderForCalc()
                        // The limit applies only when the item has a max-per-order value; the
                        // comparison uses the calculation variant of that value.
                        if (isAdd && item.getMaxQuantityPerOrder() != null && countInCart >= maxQuantityPerOrder) {
                            val i = if (applyFFG) R.string.error_reached_max_quantity_per_order_ffg else R.string.error_reached_max_quantity_per_order
                            Toaster.showShort(mContext.activity, i)
                        } else onItemClickListener?.onAddRemoveItemClicked(item, isAdd)
                    }
                }
            }
        }
    }

    /**
     * Header and category view types; the product types come from ViewModeController.
     */
    companion object {
        val VIEW_TYPE_HEADER = 0
        val VIEW_TYPE_GRID_CATEGORY = 4
        val VIEW_TYPE_LIST_CATEGORY = 5
    }
}
