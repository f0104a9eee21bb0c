/*
 * Feeds a RecyclerView with promo content: an optional header row built from headerViewItem, then
 * a flat list of ListItem entries. An entry with no promoItem becomes a group header row for its
 * gadget, and an entry with a promoItem becomes a product row drawn in the list or grid layout
 * chosen by currentMode. The setData overloads, setListData and addListData fill mData, and every
 * adapter position is shifted by headersCount before it is used as an index. Binding reads cart
 * counts from CartController through the shared Realm. Clicks on rows, group headers and the add
 * or remove buttons all go to onItemClickListener, and the add path first checks stock and
 * per-order limits.
 */
package com.lannoren.appmakerstorenative.gadgets.promo

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v4.view.ViewCompat
import android.support.v7.widget.RecyclerView
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmPromoItem
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.realm.PromoGadget
import com.lannoren.appmakerstorenative.gadgets.take_away.main.ViewModeController
import com.lannoren.appmakerstorenative.glide_transformations.LogoTransformation
import com.lannoren.appmakerstorenative.managers.CartController
import com.lannoren.appmakerstorenative.utils.AppContentSettings
import com.lannoren.appmakerstorenative.utils.ListUtils
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.CustomWebView
import com.bumptech.glide.Glide

import io.realm.Realm

import java.util.ArrayList
import java.util.Locale

/**
 * The Realm is passed to every CartController query. Per-item cart counts, in getCountInCart and
 * in the button listener, use this constructor gadgetId rather than the id of the row's gadget.
 */
