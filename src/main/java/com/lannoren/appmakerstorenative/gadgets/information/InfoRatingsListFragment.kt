/*
 * Lists the ratings of one information item below a header that shows their rounded average, the
 * number of ratings, and a rate button. newInstance puts the item into the arguments as a
 * Parcelable, and onCreateView reads it back before building the list. The button's state depends
 * on whether the item is recorded locally as rated. If it isn't, the button opens
 * InfoCreateRatingFragment for this gadget and item.
 */
package com.lannoren.appmakerstorenative.gadgets.information

import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.InfoRatingsAdapter
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.view.RatingView

class InfoRatingsListFragment : BaseRealmGadgetFragment() {

    /**
     * Set only by extractArgs, which must run before any use, or reading it throws.
     */
    private lateinit var item: RealmInformationItem

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_gadget_information_ratings_list, container, false)

        extractArgs()

        val rvRatings = view.findViewById(R.id.rvRatings) as RecyclerView
        rvRatings.layoutManager = LinearLayoutManager(activity)
        rvRatings.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        val imagePath = RatingBarUtils.getImageUrl(realm, gadgetId)
        val adapter = InfoRatingsAdapter(activity, imagePath)

        // Inflated against rvRatings without attaching, so it gets RecyclerView layout params and
        // is then handed to the adapter as its header.
        val header = inflater.inflate(R.layout.fragment_gadget_information_ratings_header, rvRatings, false)
        val llRating = header.findViewById(R.id.llRating) as LinearLayout
        adapter.setHeaderView(header)

        val ratings = item.ratings
        // The average is computed by RatingBarUtils from the same list the rows show, so the
        // header and the rows agree.
        val roundedRating = RatingBarUtils.getAverageRating(ratings)
        val imageSize = resources.getDimensionPixelSize(R.dimen.info_gadget_rating_img_size)
        val ratingView = RatingView(activity, imageSize, roundedRating)
        ratingView.loadImage(imagePath)
        llRating.addView(ratingView)
        val tvCount = TextView(activity)
        // For example, 3 ratings give " (3)" next to the stars.
        tvCount.text = " (" + ratings.size + ")"
        tvCount.textSize = 21f
        llRating.addView(tvCount)

        adapter.setData(ratings)
        rvRatings.adapter = adapter

        // Rated with no ratings means the user's rating was unconfirmed, so the button shows the
        // moderation text and has no click action. Rated with ratings leaves the button as the
        // layout defines it. Not rated shows the button and lets it open the form.
        val isItemRated = RatingBarUtils.isItemRated(realm, item.id)
        val btnRateIt = header.findViewById(R.id.btnRateIt) as Button
        if (isItemRated) {
            if (ratings.isEmpty()) {
                btnRateIt.setVisibility(View.VISIBLE)
                btnRateIt.setText(R.string.your_feedback_is_waiting_for_moderation)
            }
        } else {
            btnRateIt.visibility = View.VISIBLE
            btnRateIt.setOnClickListener { openCreateRatingFragment() }
        }

        return view
    }

    private fun extractArgs() {
        item = arguments!!.getParcelable(ARG_ITEM)
    }

    private fun openCreateRatingFragment() {
        val gadgetId = gadgetId
        val fragment = InfoCreateRatingFragment.newInstance(gadgetId, item.id)
        openChildFragment(fragment, true)
    }

    companion object {

        var ARG_ITEM = "arg_item"
            private set

        /**
         * Stores the gadget id under "gadget_id" and the item under ARG_ITEM, which extractArgs
         * reads back.
         */
        fun newInstance(gadgetId: Long, item: RealmInformationItem): InfoRatingsListFragment {
            val args = Bundle()
            args.putLong("gadget_id", gadgetId)
            args.putParcelable(ARG_ITEM, item)
            val fragment = InfoRatingsListFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
