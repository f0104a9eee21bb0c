// Part of the replacement for the app's backend server (see BackendServer): RSS, podcast, Telegram feeds and the radio stream.
package backend;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The outside feeds the sample gadgets point at: RSS 2.0 feeds ({base}/feeds/{feed}.rss) for the
 * news, podcasts and Telegram channels, a page per post, the podcast episodes and the radio streams,
 * as MP3 made here (silent MPEG-1 layer III frames, 32 kbps, 44.1 kHz, mono).
 */
final class FeedRoutes {

    /** Per feed: its title, then per post a title and an HTML text; podcasts get an episode per post. */
    private static final Map<String, String[]> FEEDS = Map.of(
            "news", new String[]{"Shop news",
                    "New opening hours", "<p>From Monday we open at <b>7:00</b>.</p>",
                    "Autumn menu is here", "<p>Pumpkin pie and spiced latte are back.</p>",
                    "Card payments at the counter", "<p>Pay by card for any amount.</p>"},
            "coffee", new String[]{"Coffee world",
                    "Harvest report", "<p>The new crop from the highlands has arrived.</p>",
                    "How to store beans", "<p>Keep them dry, dark and airtight.</p>"},
            "brew-talk", new String[]{"Brew talk",
                    "Episode 2: Pour-over", "<p>Slow water, even bloom.</p>",
                    "Episode 1: Espresso basics", "<p>Grind, dose and time.</p>"},
            "bakers", new String[]{"Bakers at dawn",
                    "Sourdough starter", "<p>Feeding schedule and temperature.</p>"},
            "telegram-samplestore", new String[]{"Sample Store channel",
                    "Fresh croissants at 8", "<p>Fresh croissants at 8 every day.</p>",
                    "We are hiring", "<p>Join our team: ask at the counter.</p>"},
            "telegram-offers", new String[]{"Sample Store offers",
                    "Two for one on Fridays", "<p>Any two drinks for the price of one.</p>"});

    private static final String[] DATES = {"Mon, 13 Nov 2023 09:00:00 +0000", "Fri, 10 Nov 2023 09:00:00 +0000",
            "Tue, 07 Nov 2023 09:00:00 +0000"};

    private FeedRoutes() {
    }

    static void register(BackendServer server) {
        server.route("GET", "/feeds/{feed}.rss", call -> rss(server.baseUrl(), call.params.get("feed")));
        server.route("GET", "/feeds/{feed}/{post}.html", call -> {
            String[] feed = feed(call.params.get("feed"));
            int post = (int) call.id("post");
            if (post < 1 || 2 * post >= feed.length) {
                throw new BackendServer.ApiError(404, "No post " + post);
            }
            return ("<html><body><h1>" + feed[2 * post - 1] + "</h1>" + feed[2 * post] + "</body></html>")
                    .getBytes(StandardCharsets.UTF_8);
        });
        server.route("GET", "/feeds/{feed}/{post}.mp3", call -> {
            // Only the feed name is checked, so any post number gets the same 10-second file, and
            // so does a feed such as news whose RSS lists no enclosure.
            feed(call.params.get("feed"));
            return mp3(10);
        });
        // Any stream name gets the same 300 seconds of silent MP3, because the name is never read;
        // a live radio stream keeps sending audio until the client stops, but this one ends.
        server.route("GET", "/streams/{name}.mp3", call -> mp3(300));
    }

    private static String[] feed(String name) {
        String[] feed = FEEDS.get(name);
        if (feed == null) {
            throw new BackendServer.ApiError(404, "No feed " + name);
        }
        return feed;
    }

    private static byte[] rss(String base, String name) {
        String[] feed = feed(name);
        boolean podcast = name.equals("brew-talk") || name.equals("bakers");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>")
                .append(feed[0]).append("</title><link>").append(base).append("/feeds/").append(name).append(".rss</link>\n");
        for (int post = 1; 2 * post < feed.length; post++) {
            String page = base + "/feeds/" + name + "/" + post;
            xml.append("<item><title>").append(feed[2 * post - 1]).append("</title><link>").append(page).append(".html</link>")
                    .append("<guid>").append(page).append("</guid><pubDate>").append(DATES[post - 1]).append("</pubDate>")
                    .append("<description><![CDATA[").append(feed[2 * post]).append("]]></description>")
                    .append("<media:thumbnail url=\"").append(base).append("/img/").append(name).append(post).append(".png\"/>");
            if (podcast) {
                xml.append("<enclosure url=\"").append(page).append(".mp3\" type=\"audio/mpeg\" length=\"")
                        .append(mp3(10).length).append("\"/>");
            }
            xml.append("</item>\n");
        }
        return xml.append("</channel></rss>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Silent MP3 of the given length: 104-byte frames of 1152 samples, headers FF FB 10 C0. */
    static byte[] mp3(int seconds) {
        int frames = (int) Math.ceil(seconds * 44100 / 1152.0);
        byte[] data = new byte[frames * 104];
        for (int i = 0; i < data.length; i += 104) {
            data[i] = (byte) 0xFF;
            data[i + 1] = (byte) 0xFB;
            data[i + 2] = 0x10;
            data[i + 3] = (byte) 0xC0;
        }
        return data;
    }
}
