/*
 * Runs radio stream playback in a started service: intents built by the companion helpers carry a
 * command, URL, id and title into onStartCommand, which drives a RadioPlayer through loading,
 * pause toggling, stopping and status requests. Player callbacks update the mIsPaused and
 * mIsStopped flags, the foreground notification built by RadioLauncherUtils, and local broadcasts
 * to RadioStatusReceiver listeners. Every broadcast also sets a partial wake lock, which is held
 * only while the last event sent was PLAY. A phone state listener, registered after a successful
 * play, pauses during calls and resumes afterwards only if it did the pausing. Stream metadata
 * titles replace the notification title as they arrive.
 */
package com.lannoren.appmakerstorenative.gadgets.radio

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.os.PowerManager
import android.support.v4.content.LocalBroadcastManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import android.webkit.URLUtil
import android.widget.Toast

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.gadgets.radio.player.ExtractorRendererBuilder
import com.lannoren.appmakerstorenative.gadgets.radio.player.PlayerCallback
import com.lannoren.appmakerstorenative.gadgets.radio.player.RadioPlayer
import com.google.android.exoplayer.ExoPlaybackException
import com.google.android.exoplayer.ExoPlayer
import com.google.android.exoplayer.MediaCodecTrackRenderer.DecoderInitializationException
import com.google.android.exoplayer.MediaCodecUtil.DecoderQueryException
import com.google.android.exoplayer.drm.UnsupportedDrmException
import com.google.android.exoplayer.util.Util

class MediaStreamingService : Service(), RadioPlayer.Listener {
    private var mIsPaused = false
    /**
     * Starts true so that a status request before any playback reports STOP, and a pause command
     * before playback does nothing.
     */
    private var mIsStopped = true
    /**
     * Tracks whether mWakeLock is held so that acquire and release stay paired; wakeLock() checks
     * it before each call.
     */
    private var mIsWakeLocked = false

    private var mPlayer: RadioPlayer? = null
    /**
     * Saved by releasePlayer and used as the seek target when preparePlayer builds the next
     * player.
     */
    private var playerPosition: Long = 0
    /**
     * Set once the player reports STATE_PREPARING and cleared by stopPlaying; continuePlaying
     * resumes only while it is true.
     */
    private var isContentLoaded: Boolean = false
    private var mWakeLock: PowerManager.WakeLock? = null
    /**
     * Last state passed to updateNotificationState, reused when a metadata title change rebuilds
     * the notification.
     */
    private var mCurrentPlayState: Int = 0
    private var mLocalBroadcast: LocalBroadcastManager? = null
    private var mTitle: String? = null
    /**
     * Sent with each broadcast so receivers can tell which item an event belongs to; it keeps its
     * old value when an intent has no EXTRA_ID.
     */
    private var mCurrentPlayingId: Long = 0

    override fun onCreate() {
        super.onCreate()
        mLocalBroadcast = LocalBroadcastManager.getInstance(this)
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // A partial wake lock keeps the CPU running for streaming while the screen is off; it is
        // acquired and released only through wakeLock().
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Radio Streaming")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stays START_NOT_STICKY for a null intent, a failed play, or a command value that the
        // when below does not handle.
        var mode = Service.START_NOT_STICKY
        if (intent != null) {
            if (intent.hasExtra(EXTRA_TITLE)) {
                this.mTitle = intent.getStringExtra(EXTRA_TITLE)
            }
            val playingUrl = intent.getStringExtra(EXTRA_URL)
            // Intents without EXTRA_COMMAND default to play, which is how
            // getStartServiceAndPlayIntent starts playback.
            val command = intent.getIntExtra(EXTRA_COMMAND, COMMAND_PLAY)
            if (intent.hasExtra(EXTRA_ID)) {
                mCurrentPlayingId = intent.getLongExtra(EXTRA_ID, -1L)
            }

            when (command) {
                // A null or non-network URL falls to the else branch, which stops playback and
                // stops the service for this startId.
                COMMAND_PLAY -> if (playingUrl != null && loadNewUrlAndPLay(playingUrl)) {
                    mode = Service.START_STICKY
                    // Call pausing is set up only once playback has started.
                    initTelephonyManager()
                } else {
                    Log.e(TAG, "::onStartCommand: No data url provided. Stopping")
                    stopPlaying()
                    stopSelf(startId)
                }
                COMMAND_STOP -> {
                    stopPlaying()
                    mode = Service.START_STICKY
                }
                // The pause command toggles: a paused stream resumes, a playing one pauses, and a
                // stopped service ignores it.
                COMMAND_PAUSE -> {
                    if (mIsPaused) {
                        // Continue radio playing
                        continuePlaying()
                    } else if (!mIsStopped) {
                        pausePlaying()
                    }
                    mode = Service.START_STICKY
                }
                // Replies through a broadcast rather than a return value, and sendBroadcastEvent
                // also sets the wake lock to match the reported state.
                COMMAND_GET_STATUS -> {
                    if (mIsPaused) {
                        sendBroadcastEvent(COMMAND_PAUSE)
                    } else if (mIsStopped) {
                        sendBroadcastEvent(COMMAND_STOP)
                    } else {
                        sendBroadcastEvent(COMMAND_PLAY)
                    }
                    mode = Service.START_STICKY
                }
            }
        }
        return mode
    }

