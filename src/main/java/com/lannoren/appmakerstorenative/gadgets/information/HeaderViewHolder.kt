/*
 * Binds the header of an information item: title, description web view, photo, address, contact
 * buttons, tags, a rating row and an optional map button. The init block looks up every child view
 * once. setHeaderView fills the fixed fields and rebuilds the contact buttons. initRatingBar and
 * initMapButton are separate calls made by the caller. initMapButton appends to llContacts and
 * setHeaderView clears that container first, so the map button survives only if it is added after
 * setHeaderView. hideViews hides just the title, description, picture and address.
 */
package com.lannoren.appmakerstorenative.gadgets.information

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.support.v4.view.ViewCompat
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem
import com.lannoren.appmakerstorenative.glide_transformations.LogoTransformation
import com.lannoren.appmakerstorenative.utils.AppThemeUtils
import com.lannoren.appmakerstorenative.utils.ListUtils
import com.lannoren.appmakerstorenative.view.CustomWebView
import com.lannoren.appmakerstorenative.view.RatingView
import com.bikinapp.apps.appSTIETenggarong.R
import com.bumptech.glide.Glide
import com.lannoren.appmakerstorenative.fragments.ZoomImageViewerFragment

internal class HeaderViewHolder(headerView: View) : RecyclerView.ViewHolder(headerView) {
    private val tvTitle: TextView
    private val webViewDescription: CustomWebView

    private val tvTags: TextView
    private val ivPicture: ImageView
    private val tvAddress: TextView
    private val llContacts: LinearLayout
    private val llRating: LinearLayout
    private val btnRateIt: Button

    init {
        tvTitle = headerView.findViewById<View>(R.id.tvTitle) as TextView
        webViewDescription = headerView.findViewById<View>(R.id.webViewDescription) as CustomWebView
        tvTags = headerView.findViewById<View>(R.id.tvTags) as TextView
        ivPicture = headerView.findViewById<View>(R.id.ivPicture) as ImageView
        tvAddress = headerView.findViewById<View>(R.id.tvAddress) as TextView
        llContacts = headerView.findViewById<View>(R.id.llInformationContacts) as LinearLayout
        llRating = headerView.findViewById<View>(R.id.llRating) as LinearLayout
        // Every lookup expects its id in headerView; a missing id makes the cast to a non-null
        // type throw during construction.
        btnRateIt = headerView.findViewById(R.id.btnRateIt)
    }

    fun setHeaderView(context: Activity, item: RealmInformationItem) {
        // Clearing first keeps contact buttons from piling up when the same holder is bound to
        // another item.
        llContacts.removeAllViews()
        val title: String?
        val description: String?
        val address: String?

        title = item.title
        description = item.description
        address = item.address

        tvTitle.text = title
        // Visibility is set back to VISIBLE because hideViews may have hidden the title during an
        // earlier bind.
        tvTitle.visibility = View.VISIBLE
        // A null or empty description hides the web view rather than loading blank content.
        if (!TextUtils.isEmpty(description)) {
            webViewDescription.visibility = View.VISIBLE
            webViewDescription.loadData(description)
        } else {
            webViewDescription.visibility = View.GONE
        }
        val photoUrl = item.originalPhoto
        if (!TextUtils.isEmpty(photoUrl)) {
            ivPicture.visibility = View.VISIBLE
            Glide.with(context)
                    .load(photoUrl)
                    .asBitmap()
                    .transform(LogoTransformation(context))
                    .into(ivPicture)
            // The listener captures this photoUrl, so tapping the picture opens the same URL in
            // ZoomImageViewerFragment.
            ivPicture.setOnClickListener { ZoomImageViewerFragment.start(context, photoUrl) }
        } else {
            ivPicture.visibility = View.GONE
        }
        // TextUtils.isEmpty also covers null, so null and empty addresses are both hidden.
        if (address == null || TextUtils.isEmpty(address)) {
            tvAddress.visibility = View.GONE
        } else {
            tvAddress.visibility = View.VISIBLE
            tvAddress.text = address
        }
        initContacts(context, item)

        initTagsText(item)
    }


    internal fun hideViews() {
        ivPicture.visibility = View.GONE
        tvAddress.visibility = View.GONE
        webViewDescription.visibility = View.GONE
        tvTitle.visibility = View.GONE
    }


