/*
 * Wraps a one-renderer ExoPlayer. prepare asks the RendererBuilder for renderers, and the builder
 * must call onRenderers, which prepares the player with them. The wrapper registers itself as the
 * player's listener when it is created and forwards state changes and errors to every added
 * listener. Seeking, play/pause and release go straight to the player, and playerControl exposes
 * it as a media control.
 */
package com.lannoren.appmakerstorenative.gadgets.radio.player

import com.google.android.exoplayer.ExoPlaybackException
import com.google.android.exoplayer.ExoPlayer
import com.google.android.exoplayer.TrackRenderer
import com.google.android.exoplayer.util.PlayerControl
import java.util.concurrent.CopyOnWriteArrayList

/**
 * An audio-only ExoPlayer whose renderers come from a RendererBuilder; its state changes and errors
 * reach the listeners on the thread that made it.
 */
class RadioPlayer(private val rendererBuilder: RendererBuilder) : ExoPlayer.Listener {

    interface RendererBuilder {
        fun buildRenderers(player: RadioPlayer)
    }

    interface Listener {
        fun onStateChanged(playWhenReady: Boolean, playbackState: Int)
        fun onError(e: Exception)
        fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float)
    }

    /**
     * ExoPlayer's factory takes the renderer count, then 1000 ms of buffer before playback starts
     * and 5000 ms after a rebuffer.
     */
    private val player = ExoPlayer.Factory.newInstance(RENDERER_COUNT, 1000, 5000)
    /**
     * A copy-on-write list lets listeners be added while an event is being dispatched.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()

    val playerControl = PlayerControl(player)

    val currentPosition: Long
        get() = player.currentPosition

    init {
        player.addListener(this)
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun prepare() {
        rendererBuilder.buildRenderers(this)
    }

    /**
     * The array passed to prepare is expected to hold RENDERER_COUNT renderers, which is one.
     */
    fun onRenderers(renderers: Array<TrackRenderer>) {
        player.prepare(*renderers)
    }

    fun seekTo(positionMs: Long) {
        player.seekTo(positionMs)
    }

    fun setPlayWhenReady(playWhenReady: Boolean) {
        player.playWhenReady = playWhenReady
    }

    fun release() {
        player.release()
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        listeners.forEach { it.onStateChanged(playWhenReady, playbackState) }
    }

    override fun onPlayerError(error: ExoPlaybackException) {
        listeners.forEach { it.onError(error) }
    }

    override fun onPlayWhenReadyCommitted() {
    }

    companion object {
        const val RENDERER_COUNT = 1
    }
}