    private fun initTelephonyManager() {
        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
    }

    private fun sendBroadcastEvent(command: Int) {
        val localIntent = Intent(RadioStatusReceiver.ACTION_MEDIA_STREAMING_EVENT)
        localIntent.putExtra(EXTRA_COMMAND, command)
        localIntent.putExtra(EXTRA_ID, mCurrentPlayingId)
        mLocalBroadcast!!.sendBroadcast(localIntent)

        // Only PLAY events hold the wake lock, so STOP, PAUSE and error events all release it.
        val doNeedWakeLock = command == COMMAND_PLAY
        wakeLock(doNeedWakeLock)
    }

    /**
     * The flag makes repeated calls with the same value no-ops, so two PLAY events in a row
     * acquire the lock once.
     */
    private fun wakeLock(enable: Boolean) {
        if (enable) {
            if (!mIsWakeLocked) {
                Log.d(TAG, "Acquire wakelock")
                mIsWakeLocked = true
                mWakeLock?.acquire()
            }
        } else {
            if (mIsWakeLocked) {
                Log.d(TAG, "Release wakelock")
                mIsWakeLocked = false
                mWakeLock?.release()
            }
        }
    }

    private fun loadNewUrlAndPLay(urlString: String): Boolean {
        var resultPlay = false
        try {
            val uriToPlay = Uri.parse(urlString)
            // Only http and https URLs are played; a file path, for example, leaves resultPlay
            // false.
            if (URLUtil.isNetworkUrl(urlString)) {
                // Can play  => Release and prepare again
                releasePlayer()
                preparePlayer(uriToPlay)
                resultPlay = true
            }
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: SecurityException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }

        return resultPlay
    }

    private fun preparePlayer(playingUri: Uri) {

        // A player is built only when none exists; otherwise only play-when-ready is set on the
        // current one.
        if (mPlayer == null) {
            val adaptiveUserAgent = Util.getUserAgent(this, "RadioPlayer")

            val rendererBuilder = ExtractorRendererBuilder(this, adaptiveUserAgent, playingUri,
                    mPlayerCallback)
            val player = RadioPlayer(rendererBuilder)
            player.prepare()
            player.addListener(this)
            // Seeks to the position saved by the last releasePlayer, or 0 if none was saved.
            player.seekTo(playerPosition)
            mPlayer = player
        }

        mPlayer?.setPlayWhenReady(true)
    }

    override fun onStateChanged(playWhenReady: Boolean, playbackState: Int) {
        var text = "playWhenReady=$playWhenReady, playbackState="
        when (playbackState) {
            ExoPlayer.STATE_IDLE -> text += "idle"
            ExoPlayer.STATE_BUFFERING -> text += "buffering"
            // Preparing is the point at which the flags mark playback as active and the
            // notification switches to the loading view.
            ExoPlayer.STATE_PREPARING -> {
                text += "preparing"
                isContentLoaded = true
                mIsStopped = false
                mIsPaused = false

                updateNotificationState(RadioLauncherUtils.STATE_LOADING)
            }
            ExoPlayer.STATE_READY -> {
                // READY with playWhenReady false counts as paused and is shown and broadcast as
                // PAUSE; with true it is PLAY, which also acquires the wake lock.
                mIsPaused = !playWhenReady
                if (playWhenReady) {
                    updateNotificationState(RadioLauncherUtils.STATE_PLAY)
                    sendBroadcastEvent(COMMAND_PLAY)
                } else {
                    updateNotificationState(RadioLauncherUtils.STATE_PAUSE)
                    sendBroadcastEvent(COMMAND_PAUSE)
                }
                text += "ready"
            }
            ExoPlayer.STATE_ENDED -> text += "ended"
            else -> text += "unknown"
        }
    }

