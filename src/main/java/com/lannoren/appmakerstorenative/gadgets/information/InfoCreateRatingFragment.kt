/*
 * Shows a form for rating one information item: the user picks a score from 1 to MAX_RATE, types a
 * comment and, if not signed in, a name, and the form is posted as JSON through spiceManager.
 * onViewCreated reads the gadget and item ids that newInstance stored, prefills the name for a
 * signed-in user, and draws the current score with the gadget's rating image. Tapping the rating
 * frame opens a dialog of RatingAdapter rows, and Send calls createRating. On a non-null response
 * the item is recorded as rated for the current user, a confirmed rating is appended to the item's
 * stored ratings, and the screen closes. userId is filled in initUserName and read only in the
 * success callback.
 */
package com.lannoren.appmakerstorenative.gadgets.information

import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.InfoRatingCreateRequest
import com.lannoren.appmakerstorenative.data.realm.InfoRating
import com.lannoren.appmakerstorenative.data.realm.RatedInfoItem
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.utils.KeyboardUtil
import com.lannoren.appmakerstorenative.view.RatingView
import com.google.gson.JsonObject

import kotlinx.android.synthetic.main.fragment_gadget_information_rate.*

class InfoCreateRatingFragment : BaseAppFragment(), View.OnClickListener {

    // Filled from the argument keys written by newInstance.
    private var mGadgetId: Long = 0
    private var mItemId: Long = 0
    // Stays 0 unless initUserName finds a stored user, and the success callback only marks the
    // item as rated when it is above 0.
    private var userId: Long = 0
    // Always kept between 1 and MAX_RATE because every write goes through setCurrentRating.
    private var mCurrentRating: Int = 0
    // Pixel height shared by the header RatingView and every dialog row, so all of them draw stars
    // at the same size.
    private var mRatingSize: Int = 0
    private var mImagePath: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gadget_information_rate, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The keys must match those in newInstance, and `arguments!!` throws if the fragment was
        // created without arguments.
        mItemId = arguments!!.getLong("current_item_id")
        mGadgetId = arguments!!.getLong("gadget_id")

        // The name field is made visible only for guests, but its text is sent as "name" either
        // way, and for signed-in users initUserName fills it.
        if (!UserToken.isAuthorized()) {
            etName.visibility = View.VISIBLE
        }
        btnCancel.setOnClickListener(this)
        btnSend.setOnClickListener(this)
        flRating.setOnClickListener(this)

