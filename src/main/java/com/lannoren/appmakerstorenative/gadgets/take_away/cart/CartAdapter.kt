/*
 * Shows a take-away cart as a RecyclerView list of product rows, sub-product rows and two kinds of
 * header, picking each row's layout from its CartItem type. The list is supplied through setData
 * or setDataAfterRemoval and read again on every bind. Binding looks up each row's gadget in Realm
 * once and caches a detached copy by id. Each bound row gets a CartItemListener that turns remove
 * clicks and quantity-picker events into calls on the CartCallback set by setCartCallback. Until
 * that callback is set, those events are dropped. Quantity checks add up the quantities of every
 * product row for the same product.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.cart

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.util.LongSparseArray
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.entity.OrderItem
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.utils.AppContentSettings
import com.lannoren.appmakerstorenative.view.QuantityPicker
import com.bumptech.glide.Glide
import io.realm.Realm

class CartAdapter(private val mContext: Context, private val mRealm: Realm) : RecyclerView.Adapter<CartAdapter.ViewHolder>() {
    /**
     * A null list counts as empty for getItemCount, but getItemViewType throws on it.
     */
    private var mData: List<CartItem>? = null
    private var mCartCallback: CartAdapter.CartCallback? = null
    /**
     * Keyed by gadget id, with 0 standing for rows without one. A gadget not found is stored as
     * null, and get returns null for it, so the query runs again on the next bind.
     */
    private val mGadgetsArray = LongSparseArray<RealmGadget>(1)

    val data: List<CartAdapter.CartItem>?
        get() = mData

    /**
     * Redraws every row, so it fits any change to the list.
     */
    fun setData(data: List<CartAdapter.CartItem>?) {
        mData = data
        notifyDataSetChanged()
    }

    /**
     * The caller must pass the list with the item already taken out, and the item's old position
     * as index. Only that one removal is announced, so no other change may be made to the list in
     * the same call.
     */
    fun setDataAfterRemoval(data: List<CartAdapter.CartItem>, index: Int) {
        mData = data
        notifyItemRemoved(index)
    }

    /**
     * The type comes straight from CartItem.type. It must be one of the four companion constants,
     * or onCreateViewHolder throws.
     */
    override fun getItemViewType(position: Int): Int {
        val list = this.mData ?: throw NullPointerException()
        val cartItem = list[position]
        return cartItem.type
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CartAdapter.ViewHolder {
        var view: View? = null
        when (viewType) {
            TYPE_PRODUCT -> view = LayoutInflater.from(mContext).inflate(R.layout.fragment_gadget_take_away_cart_product, parent, false)
            TYPE_SUBPRODUCT -> view = LayoutInflater.from(mContext).inflate(R.layout.fragment_gadget_take_away_cart_sub_product, parent, false)
            TYPE_AVAILABLE_HEADER -> view = LayoutInflater.from(mContext).inflate(R.layout.fragment_gadget_take_away_cart_available_header, parent, false)
            TYPE_UNAVAILABLE_HEADER -> view = LayoutInflater.from(mContext).inflate(R.layout.fragment_gadget_take_away_cart_unavailable_header, parent, false)
        }
        // Reached only for a view type outside the four constants.
        if (view == null) {
            throw NullPointerException()
        }
        return CartAdapter.ViewHolder(view)
    }

    override fun onBindViewHolder(holder: CartAdapter.ViewHolder, position: Int) {
        // Available headers get no binding, since their layout is static.
        when (holder.itemViewType) {

            TYPE_PRODUCT, TYPE_SUBPRODUCT -> setProduct(holder, position)
            TYPE_UNAVAILABLE_HEADER -> initUnavailableHeader(holder, position)

        }
    }

    private fun initUnavailableHeader(holder: CartAdapter.ViewHolder, position: Int) {
        // Only the unavailable-header layout has this button, so the position is not needed.
        holder.btnRemoveUnavailable?.setOnClickListener {
            mCartCallback?.onRemoveAllUnavailable()
        }
    }

    private fun setProduct(holder: CartAdapter.ViewHolder, position: Int) {
        val data = mData
        if (data != null) {
            val cartItem = data[position] ?: return
            val item = cartItem.orderItem!!
            val gadgetId = cartItem.gadgetId
            // A null gadget id is looked up, and cached, under 0.
            val id = if (gadgetId != null) gadgetId.toLong() else 0L
            var gadget: RealmGadget? = mGadgetsArray.get(id)
            if (gadget == null) {
                gadget = mRealm
                        .where(RealmGadget::class.java)
                        .equalTo("id", id)
                        .findFirst()
                if (gadget != null) {
                    // copyFromRealm gives an unmanaged copy, so the cached gadget can be read
                    // without depending on this Realm's live state.
                    gadget = mRealm.copyFromRealm(gadget)
                }
                mGadgetsArray.put(id, gadget)
            }

            val isSubProduct = cartItem.type == CartAdapter.TYPE_SUBPRODUCT
            // Pack labels are shown here for packed products and hidden otherwise, so a recycled
            // holder does not keep a label from an earlier row. Any new row-dependent view state
            // needs both branches.
            if (item.product != null && (item.product!!.quantityInPack > 1 || item.product!!.isShowPacksForOne)) {
                val pieces = String.format(mContext.getString(R.string.take_away_pieces_in_pack), item.product!!.quantityInPack)
                holder.tvPiecesInPack?.text = "x" + pieces
                holder.tvPiecesInPack?.visibility = View.VISIBLE
                holder.tvPiecesInPackFull?.text = mContext.getString(R.string.take_away_pieces_in_pack_label) + " " + pieces
                holder.tvPiecesInPackFull?.visibility = View.VISIBLE
            } else {
                holder.tvPiecesInPack?.visibility = View.GONE
                holder.tvPiecesInPackFull?.visibility = View.GONE
            }
            // A zero quantity is shown as 1 and also written back into the order item.
            val quantity =  if (item.quantity == 0) 1 else item.quantity
            item.quantity = quantity
            if (item.size != null) {
                holder.tvSize?.visibility = View.VISIBLE
                holder.tvSize?.text = mContext.getString(R.string.take_away_size, item.size.name)
            } else {
                holder.tvSize?.visibility = View.GONE
            }

            val currency = if (gadget != null) gadget.currencySymbol else null
            // Sub-products show price and currency in one text. Products use separate price and
            // currency views, and fill them only when the price is above zero.
            if (isSubProduct) {
                //sub-product
                holder.tvPrice?.text = "" + item.formattedPrice + " " + currency
            } else {
                //product
                if (item.price?.let { it > 0 } == true) {
                    // A discounted product shows the initial price struck through and the current
                    // price in red.
                    if (item.discount?.let { it > 0 } == true) {
                        holder.tvInitPrice?.text = item.initialPrice.toString()
                        holder.tvInitPrice?.setPaintFlags(holder.tvInitPrice!!.getPaintFlags() or Paint.STRIKE_THRU_TEXT_FLAG)

                        holder.tvPrice?.setTextColor(Color.RED)
                    } else {
                        holder.tvPrice?.setTextColor(Color.BLACK)
                        holder.tvInitPrice?.text = null
                    }
                    holder.tvCurrency?.text = currency.toString()
                    holder.tvPrice?.text = item.formattedPrice
                }
            }

            // Product rows require a product with a photo; a null product or photo throws here.
            if (!isSubProduct) {
                //set product image

                val url = item.product!!.photo!!.large
                Glide.with(mContext).load(url).into(holder.ivPicture)
                //set product name
                val title = if (gadget == null) null else gadget.title
                // The gadget title comes before the product name: title "Cafe" and product "Latte"
                // give "Cafe Latte". With no title the name starts with a space.
                val name = "" + (title ?: "") + " " + item.product!!.name
                holder.tvName?.text = name

                val mContentSettings = AppContentSettings.getInstance()
                // Unavailable rows later paint this gray instead.
                holder.tvName?.setBackgroundColor(mContentSettings.backgroundColor)
                val isNotLimited = item.product!!.isQuantityNotLimited
                holder.quantityPicker?.setQuantityNotLimited(isNotLimited)
                if (!isNotLimited) {
                    holder.quantityPicker?.setMaxQuantity(item.product!!.maxAvailableQuantity)
                }
            } else {
                holder.tvName?.text = item.subProduct.name
            }

            if (item.product != null)
                holder.quantityPicker?.setBaseQuantity(item.product!!.baseQty)

            // A new listener is made on every bind and replaces the one a recycled holder had, so
            // it always points to the current CartItem.
            val listener = CartItemListener(cartItem)
            //availability
            if (item.available) {
                holder.flUnavailable?.visibility = View.GONE
                holder.quantityPicker?.visibility = View.VISIBLE
                holder.quantityPicker?.setQuantity(item.quantity!!)
                holder.quantityPicker?.setQuantityPickerListener(listener)
            } else {
                holder.flUnavailable?.visibility = View.VISIBLE
                holder.tvName?.setBackgroundColor(Color.LTGRAY)
                holder.quantityPicker?.visibility = View.GONE
            }

            holder.btnRemove?.setOnClickListener(listener)
        }
    }

    override fun getItemCount(): Int {
        return if (mData != null) mData!!.size else 0
    }

    fun setCartCallback(cartCallback: CartAdapter.CartCallback) {
        this.mCartCallback = cartCallback
    }

    /**
     * One holder class serves all four layouts. Views missing from a layout come back null, which
     * is why binding uses safe calls throughout.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvPiecesInPackFull = view.findViewById(R.id.tvPiecesInPackFull) as TextView?
        val tvPiecesInPack = view.findViewById(R.id.tvPiecesInPack) as TextView?
        val tvInitPrice = view.findViewById(R.id.take_away_initial_price) as TextView?
        val tvCurrency = view.findViewById<TextView>(R.id.take_away_currency)
        val tvName = view.findViewById<TextView>(R.id.take_away_name)
        val tvPrice = view.findViewById<TextView>(R.id.take_away_price)
        val tvSize = view.findViewById<TextView>(R.id.take_away_product_size)
        val quantityPicker = view.findViewById<QuantityPicker>(R.id.take_away_quantity)
        val btnRemove = view.findViewById<View>(R.id.take_away_remove_position)
        val ivPicture = view.findViewById(R.id.image) as ImageView?
        val btnRemoveUnavailable = view.findViewById(R.id.btnRemoveUnavailable) as Button?
        val flUnavailable = view.findViewById<View>(R.id.flUnavailable)
    }

    interface CartCallback {
        fun onCartItemRemoved(cartItem: CartAdapter.CartItem)

        fun onRemoveAllUnavailable()

        fun recalculate()
    }

    /**
     * Product and sub-product rows need a non-null orderItem; binding and the listener dereference
     * it with !!.
     */
    class CartItem(val type: Int, val orderItem: OrderItem?, val gadgetId: Long?, val orderItemId: Long, var isAvailable: Boolean) {
        val isProduct: Boolean
            get() = type == CartAdapter.TYPE_PRODUCT
    }

    private inner class CartItemListener(private val cartItem: CartAdapter.CartItem) : View.OnClickListener, QuantityPicker.QuantityPickerListener {
        private val item: OrderItem
        private val isProduct: Boolean
        private var maxPerOrder: Int = 0
        private var remainingQuantity: Int = 0

        /**
         * Limits are read once, when the listener is created. Because each bind makes a new
         * listener, they are refreshed on every bind.
         */
        init {
            item = cartItem!!.orderItem!!
            isProduct = cartItem.isProduct
            if (isProduct) {
                maxPerOrder = item!!.product!!.maxQuantityPerOrderForCalc
                remainingQuantity = item!!.product!!.remainingQuantity
            }
        }

        /**
         * Adds the quantities of all product rows whose product id matches, this row included. It
         * reads the quantity that onValidate has just written.
         */
        private val totalCountInOrder: Int
            get() {
                var counter = 0
                val data = this@CartAdapter.data
                if (data != null) {
                    for (itemInCart in data.filter { cartItem -> cartItem.isProduct && cartItem.orderItem!!.product!!.id == item!!.product!!.id }) {
                        counter += itemInCart.orderItem!!.quantity!!
                    }
                }
                return counter
            }

        override fun onClick(v: View) {
            removeItem()
        }

        /**
         * Removal is reported first, then the totals are recalculated.
         */
        private fun removeItem() {
            mCartCallback?.onCartItemRemoved(cartItem)
            mCartCallback?.recalculate()
        }

        /**
         * Lowering the quantity below the picker's minimum removes the row.
         */
        override fun onMinReached() {
            removeItem()
        }

        override fun onCountChanged(count: Int) {
            mCartCallback?.recalculate()
        }

        /**
         * The proposed count is stored first, so totalCountInOrder includes it. Sub-products are
         * accepted as they are. A product count below baseQty is raised to baseQty.
         */
        override fun onValidate(count: Int): Int {
            var resultCount = count
            item.quantity = resultCount
            if (isProduct) {
                if (item!!.product!!.baseQty != null && resultCount < item!!.product!!.baseQty!!) {
                    item.quantity = item!!.product!!.baseQty!!
                    return item!!.product!!.baseQty!!
                }

                val countInOrder = totalCountInOrder
                // && binds tighter than ||, so this reads: a per-order maximum is set and the
                // total exceeds it, or stock is limited and the total exceeds the remaining
                // quantity. For example, with a maximum of 5, another row holding 2 and this row
                // asking for 4, the total is 6, so 3 is returned and stored.
                if (item!!.product!!.maxQuantityPerOrder != null && countInOrder > maxPerOrder || !item!!.product!!.isRemainingQuantityNotLimited && countInOrder > remainingQuantity) {
                    if (resultCount > 0) {
                        resultCount -= 1
                        item.quantity -= 1
                    }
                }
            }
            return resultCount
        }
    }

    companion object {
        /**
         * These match the type values carried by CartItem and the layouts chosen in
         * onCreateViewHolder.
         */
        const val TYPE_PRODUCT = 1
        const val TYPE_SUBPRODUCT = 2
        const val TYPE_AVAILABLE_HEADER = 3
        const val TYPE_UNAVAILABLE_HEADER = 4
    }
}
