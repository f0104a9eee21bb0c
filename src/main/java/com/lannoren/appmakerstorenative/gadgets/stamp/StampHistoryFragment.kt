/*
 * Lists the card's issuances. onViewCreated takes the first stamp item with this gadget's id,
 * sorts its issuances by updatedAt in descending order and hands them to HistoryAdapter. The
 * adapter binds a formatted time and a collected or redeemed label to each row. onActivityCreated
 * sets the action-bar title. newInstance stores only the gadget id.
 */
package com.lannoren.appmakerstorenative.gadgets.stamp

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmStampItem
import com.lannoren.appmakerstorenative.data.realm.RealmIssuance
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import java.text.DateFormat
import java.util.Date

/**
 * Every stamp given on this gadget's card, newest first: when, and whether it is still on the card
 * or was redeemed.
 */
class StampHistoryFragment : BaseRealmGadgetFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.recycler_view_with_progress, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // sortedByDescending builds a new list and leaves the Realm list as it is. With no stamp
        // item, or no issuances, the result is an empty list and stopProgress receives true.
        val issuances = realm.where(RealmStampItem::class.java).equalTo("gadgetId", gadgetId).findFirst()
                ?.issuances?.sortedByDescending { it.updatedAt } ?: emptyList()
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = HistoryAdapter(issuances)
        stopProgress(issuances.isEmpty())
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        ActionBarUtils.setTitle(activity, getString(R.string.history))
    }

    private class HistoryAdapter(private val items: List<RealmIssuance>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Medium date with short time, in the device's default locale.
         */
        private val dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val issuance = items[position]
            // updatedAt is read as seconds, so 120 becomes 120000 ms. The 1000L keeps the product
            // in Long.
            holder.itemView.findViewById<TextView>(android.R.id.text1).text = dateFormat.format(Date(issuance.updatedAt * 1000L))
            holder.itemView.findViewById<TextView>(android.R.id.text2).setText(
                    if (issuance.isCleared) R.string.stamp_redeemed else R.string.stamp_collected)
        }

        override fun getItemCount() = items.size
    }

    companion object {
        fun newInstance(gadgetId: Long): StampHistoryFragment {
            val fragment = StampHistoryFragment()
            // The same "gadget_id" key that StampGeoService puts in the bundle it opens.
            fragment.arguments = Bundle().apply { putLong("gadget_id", gadgetId) }
            return fragment
        }
    }
}