        setCurrentRating(DEFAULT_RATING)
        mRatingSize = resources.getDimensionPixelSize(R.dimen.info_gadget_rating_img_size)
        // The same image URL is reused by the RatingAdapter rows.
        mImagePath = RatingBarUtils.getImageUrl(realm, mGadgetId)
        ratingView.setRating(mCurrentRating)
        ratingView.setHeight(mRatingSize)
        ratingView.loadImage(mImagePath)
        initUserName()
    }

    private fun openRatingChooser() {
        val adapter = RatingAdapter()
        // A checked item of -1 means no row is preselected, and `which` counts from 0, so the
        // third row gives a rating of 3.
        AlertDialog.Builder(activity!!)
            .setSingleChoiceItems(adapter, -1,
                DialogInterface.OnClickListener { dialog, which ->
                    setCurrentRating((which + 1))
                    ratingView.setRating(mCurrentRating)
                    dialog.dismiss()
                })
            .show()
    }

    // Builds "first last" from whichever parts are non-empty. For example, first name "Ann" with
    // an empty last name gives "Ann ", which the trim reduces to "Ann".
    private fun initUserName() {
        if (UserToken.isAuthorized()) {
            val user = RealmUser.getUser()
            if (user != null) {
                userId = user.id.toLong()
                val name = user.firstName
                val lastName = user.lastName
                var userName = ""
                if (!TextUtils.isEmpty(name)) {
                    userName = name + " "
                }
                if (!TextUtils.isEmpty(lastName)) {
                    userName += lastName
                }
                etName.setText(userName.trim { it <= ' ' })
            }
        }
    }

    // Clamps out-of-range input, so 0 becomes 1 and 7 becomes MAX_RATE (5).
    private fun setCurrentRating(rating: Int) {
        mCurrentRating = rating
        if (mCurrentRating < 1) {
            mCurrentRating = 1
        } else if (mCurrentRating > MAX_RATE) {
            mCurrentRating = MAX_RATE
        }
    }

    private fun createRating() {
        // The keyboard is hidden before the request starts so it doesn't cover the progress
        // indicator.
        KeyboardUtil.hide(etName)
        val infoJson = JsonObject()
        infoJson.addProperty("name", etName.text.toString())
        infoJson.addProperty("comment", etComment.text.toString())
        infoJson.addProperty("rate", mCurrentRating)

        // Progress is stopped in onRequestFinished, which covers both success and failure.
        startProgress()
        spiceManager.execute(InfoRatingCreateRequest(activity, mGadgetId, mItemId, infoJson),
            object : BaseErrorRequestListener<InfoRating>(activity) {
                override fun onRequestFinished(success: Boolean) {
                    super.onRequestFinished(success)
                    this@InfoCreateRatingFragment.stopProgress(false)
                }

                override fun onRequestSuccess(infoRating: InfoRating?) {
                    super.onRequestSuccess(infoRating)
                    // On a null result nothing is stored locally and the screen stays open.
                    if (infoRating != null) {
                        // check rating as added
                        if (UserToken.isAuthorized() && userId > 0) {
                            checkRatingAsAdded()
                        }
                        // if it is confirmed add to realm
                        if (infoRating.isConfirmed) {
                            addRatingToRealm(infoRating)
                        }
                        activity.onBackPressed()
                    }
                }
            })
    }

    // Keeps one RatedInfoItem per user, holding the ids of the items that user has rated. The
    // first rating creates the record, and addRatedItem is then called on the managed copy
    // returned by copyToRealmOrUpdate, inside the transaction.
    private fun checkRatingAsAdded() {
        realm.executeTransaction { realm ->
            val ratedInfo = realm
                .where(RatedInfoItem::class.java)
                .equalTo("userId", userId)
                .findFirst()
            if (ratedInfo == null) {
                val infoItem = RatedInfoItem(userId)
                realm.copyToRealmOrUpdate(infoItem).addRatedItem(mItemId)
            } else {
                ratedInfo.addRatedItem(mItemId)
            }
        }
    }

    // Appends the server's rating to the stored item's ratings list. If the item isn't stored, or
    // its list is null, nothing changes.
    private fun addRatingToRealm(infoRating: InfoRating) {
        realm.executeTransaction { realm ->
            val item = realm
                .where(RealmInformationItem::class.java)
                .equalTo("id", mItemId)
                .findFirst()
            if (item != null) {
                val ratings = item.ratings
                ratings?.add(infoRating)
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnCancel -> activity?.onBackPressed()
            R.id.btnSend -> createRating()
            R.id.flRating -> openRatingChooser()
        }
    }

    // Supplies MAX_RATE rows, where the row at position p shows p + 1 stars. getItem returns null
    // because the click handler uses only the position. convertView is ignored, so every row is
    // inflated fresh.
    private inner class RatingAdapter : BaseAdapter() {

        override fun getCount(): Int {
            return MAX_RATE
        }

        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = LayoutInflater.from(activity)
                .inflate(R.layout.fragment_gadget_information_rate_spinner_item, parent, false)
            val ratingView = view.findViewById(R.id.ratingView) as RatingView
            ratingView.setRating(position + 1)
            ratingView.setHeight(mRatingSize)
            ratingView.loadImage(mImagePath)
            return view
        }
    }

    companion object {

        /**
         * With `private set`, only code inside the companion object can change these values.
         */
        var DEFAULT_RATING = 5
            private set
        internal var MAX_RATE = 5
            private set

        /**
         * Stores both ids under the keys that onViewCreated reads back.
         */
        fun newInstance(gadgetId: Long, itemId: Long): InfoCreateRatingFragment {
            val args = Bundle()
            args.putLong("gadget_id", gadgetId)
            args.putLong("current_item_id", itemId)
            val fragment = InfoCreateRatingFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
