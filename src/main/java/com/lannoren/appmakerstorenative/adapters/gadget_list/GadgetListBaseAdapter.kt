/*
 * Maps RecyclerView positions onto an optional header, the gadget list and an optional footer, and
 * leaves only the creation of gadget rows to subclasses. Setting headerView, footerView or data
 * redraws the whole list. Header and footer rows are empty FrameLayouts, and on bind the single
 * header or footer view is moved into them. Gadget rows get a title, a text colour chosen from the
 * main-light setting, an icon loaded with Glide (as SVG or as a plain image) and an optional
 * badge. Their taps go to one listener.
 */
package com.lannoren.appmakerstorenative.adapters.gadget_list

import android.graphics.Color
import android.graphics.drawable.PictureDrawable
import android.net.Uri
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.StreamEncoder
import com.bumptech.glide.load.resource.file.FileToStreamDecoder
import com.caverock.androidsvg.SVG
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.utils.AppContentSettings
import com.lannoren.appmakerstorenative.utils.AppThemeUtils
import com.lannoren.appmakerstorenative.utils.svg.SvgDecoder
import com.lannoren.appmakerstorenative.utils.svg.SvgDrawableTranscoder
import com.lannoren.appmakerstorenative.utils.svg.SvgSoftwareLayerSetter
import java.io.InputStream

/**
 * The gadgets of the home screen, each theme with its own rows. The optional header and footer
 * are the first and last rows, so itemCount is the gadget count plus one for each of them.
 */
abstract class GadgetListBaseAdapter<T : GadgetListBaseAdapter.GadgetViewHolder>(protected val activity: FragmentActivity?) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var headerView: View? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var footerView: View? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Kept as given: a live Realm result only needs notifyDataSetChanged afterwards.
     */
    var data: List<RealmGadget>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    private var mOnGadgetItemClickListener: OnGadgetItemClickListener? = null
    /**
     * Read once when the adapter is created, so a later change of the setting reaches only
     * adapters created afterwards.
     */
    private val mIsMainLight = AppContentSettings.getInstance().isMainLight

    fun setOnGadgetItemClickListener(listener: OnGadgetItemClickListener) {
        mOnGadgetItemClickListener = listener
    }

    protected abstract fun onCreateGadgetViewHolder(parent: ViewGroup): T

    private val headersCount: Int
        get() = if (headerView == null) 0 else 1

    /**
     * For example, a header, 5 gadgets and no footer give 6 rows; no header, no footer and null
     * data give 0.
     */
    override fun getItemCount() = headersCount + (data?.size ?: 0) + (if (footerView == null) 0 else 1)

    override fun getItemViewType(position: Int) = when {
        position < headersCount -> TYPE_HEADER
        // With a header and 5 gadgets, position 0 is the header, 1 to 5 are gadgets, and 6 is the
        // footer when one is set.
        position >= headersCount + (data?.size ?: 0) -> TYPE_FOOTER
        else -> TYPE_GADGET
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_GADGET) {
            return onCreateGadgetViewHolder(parent)
        }
        // Header and footer share this bare container. Its content is added later by putInto, so
        // one holder can carry either view.
        val frame = FrameLayout(parent.context)
        frame.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return object : RecyclerView.ViewHolder(frame) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            TYPE_HEADER -> putInto(holder.itemView as FrameLayout, headerView)
            TYPE_FOOTER -> putInto(holder.itemView as FrameLayout, footerView)
            else -> {
                // Gadget holders come only from onCreateGadgetViewHolder, so the cast to T
                // matches. The index skips the header row: with a header, position 1 reads
                // data[0].
                @Suppress("UNCHECKED_CAST")
                onBindGadgetViewHolder(holder as T, data!![position - headersCount])
            }
        }
    }

    /**
     * The header and footer are single views, moved into whichever row shows them.
     */
    private fun putInto(frame: FrameLayout, view: View?) {
        // If the view already sits in this frame, the method returns early and avoids a detach and
        // reattach on every rebind.
        if (view == null || view.parent === frame) return
        (view.parent as? ViewGroup)?.removeView(view)
        // The view is first taken out of any earlier parent, because a view that has a parent
        // cannot be added elsewhere. The frame is then emptied so it holds exactly this one child.
        frame.removeAllViews()
        frame.addView(view)
    }

    protected open fun onBindGadgetViewHolder(holder: T, gadget: RealmGadget) {
        holder.tvTitle.text = gadget.title
        // Black text on a light main colour, white otherwise.
        holder.tvTitle.setTextColor(if (mIsMainLight) Color.BLACK else Color.WHITE)
        loadIcon(holder.ivIcon, gadget)
        // findViewById gives null when the layout has no tvBadge, and then the badge step is
        // skipped.
        holder.tvBadge?.let { badge ->
            // The count of new events of an events gadget.
            val count = gadget.eventsCount
            // A count of 0 or less hides the badge. Both branches set the visibility, so a
            // recycled row never shows a stale badge.
            if (count > 0) {
                badge.text = count.toString()
                badge.background = AppThemeUtils.getBadgeDrawable(badge.context)
                badge.visibility = View.VISIBLE
            } else {
                badge.visibility = View.GONE
            }
        }
        holder.itemView.setOnClickListener { mOnGadgetItemClickListener?.onGadgetClicked(gadget) }
    }

    private fun loadIcon(imageView: ImageView, gadget: RealmGadget) {
        val context = imageView.context
        // Dynamic SVG icons use a custom Glide chain. The Uri is fetched as a stream, decoded by
        // SvgDecoder and transcoded to a PictureDrawable, with the SvgSoftwareLayerSetter listener
        // attached. The source is disk-cached and decoded again from the cached file.
        if (gadget.isIconDynamicSVG) {
            Glide.with(context)
                    .using(Glide.buildStreamModelLoader(Uri::class.java, context), InputStream::class.java)
                    .from(Uri::class.java)
                    .`as`(SVG::class.java)
                    .transcode(SvgDrawableTranscoder(), PictureDrawable::class.java)
                    .sourceEncoder(StreamEncoder())
                    .cacheDecoder(FileToStreamDecoder<SVG>(SvgDecoder()))
                    .decoder(SvgDecoder())
                    .listener(SvgSoftwareLayerSetter<Uri>())
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .load(Uri.parse(gadget.largeIcon))
                    .into(imageView)
        } else {
            // Other icons use Glide's default loading of the largeIcon string.
            Glide.with(context).load(gadget.largeIcon).into(imageView)
        }
    }

    /**
     * A gadget row: icon, title and (optionally) the new-events badge.
     */
    open class GadgetViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivIcon: ImageView = view.findViewById(R.id.ivIcon)
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val tvBadge: TextView? = view.findViewById(R.id.tvBadge)
    }

    protected fun inflate(layout: Int, parent: ViewGroup): View =
            LayoutInflater.from(parent.context).inflate(layout, parent, false)

    companion object {
        // Only TYPE_GADGET positions are passed to the subclass; the other two use the shared
        // frame holder.
        private const val TYPE_HEADER = 0
        private const val TYPE_GADGET = 1
        private const val TYPE_FOOTER = 2
    }
}
