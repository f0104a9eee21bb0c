/*
 * Shows one RSS item, passed in as a parcelable argument, with its image, plain-text body, link
 * button, play and download buttons and a favorite star in the options menu. onViewCreated reads
 * the argument into rssItem, fills the views, wires the media buttons through initTopButtons and
 * then refreshes the favorite flag from the stored Realm row. The options menu reads that same
 * rssItem field to pick the star icon. A tap on the star flips the flag and writes the item back
 * to Realm before redrawing the icon. The media buttons either hand the file to RssFileDownloader
 * or fire a view intent typed by the item's MIME type.
 */
package com.lannoren.appmakerstorenative.fragments.rss

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.realm.RssItem
import com.lannoren.appmakerstorenative.utils.getCompatTintedDrawable
import com.lannoren.appmakerstorenative.utils.setThemedTextColor
import com.lannoren.appmakerstorenative.utils.Glider
import com.lannoren.appmakerstorenative.utils.IntentUtils
import com.lannoren.appmakerstorenative.utils.PermissionUtils
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.lannoren.appmakerstorenative.view.ThemedButton

import java.util.StringTokenizer

import org.jsoup.Jsoup

class RssDetailsFragment : BaseAppFragment() {

    companion object {
        const val ARG_RSS_ITEM = "arg_rss_item"
        const val AUDIO = "audio"
        const val VIDEO = "video"

        /**
         * Puts the item in the arguments bundle, so it comes back with the fragment; onViewCreated
         * reads it under ARG_RSS_ITEM.
         */
        fun newInstance(rssItem: RssItem): RssDetailsFragment {
            val args = Bundle()
            args.putParcelable(ARG_RSS_ITEM, rssItem)
            val fragment = RssDetailsFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Null until onViewCreated reads the argument. If no item was passed it stays null: no view is
     * filled, the favorite toggle does nothing and the star stays unfilled.
     */
    private var rssItem: RssItem? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gadget_podcasts_content, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without this call onCreateOptionsMenu is never called, so the favorite star would not
        // appear.
        setHasOptionsMenu(true)

        rssItem = arguments?.getParcelable(ARG_RSS_ITEM)

        rssItem?.let { item ->
            ActionBarUtils.setTitle(activity, item.title)

            if (item.urlImage.isNullOrEmpty()) {
                this.view!!.findViewById<ImageView>(R.id.imageView).visibility = View.GONE
            } else {
                this.view!!.findViewById<ImageView>(R.id.imageView).visibility = View.VISIBLE
                Glider.show(activity, item.urlImage, this.view!!.findViewById<ImageView>(R.id.imageView))
            }

            // Prefer the full content, fall back to the description, otherwise hide the text
            if (item.content == null || item.content.isBlank()) {
                if (item.description == null || item.description.isBlank()) {
                    this.view!!.findViewById<TextView>(R.id.tvDescription).visibility = View.GONE
                } else {
                    // Jsoup drops the HTML markup and keeps only the text, e.g. "<p>Hi
                    // <b>all</b></p>" becomes "Hi all".
                    this.view!!.findViewById<TextView>(R.id.tvDescription).text = Jsoup.parse(item.description).text()
                }
            } else {
                this.view!!.findViewById<TextView>(R.id.tvDescription).text = Jsoup.parse(item.content).text()
            }

            if (TextUtils.isEmpty(item.link)) {
                this.view!!.findViewById<ThemedButton>(R.id.button).visibility = View.GONE
            } else {
                // This button opens item.link, the article page, while play and download use
                // item.url, the media file.
                this.view!!.findViewById<ThemedButton>(R.id.button).setOnClickListener {
                    IntentUtils.openLink(activity, item.link)
                }
            }

            initTopButtons(item)
            // The passed item may carry an old favorite flag, so the stored Realm row decides it.
            updateFavoriteStatus(item)
        }
    }

    /**
     * Finds the stored row with the same id and copies its favorite flag onto rssItem. If there is
     * no stored row, the flag becomes false.
     */
    private fun updateFavoriteStatus(item: RssItem) {
        rssItem?.let {
            val realmItem = realm.where(RssItem::class.java).equalTo("id", item.id).findFirst()
            it.isFavorite = realmItem?.isFavorite ?: false
        }
    }

    private fun initTopButtons(item: RssItem) {
        // The button row depends on the media url, not on link; without a url the whole row is
        // hidden.
        if (item.url == null || item.url.isEmpty()) {
            view!!.findViewById<LinearLayout>(R.id.llButtons).visibility = View.GONE
        } else {
            view!!.findViewById<LinearLayout>(R.id.llButtons).visibility = View.VISIBLE

            val playDrawable = getCompatTintedDrawable(activity, R.drawable.ic_media_play)
            val downloadDrawable = getCompatTintedDrawable(activity, R.drawable.ic_save_file)

            view!!.findViewById<TextView>(R.id.btnPlay).setCompoundDrawablesWithIntrinsicBounds(null, playDrawable, null, null)
            view!!.findViewById<TextView>(R.id.btnPlay).setThemedTextColor(false)
            view!!.findViewById<TextView>(R.id.btnDownload).setCompoundDrawablesWithIntrinsicBounds(null, downloadDrawable, null, null)
            view!!.findViewById<TextView>(R.id.btnDownload).setThemedTextColor(false)
            view!!.findViewById<TextView>(R.id.btnDownload).setOnClickListener { download(item) }

            view!!.findViewById<TextView>(R.id.btnPlay).setOnClickListener { openLink(item) }
        }
    }

    private fun download(item: RssItem) {
        // Without write permission, this tap only asks for it and nothing is downloaded; a later
        // tap, once permission is granted, starts the download.
        if (!PermissionUtils.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(activity!!, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)
        } else {
            if (item.type != null) {
                RssFileDownloader(activity!!, item.url, item.title, item.type)
            } else {
                // An item with no type is downloaded as "audio/mp3".
                RssFileDownloader(activity!!, item.url, item.title, "audio/mp3")
            }

            Toaster.showShort(activity, R.string.downloading_file)
        }
    }


    fun openLink(podcastsItem: RssItem) {
        val link = podcastsItem.url
        try {
            // The first part of the MIME type decides whether to open as video or audio
            val st = StringTokenizer(podcastsItem.type ?: "", "/")
            val intent = Intent(Intent.ACTION_VIEW)
            when (st.nextToken()) {
                AUDIO -> intent.setDataAndType(Uri.parse(link), "audio/*")
                VIDEO -> intent.setDataAndType(Uri.parse(link), "video/*")
                else -> intent.setDataAndType(Uri.parse(link), "audio/*")
            }
            IntentUtils.startIntent(activity, intent)
        } catch (e: Exception) {
            // Any exception while building or starting the typed intent ends here, and the media
            // url is opened as an ordinary link.
            IntentUtils.openLink(activity, link)
        }

    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.rss_details_menu, menu)
        // Uses the outline star when rssItem is null or not a favorite.
        initFavoriteMenuIcon(menu?.findItem(R.id.menu_item_favorite))
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.menu_item_favorite -> {
                switchFavorite()
                // Redrawn after the toggle so the icon shows the new flag.
                initFavoriteMenuIcon(item)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The in-memory flag changes first, so initFavoriteMenuIcon, called next, reads the new value.
     */
    private fun switchFavorite() {
        rssItem?.let { item ->
            item.isFavorite = !item.isFavorite
            // Writes the whole item, flag included, in a transaction, so queries on the favorite
            // flag, such as the favorites list, see the change.
            realm.executeTransaction { it.insertOrUpdate(item) }
        }
    }

    private fun initFavoriteMenuIcon(menuItem: MenuItem?) {
        if (menuItem == null) return
        menuItem.setIcon(if (rssItem?.isFavorite == true) R.drawable.ic_star_filled else R.drawable.ic_star)
    }
}