    private fun updateNotificationState(newState: Int) {
        mCurrentPlayState = newState
        // Any state other than STOP keeps the service in the foreground with a rebuilt
        // notification under the same id, so it replaces the old one; STOP leaves the foreground
        // and removes the notification.
        if (newState != RadioLauncherUtils.STATE_STOP) {
            val playNotification = RadioLauncherUtils.generatePlayNotification(this, newState,
                    mTitle)
            startForeground(RadioLauncherUtils.PLAY_NOTIFICATION_ID, playNotification)
        } else {
            stopForeground(true)
        }
    }

    override fun onError(e: Exception) {
        // Every error stops playback first and is reported to the receivers; a toast appears only
        // for the DRM and decoder cases that map to a message.
        stopPlaying()
        sendBroadcastEvent(COMMAND_REPORT_ERROR)

        // Stays null for exceptions other than the DRM and decoder cases, so no toast is shown.
        var errorString: String? = null
        if (e is UnsupportedDrmException) {
            // Special case DRM failures.
            val unsupportedDrmException = e
            // Below SDK 18 every DRM failure is reported as not supported; from 18 up, the reason
            // chooses between unsupported scheme and unknown.
            errorString = getString(
                    if (Util.SDK_INT < 18)
                        R.string.error_drm_not_supported
                    else
                        if (unsupportedDrmException.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME)
                            R.string.error_drm_unsupported_scheme
                        else
                            R.string.error_drm_unknown)
        } else if (e is ExoPlaybackException && e.cause is DecoderInitializationException) {
            // Special case for decoder initialization failures.
            val decoderInitializationException = e
                    .cause as DecoderInitializationException
            // A null decoder name means no decoder was created, so the message depends on the
            // cause: a query failure, a missing secure decoder, or no decoder for the MIME type.
            if (decoderInitializationException.decoderName == null) {
                if (decoderInitializationException.cause is DecoderQueryException) {
                    errorString = getString(R.string.error_querying_decoders)
                } else if (decoderInitializationException.secureDecoderRequired) {
                    errorString = getString(R.string.error_no_secure_decoder,
                            decoderInitializationException.mimeType)
                } else {
                    errorString = getString(R.string.error_no_decoder,
                            decoderInitializationException.mimeType)
                }
            } else {
                errorString = getString(R.string.error_instantiating_decoder,
                        decoderInitializationException.decoderName)
            }
        }
        if (errorString != null) {
            Toast.makeText(applicationContext, errorString, Toast.LENGTH_LONG).show()
        }
    }

