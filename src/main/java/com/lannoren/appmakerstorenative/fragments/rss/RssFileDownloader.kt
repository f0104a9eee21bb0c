/*
 * Enqueues one Wi‑Fi-only download with the system DownloadManager into the public Downloads
 * folder, then registers two broadcast receivers on the given context. The click receiver opens
 * the system downloads screen whenever a download notification is tapped. The end-of-download
 * object registers a completion receiver that looks up this download by its id. On success it
 * posts a notification that opens the file with the given MIME type. On success, on failure or
 * when the row is gone, it unregisters both receivers. Everything runs from the constructor, so
 * creating an instance starts the download.
 */
package com.lannoren.appmakerstorenative.fragments.rss

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.support.v4.app.NotificationCompat
import android.support.v4.content.FileProvider

import com.lannoren.appmakerstorenative.R

import java.io.File
import java.net.URI
import java.util.StringTokenizer

/**
 * title is a var because init rewrites it into a file-name-safe form, and downloadType is used
 * both for the extension and as the MIME type of the view intent.
 */
class RssFileDownloader(context: Context, urlDownloadMp3: String, var title: String,
                        var downloadType: String) {

    /**
     * Registered in init and unregistered only through releaseReceivers, so it stays active until
     * this download reaches a final state.
     */
    private val clickedReceiver = DownloadReceiverClicked()

    init {
        val downloadmanager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val uri = Uri.parse(urlDownloadMp3)

        val request = DownloadManager.Request(uri)
        // DownloadManager holds the request until Wi‑Fi is available, so on mobile data the
        // download stays pending.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
        val tokenizer = StringTokenizer(downloadType, "/")
        // The first segment of the MIME type picks the extension, so "video/mp4" gives "video".
        // An empty type or one of only slashes falls back to the audio extension.
        val fileType = if (tokenizer.hasMoreTokens()) tokenizer.nextToken() else ""

        // The visible title is set before sanitizing, so "Ep 1: Intro?" is shown as is but saved
        // as "Ep 1 Intro.mp3".
        request.setTitle(title)
        // keep the file name free of path separators and reserved characters
        title = title.replace("/".toRegex(), "_")
        title = title.replace(":".toRegex(), "")
        // The question mark is escaped because replace takes a regex here.
        title = title.replace("\\?".toRegex(), "")
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)

        // Only the "video" prefix changes the extension, so "audio/mpeg" and "image/png" both end
        // in ".mp3".
        val extension = when (fileType) {
            "video" -> ".mpeg"
            else -> ".mp3"
        }
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, title + extension)

        // The returned id is what the completion receiver filters its query on.
        val downloadID = downloadmanager.enqueue(request)
        val filter = IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED)
        context.registerReceiver(clickedReceiver, filter)
        // The object is not stored; its work lives in the receiver its init registers.
        DownloadReceiverEndDownload(context, downloadID, downloadmanager, title)
    }

    /**
     * Unregisters the given completion receiver and the click receiver together, so it must run at
     * most once per instance, since Android throws when a receiver that is no longer registered is
     * unregistered.
     */
    private fun releaseReceivers(context: Context, receiver: BroadcastReceiver) {
        context.unregisterReceiver(receiver)
        context.unregisterReceiver(clickedReceiver)
    }

    private inner class DownloadReceiverClicked : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // The intent's download ids are not checked, so a click on any download notification
            // opens the downloads screen.
            if (DownloadManager.ACTION_NOTIFICATION_CLICKED == action) {
                openDownloadActivity(context)
            }
        }

        private fun openDownloadActivity(context: Context) {
            try {
                val intent = Intent()
                intent.action = DownloadManager.ACTION_VIEW_DOWNLOADS
                // NEW_TASK is required because the receiver's context is not an Activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // If no app handles the downloads screen, the click silently does nothing.
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
            }

        }
    }

    inner class DownloadReceiverEndDownload internal constructor(context: Context, downloadID: Long, downloadManager: DownloadManager,
                                                                 title: String) {

        init {
            val registerContext = context
            // ACTION_DOWNLOAD_COMPLETE arrives for every download, so the id query keeps this
            // receiver to its own download.
            val receive = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val action = intent.action
                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == action) {
                        val query = DownloadManager.Query()
                        query.setFilterById(downloadID)
                        val c = downloadManager.query(query)

                        if (c.moveToFirst()) {
                            val columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS)
                            val status = c.getInt(columnIndex)
                            if (DownloadManager.STATUS_SUCCESSFUL == status) {
                                val uriDownloadFile = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                                receive(context, title, uriDownloadFile)
                            }
                            // Other statuses such as pending or paused leave both receivers
                            // registered and wait for a later broadcast.
                            if (DownloadManager.STATUS_SUCCESSFUL == status || DownloadManager.STATUS_FAILED == status) {
                                releaseReceivers(registerContext, this)
                            }
                        } else {
                            // An empty cursor means the download row no longer exists, so the
                            // receivers are released without a notification.
                            releaseReceivers(registerContext, this)
                        }
                    }
                }
            }
            context.registerReceiver(receive, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        }

        fun receive(context: Context, title: String, uriDownloadFile: String) {
            try {
                val notificationIntent = Intent()
                notificationIntent.action = Intent.ACTION_VIEW

                val uriFile: Uri
                // From Lollipop on, the local file URI is turned into a content URI through the
                // FileProvider authority, which must match one declared in the manifest; older
                // versions pass the file URI as is.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val outputPath = File(URI.create(uriDownloadFile).path)
                    uriFile = FileProvider.getUriForFile(
                            context,
                            "com.example.rssapp.fileprovider",
                            outputPath
                    )
                } else {
                    uriFile = Uri.parse(uriDownloadFile)
                }

                notificationIntent.setDataAndType(uriFile, downloadType)
                // The read grant lets the viewing app open the content URI.
                notificationIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                val contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0)

                val channelId = "com.example.rssappnotification_channel"

                val mBuilder = NotificationCompat.Builder(context, channelId)

                mBuilder.setContentTitle(title)
                mBuilder.setWhen(System.currentTimeMillis())
                mBuilder.setContentIntent(contentIntent)
                mBuilder.setDefaults(Notification.DEFAULT_SOUND)
                mBuilder.setAutoCancel(true)
                mBuilder.setSmallIcon(R.mipmap.ic_launcher)
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))

                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // NOTIFY_ID is never changed, so each finished download replaces the previous
                // notification.
                nm.notify(NOTIFY_ID, mBuilder.build())

            } catch (ex: Exception) {
                // Any failure here, such as a path the FileProvider cannot map, is only printed,
                // and no notification appears.
                ex.printStackTrace()
            }

        }
    }

    companion object {

        private var NOTIFY_ID = 101
    }
}
