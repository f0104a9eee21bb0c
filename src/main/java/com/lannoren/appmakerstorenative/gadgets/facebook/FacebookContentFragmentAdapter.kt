/*
 * Binds a list of FacebookItem entries into RecyclerView rows. Each row loads its picture with
 * Glide or hides the image view. It shows the title as an underlined, colored, clickable link when
 * a title URL exists, and loads the description as spanned text. It formats the date and, when a
 * date link exists, turns the whole date label into that link through Linkify with a pattern and
 * transform filter.
 */
package com.lannoren.appmakerstorenative.gadgets.facebook

import android.app.Activity
import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.utils.IntentUtils
import com.lannoren.appmakerstorenative.view.ThemedSpannedTextView
import com.bumptech.glide.Glide
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern

class FacebookContentFragmentAdapter(private val context: Activity, private val data: List<FacebookItem>) : RecyclerView.Adapter<FacebookContentFragmentAdapter.ViewHolder>() {

    private val dateFormat: SimpleDateFormat
    private val layoutInflater: LayoutInflater
    private val color: Int
    /**
     * Matches any non-empty text, so Linkify turns the whole date label into a single link.
     */
    private val patternDate = Pattern.compile("[\\W\\w\\s]+")
    /**
     * Returns an empty string for every match, so the URL Linkify builds from the scheme plus the
     * transformed text is exactly urlDate.
     */
    private val transformFilter = object : Linkify.TransformFilter {
        override fun transformUrl(match: Matcher?, s: String): String {
            return patternDate.toString().toRegex().replace(s, "")
        }
    }

    init {
        // Dates render as the day without a leading zero, the full English month name and a
        // four-digit year, whatever the device locale.
        this.dateFormat = SimpleDateFormat("d MMMM yyyy", Locale.US)
        this.layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        this.color = ContextCompat.getColor(context, R.color.ams_dark_gray)
    }

    fun getItem(position: Int): FacebookItem {
        return data[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val view = layoutInflater.inflate(R.layout.fragment_gadget_facebook_list_item, parent, false)
        return FacebookContentFragmentAdapter.ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val facebookItem = getItem(position)

        // Visibility is set in both branches because row views are recycled and may hold a
        // previous row's state.
        if (facebookItem.urlImage != null) {
            holder.imageView.visibility = View.VISIBLE
            Glide.with(context)
                    .load(facebookItem.urlImage)
                    .into(holder.imageView)
        } else
            holder.imageView.visibility = View.GONE

        // With no link the title is plain text, and its click listener and clickability are
        // cleared so a recycled row does not keep an earlier link.
        if (facebookItem.urlTitle == null) {
            holder.tvTitle.text = facebookItem.title
            holder.tvTitle.setOnClickListener(null)
            holder.tvTitle.isClickable = false
        } else {
            holder.tvTitle.text = getSpannable(facebookItem.title)
            holder.tvTitle.setOnClickListener { IntentUtils.openLink(context, facebookItem.urlTitle) }
        }

        holder.tvDescription.loadSpannedText(facebookItem.description)

        if (facebookItem.date != null)
            holder.tvDate.text = dateFormat.format(facebookItem.date)

        if (facebookItem.urlDate != null) {
            Linkify.addLinks(holder.tvDate, patternDate, facebookItem.urlDate, null, transformFilter)
        }
    }

    /**
     * Underlines the whole string and colors it with ams_dark_gray so that linked titles look like
     * links.
     */
    private fun getSpannable(value: String): Spannable {
        val s = SpannableString(value)
        s.setSpan(UnderlineSpan(), 0, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        s.setSpan(ForegroundColorSpan(color), 0, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return s
    }

    /**
     * Looks up the row's four views once at creation, so binding does not search the view
     * hierarchy again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView
        val tvTitle: TextView
        val tvDescription: ThemedSpannedTextView
        val tvDate: TextView

        init {
            this.imageView = view.findViewById(R.id.ivPicture)
            this.tvTitle = view.findViewById(R.id.tvTitle)
            this.tvDescription = view.findViewById(R.id.tvDescription)
            this.tvDate = view.findViewById(R.id.tvDate)
        }
    }
}
