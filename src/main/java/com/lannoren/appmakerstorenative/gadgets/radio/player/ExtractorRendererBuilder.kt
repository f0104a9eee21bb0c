/*
 * Builds a single audio renderer for RadioPlayer. buildRenderers wraps an ExtractorSampleSource
 * around the inner HTTP data source and hands the renderer back through player.onRenderers. The
 * data source asks the server for in-band metadata and counts audio bytes so that it can strip out
 * each metadata block. It parses fields from each block and posts them to the callback through a
 * main-looper handler.
 */
package com.lannoren.appmakerstorenative.gadgets.radio.player

import android.content.Context
import android.net.Uri
import android.os.Handler
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer
import com.google.android.exoplayer.TrackRenderer
import com.google.android.exoplayer.extractor.ExtractorSampleSource
import com.google.android.exoplayer.upstream.DataSource
import com.google.android.exoplayer.upstream.DataSpec
import com.google.android.exoplayer.upstream.DefaultAllocator
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Builds the audio renderer for a stream read over HTTP; the stream's ICY metadata goes to the
 * callback.
 */
class ExtractorRendererBuilder(private val context: Context, private val userAgent: String, private val uri: Uri,
                               private val callback: PlayerCallback) : RadioPlayer.RendererBuilder {

    /**
     * The sample source gets 64 KiB allocation segments and a total buffer of 4 × 64 KiB = 256
     * KiB.
     */
    override fun buildRenderers(player: RadioPlayer) {
        val sampleSource = ExtractorSampleSource(uri, IcyDataSource(), DefaultAllocator(BUFFER_SEGMENT_SIZE),
                BUFFER_SEGMENT_SIZE * BUFFER_SEGMENT_COUNT)
        player.onRenderers(arrayOf<TrackRenderer>(MediaCodecAudioTrackRenderer(sampleSource)))
    }

    /**
     * Asks for in-band metadata; when the server sends it (every icy-metaint bytes), it is taken out
     * of the audio and its fields (StreamTitle='...';) are posted to the callback.
     */
    private inner class IcyDataSource : DataSource {
        private val handler = Handler(context.mainLooper)
        private var connection: HttpURLConnection? = null
        private var input: InputStream? = null
        private var metaInt = 0
        private var untilMeta = 0

        override fun open(dataSpec: DataSpec): Long {
            val c = URL(dataSpec.uri.toString()).openConnection() as HttpURLConnection
            c.setRequestProperty("User-Agent", userAgent)
            c.setRequestProperty("Icy-MetaData", "1")
            connection = c
            // Any non-2xx status fails the open. For example, 404 / 100 = 4, which throws an
            // IOException carrying the code.
            if (c.responseCode / 100 != 2) {
                throw IOException("Response code: ${c.responseCode}")
            }
            input = c.inputStream
            // A missing icy-metaint header gives 0, which makes read pass the stream through
            // untouched.
            metaInt = c.getHeaderFieldInt("icy-metaint", 0)
            untilMeta = metaInt
            // HttpURLConnection reports -1 when the server sends no length.
            return c.contentLength.toLong()
        }

        override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
            val input = input!!
            // untilMeta counts the audio bytes left before the next metadata block. When it
            // reaches 0 the block is consumed first and the count restarts.
            if (metaInt > 0 && untilMeta == 0) {
                readMetadata(input)
                untilMeta = metaInt
            }
            // Each read is capped at untilMeta so that it never runs into a metadata block. For
            // example, with untilMeta = 100 and readLength = 4096, at most 100 bytes are read.
            val n = input.read(buffer, offset, if (metaInt > 0) minOf(readLength, untilMeta) else readLength)
            if (n > 0 && metaInt > 0) untilMeta -= n
            return n
        }

        private fun readMetadata(input: InputStream) {
            // The first byte gives the block length in 16-byte units, so a byte of 2 means 32
            // bytes follow. A 0 means no metadata this time, and end of stream (-1) gives -16;
            // both return without reading more.
            val length = input.read() * 16
            if (length <= 0) return
            val bytes = ByteArray(length)
            DataInputStream(input).readFully(bytes)
            // The non-greedy match captures each key='value'; pair separately, and padding after
            // the last pair is ignored.
            Regex("(\\w+)='(.*?)';").findAll(String(bytes, Charsets.UTF_8)).forEach {
                val (key, value) = it.destructured
                // Posting through the main-looper handler means the callback runs on the main
                // thread, whichever thread is reading the stream.
                handler.post { callback.playerMetadata(key, value) }
            }
        }

        /**
         * Both references are cleared after closing, so a read after close fails at input!!.
         */
        override fun close() {
            input?.close()
            connection?.disconnect()
            input = null
            connection = null
        }
    }

    companion object {
        private const val BUFFER_SEGMENT_SIZE = 64 * 1024
        private const val BUFFER_SEGMENT_COUNT = 4
    }
}
