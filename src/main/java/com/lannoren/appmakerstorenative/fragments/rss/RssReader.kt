/*
 * Fetches an RSS feed over HTTP on an IO thread and turns each item element into an RssItem,
 * delivered on the main thread. getObservable wraps read, which opens the connection and hands its
 * stream to parse. parse fills a field map that is opened at an item start tag and turned into an
 * RssItem at the matching end tag. Tags outside an item, such as the channel's own title, are
 * ignored because the map is null there.
 */
package com.lannoren.appmakerstorenative.fragments.rss

import android.util.Xml
import com.lannoren.appmakerstorenative.data.realm.RssItem
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Reads an RSS 2.0 feed into unsaved RssItems, off the main thread; the result arrives on the
 * main thread.
 */
class RssReader {

    fun getObservable(url: String?): Observable<List<RssItem>> {
        // The non-null assertion runs inside the callable, so a null url, like any network or XML
        // error, reaches the subscriber as onError instead of being thrown here.
        return Observable.fromCallable { read(url!!) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    private fun read(url: String): List<RssItem> {
        val connection = URL(url).openConnection() as HttpURLConnection
        // HttpURLConnection follows redirects only within the same protocol, so an http to https
        // redirect is not followed.
        connection.instanceFollowRedirects = true
        try {
            // use closes the stream even when parse throws, and finally then drops the connection.
            return connection.inputStream.use { parse(it) }
        } finally {
            connection.disconnect()
        }
    }

    private fun parse(input: InputStream): List<RssItem> {
        val parser = Xml.newPullParser()
        // With namespaces off, prefixed tags arrive under their literal names, such as
        // "media:thumbnail", which is what the when branches match.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(input, null)
        val items = ArrayList<RssItem>()
        // Stays null outside an item, so channel-level fields are skipped.
        var fields: MutableMap<String, String>? = null
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                val name = parser.name
                if (name == "item") {
                    fields = HashMap()
                } else if (fields != null) {
                    val f: MutableMap<String, String> = fields
                    when (name) {
                        // Media and image links come as attributes.
                        "enclosure" -> {
                            val type = parser.getAttributeValue(null, "type")
                            val link = parser.getAttributeValue(null, "url")
                            // An image enclosure always sets image, replacing any earlier
                            // thumbnail. Any other enclosure, such as type "audio/mpeg", fills url
                            // and type instead. A missing attribute is stored as "".
                            if (type != null && type.startsWith("image/")) {
                                f["image"] = link ?: ""
                            } else {
                                f["url"] = link ?: ""
                                f["type"] = type ?: ""
                            }
                        }
                        "media:thumbnail", "media:content" -> parser.getAttributeValue(null, "url")?.let { f.putIfAbsent("image", it) }
                        "itunes:image" -> parser.getAttributeValue(null, "href")?.let { f.putIfAbsent("image", it) }
                        "title", "link", "description", "guid", "pubDate", "content:encoded" -> f[name] = parser.nextText().trim()
                    }
                }
            } else if (event == XmlPullParser.END_TAG && parser.name == "item" && fields != null) {
                // Fields the item lacked are passed as null.
                items.add(RssItem(fields["guid"], fields["title"], fields["description"], fields["content:encoded"],
                        fields["link"], fields["url"], fields["type"], fields["image"], parseDate(fields["pubDate"])))
                fields = null
            }
            event = parser.next()
        }
        return items
    }

    /**
     * Parses RFC 822 style dates with English names whatever the device locale, e.g. "Mon, 02 Jan
     * 2006 15:04:05 +0200" gives the millis of 13:04:05 UTC. A null or unparseable date gives 0.
     */
    private fun parseDate(date: String?): Long {
        if (date == null) return 0
        return try {
            SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(date)?.time ?: 0
        } catch (e: Exception) {
            0
        }
    }
}