    @SuppressLint("ResourceType")
    private fun initContacts(context: Activity, item: RealmInformationItem) {
        val fields = item.contacts

        // With no contacts, llContacts keeps whatever visibility it had; it is not set to GONE
        // here.
        if (!ListUtils.isEmpty(fields)) {
            llContacts.visibility = View.VISIBLE

            val theme = context.theme
            // The array order fixes the indexes read below: 0 is email, 1 is phone, 2 is link. The
            // values are resolved from the activity theme, and the TypedArray is recycled once the
            // three drawables are read.
            val iconsIds = intArrayOf(R.attr.emailDrawable, R.attr.phoneDrawable, R.attr.linkDrawable)
            val typedArray = theme.obtainStyledAttributes(iconsIds)

            val emailDrawable = typedArray.getDrawable(0)
            val phoneDrawable = typedArray.getDrawable(1)
            val linkDrawable = typedArray.getDrawable(2)
            typedArray.recycle()

            for (field in fields) {
                val button = getButtonView(context)
                val label = field.label
                val value = field.value
                val itemType = field.itemType
                // Each button gets its own listener holding this field's value and type, so
                // normalization happens only when the button is clicked.
                button.setOnClickListener(ContactClickListener(context, value, itemType))
                val tv1 = button.findViewById<View>(R.id.text1) as TextView
                tv1.text = label

                val tv2 = button.findViewById<View>(R.id.text2) as TextView
                tv2.text = value

                val icon = button.findViewById<View>(R.id.ivIcon) as ImageView
                // Types must match exactly; a null or unknown type hides the icon rather than
                // showing a default one.
                when (itemType) {
                    "link" -> icon.setImageDrawable(linkDrawable)
                    "email" -> icon.setImageDrawable(emailDrawable)
                    "phone" -> icon.setImageDrawable(phoneDrawable)
                    else -> icon.visibility = View.GONE
                }

                llContacts.addView(button)
            }
        }
    }

    private fun initTagsText(item: RealmInformationItem) {
        val tags = item.tags
        // The tags list only decides visibility; the displayed text comes from tagsFromList.
        if (!ListUtils.isEmpty(tags)) {
            tvTags.visibility = View.VISIBLE
            tvTags.text = item.tagsFromList
        } else {
            tvTags.visibility = View.GONE
        }
    }

    /**
     * Two modes. With no ratings, the rate button is shown and the rating row is hidden. Otherwise
     * the row is rebuilt with an average-rating view and a count.
     */
    fun initRatingBar(context: Activity, item: RealmInformationItem, logoPhotoUrl: String?, onItemClickListener: InformationFragmentAdapter.OnItemClickListener?, itemRated: Boolean) {
        val ratings = item.ratings
        if (ratings == null || ratings.isEmpty()) {
            // Once the user has rated, the button shows only the moderation message and gets no
            // click listener in this call.
            if (itemRated) {
                btnRateIt.setText(R.string.your_feedback_is_waiting_for_moderation)
            } else {
                btnRateIt.setOnClickListener { onItemClickListener?.onRatingClick(item) }
            }
            btnRateIt.visibility = View.VISIBLE
            llRating.visibility = View.GONE
            return
        }
        // Clearing before adding stops rebinding from duplicating the rating view and the counter.
        llRating.removeAllViews()
        llRating.visibility = View.VISIBLE
        llRating.setOnClickListener { onItemClickListener?.onRatingClick(item) }
        val averageRating = RatingBarUtils.getAverageRating(ratings)
        // imgSize is a pixel size read from a dimension resource and passed to RatingView along
        // with the average.
        val imgSize = context.getResources().getDimensionPixelSize(R.dimen.info_gadget_rating_img_size)
        val ratingView = RatingView(context, imgSize, averageRating)
        ratingView.loadImage(logoPhotoUrl)
        llRating.addView(ratingView)
        val tvCounter = TextView(context)
        // For example, three ratings put the text " (3)" after the rating view.
        tvCounter.text = " (" + ratings.size + ")"
        tvCounter.textSize = 21f
        llRating.addView(tvCounter)
    }

    private fun getButtonView(context: Context): View {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflating with llContacts as parent but attachToRoot false gives the button the
        // container's layout params without adding it; callers add it themselves.
        val button = layoutInflater.inflate(R.layout.fragment_gadget_info_contact_item, llContacts, false)

        // The inflated button's background is replaced with the rounded drawable from
        // AppThemeUtils.
        ViewCompat.setBackground(button, AppThemeUtils.getRoundedButtonDrawable(context))
        return button
    }

    fun initMapButton(context: Context, latitude: Double?, longitude: Double?, onItemClickListener: InformationFragmentAdapter.OnItemClickListener?) {
        // Both coordinates must be non-null. They only decide whether the button appears; the
        // click raises onShowMapClick without passing them.
        if (latitude != null && longitude != null) {
            llContacts.visibility = View.VISIBLE
            val theme = context.theme
            val iconsIds = intArrayOf(R.attr.pinDrawable)
            val typedArray = theme.obtainStyledAttributes(iconsIds)

            val mapDrawable = typedArray.getDrawable(0)
            typedArray.recycle()
            val button = getButtonView(context)
            button.setOnClickListener { onItemClickListener?.onShowMapClick() }
            val tv1 = button.findViewById<View>(R.id.text1) as TextView
            tv1.setText(R.string.poi_open_on_map)
            // text2 is hidden because the map button shows a single label line.
            val tv2 = button.findViewById<View>(R.id.text2)
            tv2.visibility = View.GONE
            val icon = button.findViewById<View>(R.id.ivIcon) as ImageView

            icon.setImageDrawable(mapDrawable)
            llContacts.addView(button)
        }
    }
}
