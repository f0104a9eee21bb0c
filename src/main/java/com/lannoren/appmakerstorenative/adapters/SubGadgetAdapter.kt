/*
 * Shows gadgets as tiles in a horizontal RecyclerView, each with an icon and a title, and calls
 * `onSubGadgetClick` with the tapped gadget. Screen width, default tile width and the light/dark
 * theme flag are read once when the adapter is built. Each bind sets that tile's width, loads its
 * icon and colours its title. Icons go through an SVG pipeline or a plain image load, depending on
 * the gadget's `isIconDynamicSVG`.
 */
package com.lannoren.appmakerstorenative.adapters

import android.graphics.Color
import android.graphics.drawable.PictureDrawable
import android.net.Uri
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.utils.AppContentSettings
import com.lannoren.appmakerstorenative.utils.svg.SvgDecoder
import com.lannoren.appmakerstorenative.utils.svg.SvgDrawableTranscoder
import com.lannoren.appmakerstorenative.utils.svg.SvgSoftwareLayerSetter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.StreamEncoder
import com.bumptech.glide.load.resource.file.FileToStreamDecoder
import com.caverock.androidsvg.SVG

import java.io.InputStream

class SubGadgetAdapter(val context: Fragment,
                       val gadgets: List<RealmGadget>,
                       val onSubGadgetClick: (RealmGadget) -> Unit) : RecyclerView.Adapter<SubGadgetAdapter.ViewHolder>() {

    /**
     * Captured once, so a theme change needs a new adapter to take effect.
     */
    private val isLight: Boolean = AppContentSettings.getInstance().isLight
    private val mScreenWidth = context.resources.displayMetrics.widthPixels
    private val mDefaultWidth = context.resources.getDimensionPixelSize(R.dimen.width_item_in_horizontal_list_view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_subgadgets_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val gadget = gadgets[position]
        // With three or fewer gadgets the tiles share the screen width equally. For example,
        // 1080px with 3 items gives 360px each, and with 2 items gives 540px. With more items
        // every tile uses the fixed dimension and the row scrolls.
        if (itemCount <= 3){
            holder.itemView.layoutParams = RecyclerView.LayoutParams(mScreenWidth / itemCount, ViewGroup.LayoutParams.MATCH_PARENT)
        } else {
            holder.itemView.layoutParams = RecyclerView.LayoutParams(mDefaultWidth, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        val url = gadget.largeIcon

        val mImageView = holder.ivIcon
        if (gadget.isIconDynamicSVG){
            // Glide fetches the Uri as a stream, decodes it to an `SVG` and transcodes that to a
            // `PictureDrawable`. With `SOURCE` the raw download is cached on disk, and the cache
            // decoder parses that file again through `SvgDecoder`.
            Glide.with(context)
                    .using(Glide.buildStreamModelLoader(Uri::class.java, context.activity), InputStream::class.java)
                    .from(Uri::class.java)
                    .`as`(SVG::class.java)
                    .transcode(SvgDrawableTranscoder(), PictureDrawable::class.java)
                    .sourceEncoder(StreamEncoder())
                    .cacheDecoder(FileToStreamDecoder<SVG>(SvgDecoder()))
                    .decoder(SvgDecoder())
                    .animate(android.R.anim.fade_in)
                    .listener(SvgSoftwareLayerSetter<Uri>())
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .load(Uri.parse(url))
                    .into(mImageView)
        } else{
            // Non-SVG icons use Glide's default loading for the URL string.
            Glide.with(context)
                    .load(url)
                    .into(mImageView)
        }

        holder.tvTitle.text = gadget.title
        // The title is black on a light theme and white otherwise, and the shadow below uses the
        // opposite colour so the text stays readable over the icon.
        holder.tvTitle.setTextColor(if (isLight) Color.BLACK else Color.WHITE)
        // Needs the fragment to be attached to an activity at bind time, or the force-unwrap
        // throws.
        val shadowColor = context.activity!!.let {
            ContextCompat.getColor(it, if (isLight) android.R.color.white else android.R.color.black)
        }
        holder.tvTitle.setShadowLayer(1f, 1f, 1f, shadowColor)
        holder.itemView.setOnClickListener {
            onSubGadgetClick(gadget)
        }
    }

    override fun getItemCount() = gadgets.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivIcon: ImageView = view.findViewById<View>(R.id.ivIcon) as ImageView
        val tvTitle: TextView = view.findViewById<View>(R.id.tvTitle) as TextView
    }

}
