/*
 * Turns MediaStreamingService broadcasts into callbacks: the error command goes to onError with
 * the station id, and every other command goes to onStatusChanged with the command and the id.
 * RadioMainFragment registers it for ACTION_MEDIA_STREAMING_EVENT.
 */
package com.lannoren.appmakerstorenative.gadgets.radio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class RadioStatusReceiver(private val onStatusChanged: (Int, Long) -> Unit, private val onError: (Long) -> Unit) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing command extra reads as 0 and a missing id as -1.
        val command = intent.getIntExtra(MediaStreamingService.EXTRA_COMMAND, 0)
        val id = intent.getLongExtra(MediaStreamingService.EXTRA_ID, -1L)
        when {
            // command 7 reports a playback error
            command == MediaStreamingService.COMMAND_REPORT_ERROR -> onError(id)
            else -> onStatusChanged(command, id)
        }
    }

    companion object {
        /**
         * Built from the service's package name, so the sender and the intent filter use the same
         * string.
         */
        val ACTION_MEDIA_STREAMING_EVENT = MediaStreamingService::class.java.`package`.name + ".action_media_streaming_event"
    }

}
