/*
 * Adapts a list of delivery locations into RecyclerView rows, calling a supplied callback with the
 * tapped location. Assigning `data` sorts the list and refreshes the view. `processActivityResult`
 * then applies one create, remove or update to that same list, matched by location id, before
 * sorting and refreshing again. Rows show an edit icon when `showEditIcon` is true at bind time.
 */
package com.lannoren.appmakerstorenative.adapters

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation
import com.lannoren.appmakerstorenative.fragments.DeliveryLocationFragment

class DeliveryLocationsAdapter(private val mContext: Context,
                               val onItemClick: (DeliveryLocation) -> Unit) : RecyclerView.Adapter<DeliveryLocationsAdapter.ViewHolder>() {

    /**
     * The setter sorts the incoming list in place with the list's own `sort` before storing it, so
     * any later assignment, including the one in `processActivityResult`, both orders and redraws.
     */
    var data: DeliveryLocation.DeliveryLocationList? = null
        set(data) {
            data?.sort()
            field = data
            this.notifyDataSetChanged()
        }
    var showEditIcon = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.fragment_delivery_location_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Safe to force-unwrap here only because `getItemCount` reports 0 while `data` is null, so
        // no row is bound then.
        val deliveryLocation = data!![position]
        holder.tvTitle.text = deliveryLocation.title
        holder.tvAddress.text = deliveryLocation.address
        holder.rlContainer.setOnClickListener {
            onItemClick(deliveryLocation)
        }
        if (showEditIcon){
            holder.ivEditIcon.visibility = View.VISIBLE
        }
    }

    override fun getItemCount(): Int {
        return data?.size ?: 0
    }

    /**
     * Reads the location from the result intent and applies it according to `resultCode`. Nothing
     * happens when the intent is null. An unmatched code still re-sorts and redraws.
     */
    fun processActivityResult(resultCode: Int, intent: Intent?) {
        intent?.let {
            val deliveryLocation = intent.getParcelableExtra<DeliveryLocation>(DeliveryLocationFragment.ARG_DELIVERY_LOCATION)

            if (this.data == null){
                // Going through the property setter means this empty list is also passed through
                // `sort` and a refresh before the change is applied.
                this.data = DeliveryLocation.DeliveryLocationList()
            }

            when (resultCode) {
                DeliveryLocationFragment.RESULT_CODE_CREATE -> this.data!!.add(deliveryLocation)
                DeliveryLocationFragment.RESULT_CODE_REMOVE -> {
                    // Removes only the first entry whose id matches, then stops scanning. An id
                    // that isn't in the list leaves it unchanged.
                    val iterator = this.data!!.iterator()
                    while (iterator.hasNext()){
                        val iteratorLocation = iterator.next()
                        if (iteratorLocation.id == deliveryLocation.id){
                            iterator.remove()
                            break
                        }
                    }
                }
                DeliveryLocationFragment.RESULT_CODE_UPDATE -> {
                    // The update replaces the first entry with the same id. If no entry matches,
                    // the index is -1 and the result is dropped rather than added.
                    val index = this.data?.indexOfFirst { it.id == deliveryLocation.id } ?: -1
                    if (index >= 0){
                        this.data!![index] = deliveryLocation
                    }
                }
            }
            this.data?.sort()
            this.notifyDataSetChanged()
        }

    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        val tvAddress: TextView = itemView.findViewById(R.id.tvAddress)
        val rlContainer: RelativeLayout = itemView.findViewById(R.id.rlContainer)
        val ivEditIcon: ImageView = itemView.findViewById(R.id.ivEditIcon)
    }

}
