/*
 * Lists radio stations stored in Realm, and starts or pauses streaming through
 * MediaStreamingService when a row is tapped. Playback status arrives as local broadcasts to a
 * RadioStatusReceiver that is created in onCreate, registered in onResume and unregistered in
 * onPause. onStatusChanged passes the playing id to RadioListAdapter so the icons change. After a
 * resume and after each Realm change, the fragment asks the service for its status so the icons
 * match current playback. mCurrentPlayingId decides whether a tap pauses or starts a station.
 */
package com.lannoren.appmakerstorenative.gadgets.radio

import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.text.TextUtils

import com.lannoren.appmakerstorenative.adapters.BaseRealmAdapter
import com.lannoren.appmakerstorenative.data.gadget_item.RealmRadioItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetListFragment

import io.realm.RealmResults

class RadioMainFragment : BaseRealmGadgetListFragment<RealmRadioItem>() {
    private var mRadioReceiver: RadioStatusReceiver? = null
    /**
     * Starts at 0, which onStatusChanged treats as unset. After a pause tap it holds
     * NOTHING_PLAYING, so later reports other than STOP no longer change it.
     */
    private var mCurrentPlayingId: Long = 0

    override fun getNewAdapter(): BaseRealmAdapter<RealmRadioItem> = RadioListAdapter(activity!!)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mRadioReceiver = RadioStatusReceiver(::onStatusChanged, ::onError)
    }

    private fun onStatusChanged(status: Int, contentId: Long) {
        // Skips the update while no adapter is attached.
        val adapter = listAdapter as RadioListAdapter? ?: return
        // status 1 means the stream is playing
        val isPlaying = status == MediaStreamingService.COMMAND_PLAY
        // Any non-play status clears the highlight: a STOP report for station 5 gives
        // NOTHING_PLAYING, so every row shows play.
        var playingId = if (isPlaying) contentId else NOTHING_PLAYING
        // Adopts the reported id while nothing has been clicked yet, so a click's own tracking is
        // not overwritten by a later status; a STOP report forgets the station, so the next tap plays.
        if (mCurrentPlayingId == 0L || status == MediaStreamingService.COMMAND_STOP) mCurrentPlayingId = playingId
        // The icons follow the reported status even when mCurrentPlayingId keeps its own value.
        adapter.setPlayingStatus(playingId)
    }

    private fun onError(contentId: Long) {
        // contentId is not used, so the message is the same for every station.
        showError("Sorry, your phone cannot play radio stream")
    }

    override fun onPause() {
        super.onPause()
        registerBroadcastReceiver(false)
    }

    override fun onResume() {
        super.onResume()
        registerBroadcastReceiver(true)
        // The receiver is registered first so that it catches the service's status reply.
        MediaStreamingService.getStatusAsync(activity!!)
    }

    private fun registerBroadcastReceiver(isRegister: Boolean) {
        // Returns early if onCreate has not created the receiver.
        if (mRadioReceiver == null) return

        val context = activity!!

        val broadcastManager = LocalBroadcastManager.getInstance(context)
        if (isRegister) {
            val intentFilter = IntentFilter(RadioStatusReceiver.ACTION_MEDIA_STREAMING_EVENT)
            broadcastManager.registerReceiver(mRadioReceiver!!, intentFilter)
        } else {
            broadcastManager.unregisterReceiver(mRadioReceiver!!)
        }
    }

    override fun getChildFragment(item: RealmRadioItem): Fragment? = null

    override fun isReplaceOneItem() = false

    override fun getRealmClass(): Class<RealmRadioItem> = RealmRadioItem::class.java

    override fun getSearchableField(): String? = "title"

    override fun onChange(results: RealmResults<RealmRadioItem>) {
        super.onChange(results)
        // Re-queries the status after a reload so that newly bound rows get the right icon.
        MediaStreamingService.getStatusAsync(activity!!)
    }

    override fun onItemClick(position: Int, item: RealmRadioItem) {
        val context: Context = activity ?: return

        val id = item.id
        // Tapping the tracked station pauses it and forgets it, so the next tap on that station
        // starts it again.
        if (id == mCurrentPlayingId) {
            context.startService(MediaStreamingService.getPausePlayingIntent(context))
            mCurrentPlayingId = NOTHING_PLAYING
        } else {
            // Prefers urlOgg when it is non-empty and falls back to url. If the chosen url is
            // null, nothing starts and the tracked id stays as it was.
            val url = if (TextUtils.isEmpty(item.urlOgg)) item.url else item
                    .urlOgg
            val trimUrl = url?.trim()
            if (trimUrl != null) {
                context.startService(MediaStreamingService.getStartServiceAndPlayIntent(context, trimUrl, id, item.title))
                mCurrentPlayingId = id
            }
        }
    }

    companion object {

        /**
         * Equals the adapter's initial value and the receiver's default for a missing id.
         */
        private val NOTHING_PLAYING = -1L
    }
}
