/*
 * Shows a popup for one information item on a map and acts on taps inside it. newInstance packs
 * the gadget id and optional item into arguments, and onViewCreated reads them back, fills the
 * views and makes this fragment the one click listener, so onClick dispatches every tap by view
 * id. Routing and deletion notify the host activity only when it implements MapPopupCallback, and
 * both then close the popup by popping the back stack.
 */
package com.lannoren.appmakerstorenative.gadgets.information

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.GadgetActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.utils.IntentUtils
import com.lannoren.appmakerstorenative.view.RatingView
import com.bumptech.glide.Glide
import io.realm.Realm

class MapPopupFragment : BaseAppFragment(), View.OnClickListener {

    private var gadgetId: Long = 0
    private var item: RealmInformationItem? = null

    /**
     * Set from the item's contacts in setViews and dialed by the phone button; stays null when
     * there is no phone contact.
     */
    private var phone: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
            inflater.inflate(R.layout.fragment_map_popup, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Arguments must be read before setViews, which depends on item.
        extractArgs()

        setViews()

        requireView().findViewById<Button>(R.id.btnRoute).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnPhone).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.flRootContainer).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rlDetailsContainer).setOnClickListener(this)
    }

    private fun extractArgs() {
        gadgetId = arguments!!.getLong("gadget_id")
        item = arguments!!.getParcelable(ARG_ITEM)
    }


    private fun setViews() {
        if (item != null) {
            requireView().findViewById<TextView>(R.id.tvTitle).text = item!!.title
            requireView().findViewById<TextView>(R.id.tvAddress).text = item!!.address

            val photo = item!!.originalPhoto

            // The icon is loaded and made visible only when the item has a photo value.
            if (!TextUtils.isEmpty(photo)) {
                Glide.with(this)
                        .load(photo)
                        .into(requireView().findViewById<ImageView>(R.id.ivIcon))
                requireView().findViewById<ImageView>(R.id.ivIcon).visibility = View.VISIBLE
            }

            phone = getPhone()
            if (!TextUtils.isEmpty(phone)) {
                requireView().findViewById<Button>(R.id.btnPhone).visibility = View.VISIBLE
            }

            // The rating row appears only for a non-empty list; e.g. ratings of 4, 5 and 5 show an
            // average of 5 and the count "(3)".
            if (item!!.ratings != null && !item!!.ratings!!.isEmpty()) {
                requireView().findViewById<LinearLayout>(R.id.llRating).visibility = View.VISIBLE
                requireView().findViewById<RatingView>(R.id.ratingView).setHeight(resources.getDimensionPixelSize(R.dimen.info_gadget_small_rating_img_size))
                requireView().findViewById<RatingView>(R.id.ratingView).setRating(RatingBarUtils.getAverageRating(item!!.ratings))
                requireView().findViewById<RatingView>(R.id.ratingView).loadImage(RatingBarUtils.getImageUrl(realm, item!!.gadgetId))
                requireView().findViewById<TextView>(R.id.tvRatingsCount).text = "(" + item!!.ratings!!.size + ")"
            }

            if (RealmUser.getUser() != null) {
                val user = RealmUser.getUser()
                // Only team members see the delete button, and never for category items; its
                // listener is attached here because the button is otherwise left as the layout
                // defines it.
                if (user!!.isTeamMember && !item!!.isCategory) {
                    requireView().findViewById<ImageButton>(R.id.btnDelete).visibility = View.VISIBLE
                    requireView().findViewById<ImageButton>(R.id.btnDelete).setOnClickListener(this)
                }
            }
        }
    }


    private fun getPhone(): String? {
        if (item != null && item!!.contacts != null) {
            val phone = item!!.contacts!!
                    .firstOrNull { it.itemType == "phone" }
            return phone?.value
        }

        return null
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Pops synchronously, while route and deleteItem only schedule the pop.
            R.id.flRootContainer -> fragmentManager?.popBackStackImmediate()
            R.id.btnRoute -> route()
            R.id.btnPhone -> IntentUtils.callPhone(activity, phone)
            R.id.rlDetailsContainer -> openItemDetails()
            R.id.btnDelete -> deleteItem()
        }
    }

    private fun route() {
        // Without the callback the popup still closes, but no route is requested.
        if (activity is MapPopupCallback) {
            (activity as MapPopupCallback).route(item!!.latitude!!, item!!.longitude!!)
        }
        fragmentManager?.popBackStack()
    }

    private fun deleteItem() {
        if (activity is MapPopupCallback) {
            (activity as MapPopupCallback).onItemRemove(item!!.id)
        }

        // The stored object is looked up by id inside the transaction; if none exists, the safe
        // calls skip both deletes.
        realm.executeTransaction(Realm.Transaction { r ->
            val itemToRemove = r.where(RealmInformationItem::class.java)
                    .equalTo("id", item!!.id)
                    .findFirst()

            // deleteCascade runs first, while the object is still valid; after deleteFromRealm the
            // object can no longer be used.
            itemToRemove?.deleteCascade()
            itemToRemove?.deleteFromRealm()
        })

        fragmentManager?.popBackStack()
    }

    private fun openItemDetails() {
        if (item != null) {
            val args = Bundle()
            // Passes the gadget id, the item id as "param_id" and the item itself as the header
            // item to InformationMainFragment, started through GadgetActivity.
            args.putLong("gadget_id", gadgetId)
            args.putLong("param_id", item!!.id)
            args.putParcelable(InformationMainFragment.ARG_HEADER_ITEM, item)
            GadgetActivity.start(activity!!, InformationMainFragment::class.java.name, args)
        }
    }

    interface MapPopupCallback {
        fun route(latitude: Double, longitude: Double)

        fun onItemRemove(itemId: Long)
    }

    companion object {

        val ARG_ITEM = "arg_item"
        val ARG_ITEM_ID = "arg_item_id"

        /**
         * item defaults to null, in which case the popup shows no item data and the details tap
         * does nothing.
         */
        fun newInstance(gadgetId: Long, item: RealmInformationItem? = null): MapPopupFragment {
            val args = Bundle()
            args.putLong("gadget_id", gadgetId)
            args.putParcelable(ARG_ITEM, item)

            val fragment = MapPopupFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
