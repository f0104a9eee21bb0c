/*
 * Builds the ongoing foreground notification for the radio service from a playback state and
 * title. Its play and stop buttons hold PendingIntents that send the pause-toggle and stop
 * commands back to MediaStreamingService, and tapping the notification opens the launch intent
 * from LauncherUtils.
 */
package com.lannoren.appmakerstorenative.gadgets.radio

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.support.v4.app.NotificationCompat
import android.widget.RemoteViews

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.utils.LauncherUtils

object RadioLauncherUtils : LauncherUtils() {

    /**
     * State codes passed in from MediaStreamingService.updateNotificationState; for STOP the
     * service removes the notification instead of building one.
     */
    const val STATE_LOADING = 1
    const val STATE_PLAY = 2
    const val STATE_PAUSE = 3
    const val STATE_STOP = 4

    /**
     * A fixed id, so each startForeground call replaces the same notification.
     */
    const val PLAY_NOTIFICATION_ID = 10

    fun generatePlayNotification(context: Service, state: Int,
                                 radioTitle: String?): Notification {
        val notificationBuilder = NotificationCompat.Builder(context, "com.bikinapp.apps.appSTIETenggarongmuted_notification_channel")
        // Request codes 0 and 1 keep the two service PendingIntents distinct, and
        // FLAG_CANCEL_CURRENT replaces an earlier intent with the same code.
        val pIntent = PendingIntent.getService(context, 0, MediaStreamingService.getPausePlayingIntent(context), PendingIntent.FLAG_CANCEL_CURRENT)
        val sIntent = PendingIntent.getService(context, 1, MediaStreamingService.getStopPlayingIntent(context), PendingIntent.FLAG_CANCEL_CURRENT)

        // Defaults used for any state other than the three handled below.
        var smallIcon = android.R.drawable.ic_media_play
        var message = R.string.notification_playing

        val customView = RemoteViews(context.packageName, R.layout.notification_radio_gadget)
        customView.setOnClickPendingIntent(R.id.play, pIntent)
        customView.setOnClickPendingIntent(R.id.stop, sIntent)

        when(state) {
            STATE_LOADING -> {
                smallIcon = android.R.drawable.stat_sys_download
                message = R.string.notification_loading
                // Shows an indeterminate progress bar while loading.
                notificationBuilder.setProgress(0,0,true)
            }
            STATE_PLAY -> {
                smallIcon = R.drawable.ic_media_play
                // The single play button toggles: in PLAY it shows pause and in PAUSE it shows
                // play, and both send COMMAND_PAUSE, which the service treats as a toggle.
                customView.setImageViewResource(R.id.play, R.drawable.ic_media_pause)
                message = R.string.notification_playing
                notificationBuilder.addAction(R.drawable.ic_media_pause, context.getText(R.string.notification_radio_button_pause), pIntent)
                        .addAction(R.drawable.ic_media_stop, context.getText(R.string.notification_radio_button_stop), sIntent)
            }
            STATE_PAUSE -> {
                smallIcon = R.drawable.ic_media_pause
                customView.setImageViewResource(R.id.play, R.drawable.ic_media_play)
                message = R.string.notification_paused
                notificationBuilder.addAction(R.drawable.ic_media_play, context.getText(R.string.notification_radio_button_play), pIntent)
                        .addAction(R.drawable.ic_media_stop, context.getText(R.string.notification_radio_button_stop), sIntent)
            }
        }

        customView.setTextViewText(R.id.tvTitle, radioTitle)
        customView.setTextViewText(R.id.tvDescription, context.getString(message))

        val messageString = context.getString(message)
        notificationBuilder.setTicker(messageString)
                .setContentText(messageString)
                .setContentTitle(radioTitle)
                .setSmallIcon(smallIcon)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, LauncherUtils.getLaunchIntent(context), PendingIntent.FLAG_UPDATE_CURRENT))
        // While loading, the standard layout with its progress bar is shown instead of the custom
        // view.
        if (state != STATE_LOADING)
            notificationBuilder.setContent(customView)

        return notificationBuilder.build()
    }
}