    override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int,
                                    pixelWidthHeightRatio: Float) {
        // Do nothing!
    }

    /**
     * Drops the reference so that the next preparePlayer builds a fresh player; it does nothing
     * when no player exists.
     */
    private fun releasePlayer() {
        if (mPlayer != null) {
            mPlayer?.release()
            playerPosition = mPlayer?.currentPosition ?: 0
            mPlayer = null
        }
    }

    /**
     * Handed to ExtractorRendererBuilder; a non-empty StreamTitle entry, with the key matched
     * ignoring case, becomes the title and rebuilds the notification in its current state.
     */
    private val mPlayerCallback = object : PlayerCallback() {
        override fun playerMetadata(key: String, value: String) {
            if ("StreamTitle".equals(key, ignoreCase = true)) {
                if (!TextUtils.isEmpty(value)) {
                    this@MediaStreamingService.mTitle = value
                    updateNotificationState(mCurrentPlayState)
                }
            }
        }
    }

    private fun continuePlaying() {
        // Resumes only a player that exists, is not playing and has loaded content; mIsPaused is
        // not changed here.
        mPlayer?.playerControl?.let {
            if (!it.isPlaying && isContentLoaded) {
                mPlayer?.setPlayWhenReady(true)
                mIsStopped = false
            }
        }

    }

    /**
     * Pauses only a playing player; neither flag is changed here.
     */
    private fun pausePlaying() {
        mPlayer?.playerControl?.let {
            if (it.isPlaying) {
                mPlayer?.setPlayWhenReady(false)
            }
        }
    }

    /**
     * Releases the player, resets the flags, then broadcasts STOP (which also releases the wake
     * lock) before leaving the foreground.
     */
    private fun stopPlaying() {
        releasePlayer()

        mIsStopped = true
        mIsPaused = false
        isContentLoaded = false
        sendBroadcastEvent(COMMAND_STOP)

        updateNotificationState(RadioLauncherUtils.STATE_STOP)
    }

    override fun onDestroy() {
        // Releases the wake lock if it is held, then the player.
        wakeLock(false)
        releasePlayer()
        super.onDestroy()
    }

    /**
     * Each bind returns a new binder whose service property gives bound clients direct access to
     * this instance.
     */
    override fun onBind(intent: Intent): IBinder {
        return MediaStreamingBinder()
    }

    /******************* Listening state of telephone calls  */
    private val phoneStateListener = object : PhoneStateListener() {

        // Records that this listener did the pausing, so the end of a call resumes only a stream
        // it paused and not one the user paused.
        private var pausedForPhoneCall: Boolean = false

        private fun resumeInAndroid() {
            if (pausedForPhoneCall) {
                // Resume in app only if transmitting was paused by this app
                pausedForPhoneCall = false
                // continuePlaying runs only while mIsPaused is set.
                if (mIsPaused) {
                    this@MediaStreamingService.continuePlaying()
                }
            }
        }

        private fun pauseInAndroid() {
            // Skipped when playback is already paused by the user or by an earlier call state, so
            // RINGING followed by OFFHOOK pauses only once.
            if (!pausedForPhoneCall && !mIsPaused) {
                pausedForPhoneCall = true
                this@MediaStreamingService.pausePlaying()
            }
        }

        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            // Exceptions from pausing or resuming are caught and ignored.
            try {
                when (state) {
                    TelephonyManager.CALL_STATE_IDLE -> resumeInAndroid()
                    TelephonyManager.CALL_STATE_RINGING -> pauseInAndroid()
                    TelephonyManager.CALL_STATE_OFFHOOK -> pauseInAndroid()
                }
            } catch (e: Exception) {
            }

        }
    }

    inner class MediaStreamingBinder : Binder() {
        val service: MediaStreamingService
            get() = this@MediaStreamingService
    }

    companion object {
        private val TAG = MediaStreamingService::class.java.simpleName

        /**
         * Extra keys shared by the helper intents and onStartCommand.
         */
        const val EXTRA_COMMAND = "command"
        const val EXTRA_URL = "url"
        const val EXTRA_ID = "id"
        const val EXTRA_TITLE = "extra_title"

        /**
         * These codes serve both as commands and as broadcast event codes; onStartCommand handles
         * PLAY, STOP, PAUSE and GET_STATUS.
         */
        const val COMMAND_PLAY = 1
        const val COMMAND_STOP = 2
        const val COMMAND_PAUSE = 3
        const val COMMAND_PAUSE_NO_RESUME = 4
        const val COMMAND_PLAY_NO_PAUSE = 5

        const val COMMAND_GET_STATUS = 6
        const val COMMAND_REPORT_ERROR = 7

        fun getStartServiceAndPlayIntent(context: Context, urlToPlay: String, contentId: Long,
                                         title: String): Intent {
            // Sets no EXTRA_COMMAND, so onStartCommand treats this intent as play.
            val mediaService = Intent(context, MediaStreamingService::class.java)
            mediaService.putExtra(EXTRA_URL, urlToPlay)
            mediaService.putExtra(EXTRA_ID, contentId)
            mediaService.putExtra(EXTRA_TITLE, title)

            return mediaService
        }

        fun getStopPlayingIntent(context: Context): Intent {
            Log.i(TAG, "::getStopPlayingIntent:")
            val mediaService = Intent(context, MediaStreamingService::class.java)
            mediaService.putExtra(EXTRA_COMMAND, COMMAND_STOP)
            return mediaService
        }

        /**
         * Starts the service with a status command; the result arrives later as a broadcast.
         */
        fun getStatusAsync(context: Context) {
            val mediaService = Intent(context, MediaStreamingService::class.java)
            mediaService.putExtra(EXTRA_COMMAND, COMMAND_GET_STATUS)
            context.startService(mediaService)
        }

        fun getPausePlayingIntent(context: Context): Intent {
            Log.i(TAG, "::getPausePlayingIntent:")
            val mediaService = Intent(context, MediaStreamingService::class.java)
            mediaService.putExtra(EXTRA_COMMAND, COMMAND_PAUSE)
            return mediaService
        }

        /**
         * Stopping the service runs onDestroy, which releases the wake lock and the player.
         */
        fun stopService(context: Context) {
            val streamingService = Intent(context, MediaStreamingService::class.java)
            context.stopService(streamingService)
        }
    }
}