class PromoFragmentAdapter(private val context: Context, private val realm: Realm, private val gadgetId: Long) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Caps how many items of each gadget setData(List) shows under its group header, so a gadget
     * with 8 items contributes its header plus its first 6 items.
     */
    private val ITEMS_LIMIT = 6
    /**
     * When non-null, this item occupies position 0 and pushes every mData entry down one place.
     * Assigning it does not notify the RecyclerView, so callers need to refresh the list after
     * changing it.
     */
    var headerViewItem: RealmPromoItem? = null
    /**
     * Null until a setter runs. getItemCount treats null as empty, so no data position is ever
     * asked of getItem while it is null.
     */
    private var mData: MutableList<ListItem>? = null
    private val headersCount: Int
        get() = if (headerViewItem == null) 0 else 1
    var onItemClickListener: OnItemClickListener? = null
    /**
     * Returned as the view type of every product row, so it must equal VIEW_TYPE_GRID or
     * VIEW_TYPE_LIST, or onCreateViewHolder throws. A change only affects rows that are bound
     * again.
     */
    var currentMode = ViewModeController.VIEW_TYPE_LIST

    /**
     * Builds a grouped list: for each gadget that has items, one group header entry (promoItem
     * null) followed by at most ITEMS_LIMIT item entries. For gadget A with 2 items and gadget B
     * with none, the list is A header, A1, A2, and B is left out. A null argument leaves an empty
     * list.
     */
    fun setData(promoGadgets: List<PromoGadget>?) {
        mData = ArrayList()
        promoGadgets?.filter { !ListUtils.isEmpty(it.items) }?.forEach { gadget: PromoGadget ->
            mData?.add(ListItem(null, gadget))
            mData?.addAll(gadget.items.take(ITEMS_LIMIT).map { ListItem(it, gadget) })
        }
        notifyDataSetChanged()
    }

    /**
     * Shows every item of the gadgets whose id matches, with no group header entry. The gadgetId
     * parameter shadows the constructor property, so the filter uses the argument.
     */
    fun setData(promoGadgets: List<PromoGadget>?, gadgetId: Long) {
        mData = ArrayList()
        promoGadgets?.filter { it.id == gadgetId && !ListUtils.isEmpty(it.items) }?.forEach { gadget: PromoGadget ->
            mData?.addAll(gadget.items.map { ListItem(it, gadget) })
        }
        notifyDataSetChanged()
    }

    /**
     * Keeps the caller's list object itself, so later edits the caller makes to that list reach
     * this adapter without a notify call.
     */
    fun setListData(adapterData: MutableList<ListItem>?) {
        mData = adapterData
        notifyDataSetChanged()
    }

    /**
     * Appends to the current list, creating it first if no data was set. It then refreshes the
     * whole list rather than only the inserted range.
     */
    fun addListData(adapterData: MutableList<ListItem>) {
        if (mData == null) {
            mData = ArrayList()
        }
        mData?.addAll(adapterData)
        notifyDataSetChanged()
    }

    /**
     * With a header present, position 0 is VIEW_TYPE_HEADER and position 1 maps to mData[0].
     * Entries with a promoItem take currentMode, and all other entries are group headers.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position < headersCount) {
            VIEW_TYPE_HEADER
        } else {
            if (getItem(position).promoItem != null) {
                return currentMode
            }
            return VIEW_TYPE_GROUP_HEADER
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        val holder: RecyclerView.ViewHolder
        if (viewType == VIEW_TYPE_HEADER) {
            val view = inflater.inflate(R.layout.fragment_gadget_promo_header, parent, false)
            holder = HeaderViewHolder(view)
        } else if (viewType == ViewModeController.VIEW_TYPE_GRID) {
            val view = inflater.inflate(R.layout.fragment_gadget_take_away_grid_item, parent, false)
            holder = ViewHolder(view)
        } else if (viewType == ViewModeController.VIEW_TYPE_LIST) {
            val view = inflater.inflate(R.layout.fragment_gadget_take_away_item, parent, false)
            holder = ViewHolder(view)
        } else if (viewType == VIEW_TYPE_GROUP_HEADER) {
            val view = inflater.inflate(R.layout.fragment_gadget_promo_group_header, parent, false)
            holder = GroupHeaderViewHolder(view)
        } else {
            // Reached when currentMode holds a value other than the grid or list constants.
            throw RuntimeException("Unknown view type")
        }
        return holder
    }

    /**
     * Recomputes the view type from the position instead of checking the holder's class. This
     * relies on RecyclerView passing back a holder created for that same type.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val itemViewType = getItemViewType(position)
        if (itemViewType == VIEW_TYPE_HEADER) {
            setHeaderView(viewHolder as HeaderViewHolder)
        } else if (itemViewType == ViewModeController.VIEW_TYPE_GRID
                || itemViewType == ViewModeController.VIEW_TYPE_LIST) {
            setRecyclerViewItem(viewHolder as ViewHolder, position)
        } else if (itemViewType == VIEW_TYPE_GROUP_HEADER) {
            setGroupHeader(viewHolder as GroupHeaderViewHolder, position)
        }
    }

    /**
     * Binds a group header entry. The title, the More button and the cart button all refer to the
     * entry's gadget, and the badge shows that gadget's cart total, hidden when the total is zero
     * or less.
     */
    private fun setGroupHeader(holder: GroupHeaderViewHolder, position: Int) {
        val listItem = getItem(position)
        val gadget = listItem.gadget
        holder.tvTitle.text = gadget.title
        holder.tvMore.setOnClickListener { onItemClickListener?.onMoreClicked(gadget) }
        holder.btnCart.setOnClickListener { onItemClickListener?.onCartClicked(gadget) }
        val instance = AppContentSettings.getInstance()
        val backgroundColor = instance.backgroundColor
        val colorDrawable = ColorDrawable(backgroundColor)
        ViewCompat.setBackground(holder.itemView, colorDrawable)
        val count = CartController.getInstance().getTotalCount(realm, gadget.id)
        if (count > 0) {
            holder.tvCountInCart.visibility = View.VISIBLE
            holder.tvCountInCart.text = count.toString()
        } else {
            holder.tvCountInCart.visibility = View.GONE
        }
    }

    /**
     * Converts an adapter position into an mData index by removing the header offset. It is valid
     * only for positions at or past headersCount.
     */
    private fun getItem(position: Int): ListItem {
        return mData!![position - headersCount]
    }

    /**
     * Holders are recycled between rows, so every optional view is hidden first and then only the
     * views the current item needs are shown. Without this reset, a row could keep the price,
     * badge or counts of the item bound to it before. The image and the cart buttons are set
     * explicitly on every bind instead.
     */
    private fun initViewHolder(holder: ViewHolder, visibility: Int) {
        holder.tvPrice.visibility = visibility
        holder.tvStatus.visibility = visibility
        holder.tvPiecesInPack.visibility = visibility
        holder.tvPiecesInPackLabel.visibility = visibility
        holder.tvBarcode1.visibility = visibility
        holder.tvQuantity.visibility = visibility
        holder.tvQuantityLabel.visibility = visibility
        holder.saleBadgeContainer.visibility = visibility
        holder.tvDiscount.visibility = visibility
        holder.tvDiscountLabel.visibility = visibility
        holder.tvSubtitle.visibility = visibility
        holder.tvCountInCart.visibility = visibility
        holder.tvTotalCountInCart.visibility = visibility
        holder.tvBaseQty.visibility = visibility
    }

    /**
     * Hides the image when there is no large photo. Otherwise it loads the large photo, with a
     * request for the small photo as the thumbnail shown meanwhile, and dontAnimate turns off
     * Glide's transition.
     */
    private fun loadImage(imageView: ImageView, item: RealmTakeAwayItem) {
        val url = item.largePhoto
        if (!TextUtils.isEmpty(url)) {
            imageView.visibility = View.VISIBLE
            Glide.with(context).load(url).thumbnail(Glide.with(context).load(item.smallPhoto)).dontAnimate().into(imageView)
        } else {
            imageView.visibility = View.GONE
        }
    }

    /**
     * Binds one product row. The non-null assertion holds because getItemViewType sends only
     * entries with a promoItem here.
     */
    private fun setRecyclerViewItem(holder: ViewHolder, position: Int) {
        val item = getItem(position).promoItem!!
        val gadget = getItem(position).gadget
        val currency = gadget.currencySymbol
        val id = item.id
        initViewHolder(holder, View.GONE)
        holder.tvTitle.text = item.name
        val subtitle = item.subtitle
        if (!TextUtils.isEmpty(subtitle)) {
            holder.tvSubtitle.visibility = View.VISIBLE
            holder.tvSubtitle.text = subtitle
        }
        val price = item.price
        val discount = item.discount
        var priceValue: String? = null
        // With priced sizes, the first size's price is shown with two decimals in the default
        // locale, so 4.5 becomes 4.50, or 4,50 where a comma is the decimal mark. Otherwise the
        // preformatted price is used only for a positive price, and a zero price leaves the price
        // view hidden.
        val hasPricedSize = item.pricedSizes != null && !item.pricedSizes.isEmpty()
        if (hasPricedSize) {
            val initialPricedSize = item.pricedSizes[0].price
            priceValue = String.format(Locale.getDefault(), "%.2f", initialPricedSize)
        } else
            if (price > 0) {
                priceValue = item.formattedPrice
            }
        // An item counts as unavailable only when its quantity is limited and the remaining
        // quantity is exactly zero.
        val notAvailableForOrder = !item.isRemainingQuantityNotLimited && item.remainingQuantityForCalculations == 0
        // Add and remove buttons appear only for a nonzero price, with no priced sizes and some
        // stock left. Each bind gives the buttons new listeners holding this row's gadget and
        // item.
        if (price != 0.0f && !hasPricedSize && !notAvailableForOrder) {
            holder.btnAddToCart.visibility = View.VISIBLE
            holder.btnRemoveFromCart.visibility = View.VISIBLE
            holder.btnAddToCart.setOnClickListener(ButtonClickListener(gadget, item, true))
            holder.btnRemoveFromCart.setOnClickListener(ButtonClickListener(gadget, item, false))
            // The minimum-amount hint shows only when baseQty is set and greater than 1.
            if (item.baseQty != null && item.baseQty > 1) {
                holder.tvBaseQty.visibility = View.VISIBLE
                holder.tvBaseQty.text = context.getString(R.string.minimum_amount_to_order_is_d, item.baseQty)
            }
        } else {
            holder.btnAddToCart.visibility = View.GONE
            holder.btnRemoveFromCart.visibility = View.GONE
        }
        if (priceValue != null) {
            holder.tvPrice.visibility = View.VISIBLE
            holder.tvPrice.text = StringBuilder().append(priceValue).append(" ").append(currency).toString()
        }

        // A positive discount shows as text with a label in list mode and as a sale badge
        // otherwise. In both cases the value is formattedDiscount followed by a percent sign.
        if (discount > 0) {
            val discountValue = (item.formattedDiscount + "%").toString()
            if (currentMode == ViewModeController.VIEW_TYPE_LIST) {
                holder.tvDiscount.visibility = View.VISIBLE
                holder.tvDiscountLabel.visibility = View.VISIBLE
                holder.tvDiscount.text = discountValue
            } else {
                holder.saleBadgeContainer.visibility = View.VISIBLE
                holder.tvSaleBadge.text = discountValue
            }

            // When a price is known, it is rebuilt as styled text that replaces the plain text set
            // above: the current price in red, a space, the initial price struck through, a space
            // and the currency. For a price of 8.00 and an old price of 10.00, the red span covers
            // 0 to 4 and the strike span covers 5 to 10.
            if (priceValue != null) {
                val oldPriceValue = item.formattedInitialPrice
                val spannableStringBuilder = SpannableStringBuilder()
                spannableStringBuilder.append(priceValue)
                spannableStringBuilder.setSpan(ForegroundColorSpan(Color.RED), 0, priceValue.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannableStringBuilder.append(" ")
                spannableStringBuilder.append(oldPriceValue)
                spannableStringBuilder.setSpan(StrikethroughSpan(), spannableStringBuilder.length - oldPriceValue.length, spannableStringBuilder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannableStringBuilder.append(" ")
                spannableStringBuilder.append(currency.toString())
                holder.tvPrice.text = spannableStringBuilder
            }
        }

        // The status is shown only when it exists and has a non-empty name.
        if (item.status != null) {
            val status = item.status
            if (!TextUtils.isEmpty(status.name)) {
                holder.tvStatus.text = item.status.name
                holder.tvStatus.visibility = View.VISIBLE
            }
        }

        val barcode1 = item.barcode1
        if (!TextUtils.isEmpty(barcode1)) {
            holder.tvBarcode1.visibility = View.VISIBLE
            holder.tvBarcode1.text = barcode1
        }

        val quantityInPack = item.quantityInPack
        // The pack-size text and its label appear only for packs of more than one piece.
        if (quantityInPack > 1) {
            holder.tvPiecesInPack.text = String.format(context.getString(R.string.take_away_pieces_in_pack), quantityInPack)
            holder.tvPiecesInPack.visibility = View.VISIBLE
            holder.tvPiecesInPackLabel.visibility = View.VISIBLE
        }

        // The first badge shows how many units of the item are in the cart. For packed items, a
        // second badge shows the total number of pieces, so 3 packs of 4 show 3 and 12.
        val countInCart = getCountInCart(id)
        if (countInCart > 0) {
            holder.tvCountInCart.text = countInCart.toString()
            holder.tvCountInCart.visibility = View.VISIBLE
            if (item.quantityInPack > 1) {
                holder.tvTotalCountInCart.visibility = View.VISIBLE
                holder.tvTotalCountInCart.text = (item.quantityInPack * countInCart).toString()
            }
        }

        loadImage(holder.imageView, item)
        holder.rootContainer.setOnClickListener { onItemClickListener?.onItemClicked(item) }

        // list rows get a bigger height when the app font is Courier New
        if (currentMode == ViewModeController.VIEW_TYPE_LIST) {
            val instance = AppContentSettings.getInstance()
            if ("Courier New" == instance.font) {
                holder.itemView.layoutParams.height = context.resources.getDimensionPixelSize(R.dimen.take_away_big_list_item)
            }
        }
    }

    /**
     * Reads the item's cart count for this adapter's gadgetId from CartController through the
     * shared Realm.
     */
    private fun getCountInCart(itemId: Long): Int {
        return CartController.getInstance().getTotalProductCount(realm, gadgetId, itemId)
    }

    /**
     * Both the list and grid layouts must provide every id below. A missing id makes its cast fail
     * when the holder is created.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById<View>(R.id.image) as ImageView

        val tvTitle: TextView = view.findViewById<View>(android.R.id.text1) as TextView

        val tvPrice: TextView = view.findViewById<View>(R.id.take_away_price) as TextView

        val tvSubtitle: TextView = view.findViewById<View>(R.id.text_view_subtitle) as TextView

        val tvBarcode1: TextView = view.findViewById(R.id.tvBarcode1) as TextView

        val btnRemoveFromCart: View = view.findViewById(R.id.btnRemoveFromCart) as View

        val btnAddToCart: View = view.findViewById(R.id.btnAddToCart) as View

        val tvDiscount: TextView = view.findViewById(R.id.tvDiscount) as TextView

        val tvDiscountLabel: TextView = view.findViewById(R.id.tvDiscountLabel) as TextView

        val tvStatus: TextView = view.findViewById(R.id.tvStatus) as TextView

        val tvPiecesInPack: TextView = view.findViewById(R.id.tvPiecesInPack) as TextView

        val tvPiecesInPackLabel: TextView = view.findViewById(R.id.tvPiecesInPackLabel) as TextView

        val rootContainer: ViewGroup = view.findViewById<View>(R.id.rootContainer) as ViewGroup

        val tvQuantity: TextView = view.findViewById<View>(R.id.tvQuantity) as TextView

        val tvQuantityLabel: TextView = view.findViewById<View>(R.id.tvQuantityLabel) as TextView

        val tvCountInCart: TextView = view.findViewById(R.id.tvCountInCart) as TextView

        val tvTotalCountInCart: TextView = view.findViewById(R.id.tvTotalCountInCart) as TextView

        val tvSaleBadge: TextView = view.findViewById(R.id.tvSale) as TextView

        val saleBadgeContainer: ViewGroup = view.findViewById(R.id.llSaleBadge) as ViewGroup

        val tvBaseQty: TextView = view.findViewById(R.id.tvBaseQty) as TextView
    }

    /**
     * Holds the views of the top header row, which is bound from headerViewItem.
     */
    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val webViewDescription: CustomWebView = view.findViewById<View>(R.id.webViewDescription) as CustomWebView

        val ivPicture: ImageView = view.findViewById<View>(R.id.ivPicture) as ImageView
    }

    /**
     * Holds the views of a group header row, one row per gadget in the grouped list.
     */
    class GroupHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvTitle) as TextView
        val tvCountInCart: TextView = view.findViewById(R.id.tvCountInCart) as TextView
        val tvMore: TextView = view.findViewById(R.id.tvMore) as TextView
        val btnCart: ImageButton = view.findViewById(R.id.btnCart) as ImageButton
    }

    /**
     * Counts the header row plus every mData entry. With no data, only the header, if there is
     * one, is counted.
     */
    override fun getItemCount(): Int {
        return if (mData == null) headersCount else mData!!.size + headersCount
    }

    /**
     * Called only for position 0 while headerViewItem is set. The picture is loaded as a bitmap
     * through LogoTransformation only when originalPhoto is non-empty, and the description web
     * view is shown only when there is text to load.
     */
    private fun setHeaderView(holder: HeaderViewHolder) {
        val description = headerViewItem!!.description

        if (!TextUtils.isEmpty(headerViewItem!!.originalPhoto)) {
            Glide.with(context).load(headerViewItem!!.originalPhoto).asBitmap()
                    .transform(LogoTransformation(context)).into(holder.ivPicture)
        }

        if (!TextUtils.isEmpty(description)) {
            holder.webViewDescription.loadData(description)
            holder.webViewDescription.visibility = View.VISIBLE
        } else {
            holder.webViewDescription.visibility = View.GONE
        }
    }

    /**
     * View type ids for the header and group header rows. Product rows use the ViewModeController
     * constants, so these values must differ from those constants, or onCreateViewHolder would
     * match the wrong branch.
     */
    companion object {
        val VIEW_TYPE_HEADER = 0
        var VIEW_TYPE_PROGRESS = 3
            private set
        var VIEW_TYPE_GROUP_HEADER = 4
            private set
    }

    /**
     * Handles one row's add or remove button and does nothing when no listener is set. A remove is
     * passed on only when the item is already in the cart. An add is refused with a toast when
     * stock is limited and the cart already holds the remaining quantity (for example, 2 remaining
     * and 2 in the cart), or when a per-order maximum is set and has been reached.
     */
    private inner class ButtonClickListener constructor(private val gadget: PromoGadget, private val item: RealmTakeAwayItem, private val isAdd: Boolean) : View.OnClickListener {
        override fun onClick(v: View) {
            onItemClickListener?.let {
                val countInCart = getCountInCart(item.id)
                if (isAdd || countInCart != 0) {
                    if (isAdd && !item.isRemainingQuantityNotLimited && countInCart >= item.remainingQuantityForCalculations) {
                        // The toast casts context to Activity, so this adapter must be built with
                        // an Activity context.
                        Toaster.showShort(context as Activity, R.string.take_away_such_quantity_is_not_available)
                    } else {
                        val maxQuantityPerOrder = item.maxQuantityPerOrderForCalc
                        // The null check is made on maxQuantityPerOrder, while the count is
                        // compared against maxQuantityPerOrderForCalc.
                        if (isAdd && item.maxQuantityPerOrder != null && countInCart >= maxQuantityPerOrder) {
                            Toaster.showShort(context as Activity, R.string.error_reached_max_quantity_per_order)
                        } else {
                            onItemClickListener?.onAddRemoveItemClicked(gadget, item, isAdd)
                        }
                    }
                }
            }
        }
    }
}
