/*
 * Binds take-away orders to item_order rows and reports row taps and buy-again taps to one
 * listener. setData replaces the order list and the shop filter together. onBindViewHolder then
 * builds each row from four sources: the order, the gadget list given at construction, the
 * currency, and the applyFFG flag. applyFFG is read at bind time, so a change shows on the next
 * redraw. The status text and the status background both come from TakeAwayOrderHistory, using the
 * same status string.
 */
package com.lannoren.appmakerstorenative.adapters

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.gadgets.take_away.order_history.TakeAwayOrderHistory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The order history: number, date, shop, items, total and status of each order, and a button
 * to order it again.
 */
class OrdersAdapter(private val context: Activity?,
                    private val gadgets: ArrayList<SpinnerAdapter.SpinnerItem>,
                    private val currency: String) : RecyclerView.Adapter<OrdersAdapter.ViewHolder>() {

    interface OnItemClickListener {
        fun onClick(item: TakeAwayOrder)
        fun onCartClick(item: TakeAwayOrder)
    }

    /**
     * The "for friends and family" wording of the buy-again button.
     */
    var applyFFG: Boolean = false

    private var mOrders: List<TakeAwayOrder> = emptyList()
    private var mFilterGadgetId: Long = 0
    private var mOnItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener) {
        mOnItemClickListener = listener
    }

    /**
     * The orders come already filtered; with no filter (0) each row also names its shop.
     */
    fun setData(orders: List<TakeAwayOrder>?, filterGadgetId: Long) {
        mOrders = orders ?: emptyList()
        mFilterGadgetId = filterGadgetId
        notifyDataSetChanged()
    }

    override fun getItemCount() = mOrders.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_order, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val order = mOrders[position]
        // With no filter, the shop is the title of the first gadget whose id is in the order's
        // widgets. If nothing matches, or widgets is null, the title is only the number, e.g.
        // "#42".
        val shop = if (mFilterGadgetId == 0L) gadgets.firstOrNull { order.widgets?.contains(it.id) == true }?.title else null
        holder.tvTitle.text = if (shop == null) "#${order.id}" else "#${order.id} $shop"
        // Formatted as the order details format it, e.g. "05 March 2021, 14:30".
        holder.tvDate.text = SimpleDateFormat("dd MMMM yyyy, HH:mm", Locale.getDefault())
                .format(Date(com.google.api.client.util.DateTime.parseRfc3339(order.createdAt).value))
        // The items line is whatever TakeAwayOrder.toString returns.
        holder.tvItems.text = order.toString()
        // Locale.US keeps a decimal point whatever the device language. For example, 12.5 with
        // "EUR" shows "12.50 EUR".
        holder.tvTotal.text = String.format(Locale.US, "%.2f %s", order.totalPrice, currency)
        // A null status becomes an empty string, so neither status helper is handed null from
        // here.
        val status = order.status ?: ""
        // Falls back to the row's own context when the adapter was built without an activity.
        val statusContext = context ?: holder.itemView.context
        holder.tvStatus.text = TakeAwayOrderHistory.getStatus(statusContext, status)
        holder.tvStatus.background = TakeAwayOrderHistory.getBackgroundForStatus(statusContext, status)
        holder.btnCart.setText(if (applyFFG) R.string.order_history_buy_again_ffg else R.string.order_history_buy_again)
        // Every bind sets new listeners that capture this row's order, so a recycled row reports
        // the order it now shows.
        holder.btnCart.setOnClickListener { mOnItemClickListener?.onCartClick(order) }
        holder.itemView.setOnClickListener { mOnItemClickListener?.onClick(order) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val tvDate: TextView = view.findViewById(R.id.tvDate)
        val tvItems: TextView = view.findViewById(R.id.tvItems)
        val tvTotal: TextView = view.findViewById(R.id.tvTotal)
        val tvStatus: TextView = view.findViewById(R.id.tvStatus)
        val btnCart: Button = view.findViewById(R.id.btnCart)
    }
}
