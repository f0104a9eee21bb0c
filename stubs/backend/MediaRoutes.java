// Part of the replacement for the app's backend server (see BackendServer): Aparat videos, forecast, and the YouTube, Flickr and Facebook Graph replacements.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Locale;

/**
 * Answers from the "media" part of the sample data. Besides the app's own paths it stands in for
 * three outside servers, each on a path of its own: the YouTube Data API v3 under /youtube/v3/
 * (the app's setting ams.youtube_api_url = base + "/"), Flickr's REST API and public photo feed
 * under /services/ and its photo host under /staticflickr/ (ams.flickr_api_url = base,
 * ams.flickr_photo_url = base + "/staticflickr"), and the Facebook Graph API under /graph
 * (ams.facebook_graph_url = base + "/graph").
 */
final class MediaRoutes {

    private static final String[] TIMES = {"00:00", "06:00", "12:00", "18:00"};
    private static final String[] BEAUFORT = {"Calm", "Light air", "Light breeze", "Gentle breeze",
            "Moderate breeze", "Fresh breeze", "Strong breeze", "Near gale", "Gale"};
    private static final double[] BEAUFORT_MPS = {0.5, 1.6, 3.4, 5.5, 8.0, 10.8, 13.9, 17.2};

    static void register(BackendServer server) {
        JsonObject media = server.data.getAsJsonObject("media");
        server.route("GET", BackendServer.APP + "/gadgets/{gadget}/aparat/channel/{id}.json", call -> aparatVideos(server, media, call));
        server.route("GET", BackendServer.API + "/forecast/ten_days.json", call -> forecast(media, call));
        server.route("GET", "/youtube/v3/channels", call -> youTubeChannels(media, call));
        server.route("GET", "/youtube/v3/playlistItems", call -> youTubePlaylistItems(media, call));
        server.route("GET", "/services/rest/", call -> flickrRest(media, call));
        server.route("GET", "/services/feeds/photos_public.gne", call -> flickrFeed(media, call));
        server.route("GET", "/staticflickr/{server}/{name}", call -> flickrPhoto(server, media, call));
        server.route("GET", "/graph/{page}", call -> graph(media, call, false));
        server.route("GET", "/graph/{page}/feed", call -> graph(media, call, true));
    }

    // ---------------------------------------------------------------- the app's backend

    /** getAparatVideos: the videos of a channel item of an Aparat gadget. */
    private static Object aparatVideos(BackendServer server, JsonObject media, BackendServer.Call call) {
        long gadgetId = call.id("gadget");
        String channelId = String.valueOf(call.id("id"));
        for (JsonElement g : server.data.getAsJsonObject("content").getAsJsonArray("gadgets")) {
            JsonObject gadget = g.getAsJsonObject();
            if (gadget.get("id").getAsLong() != gadgetId || !"aparat".equals(gadget.get("key").getAsString())) {
                continue;
            }
            for (JsonElement item : gadget.getAsJsonArray("items")) {
                if (item.getAsJsonObject().get("id").getAsString().equals(channelId)
                        && "channel".equals(item.getAsJsonObject().get("url_type").getAsString())) {
                    JsonObject out = new JsonObject();
                    JsonElement videos = media.getAsJsonObject("aparat_channels").get(channelId);
                    out.add("items", videos == null ? new JsonArray() : videos.deepCopy());
                    return out;
                }
            }
        }
        throw new BackendServer.ApiError(404, "Aparat channel " + channelId + " not found");
    }

    /**
     * getForecastItem: today and ten days from today for the coordinates. The sample days are
     * taken in turn; temperatures are higher nearer the equator.
     */
    private static Object forecast(JsonObject media, BackendServer.Call call) {
        Double latitude = call.queryDouble("latitude");
        Double longitude = call.queryDouble("longitude");
        if (latitude == null || longitude == null || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
            throw new BackendServer.ApiError(422, "latitude and longitude are required");
        }
        String localeTag = call.query.get("locale");
        Locale locale = localeTag == null || localeTag.isEmpty() ? Locale.ENGLISH : Locale.forLanguageTag(localeTag);
        double shift = (45 - Math.abs(latitude)) * 0.4;
        JsonArray samples = media.getAsJsonObject("forecast").getAsJsonArray("days");
        LocalDate date = LocalDate.now(ZoneOffset.UTC);
        JsonArray days = new JsonArray();
        for (int i = 0; i < 10; i++, date = date.plusDays(1)) {
            JsonObject sample = samples.get(i % samples.size()).getAsJsonObject();
            JsonObject day = new JsonObject();
            day.addProperty("day_name", date.getDayOfWeek().getDisplayName(TextStyle.FULL, locale));
            day.addProperty("date", date.format(DateTimeFormatter.ofPattern("d MMMM", locale)));
            day.add("moon_phase", sample.get("moon_phase"));
            day.add("tides", sample.has("tides") ? sample.get("tides") : new JsonArray());
            JsonArray details = new JsonArray();
            double mps = sample.get("wind_mps").getAsDouble();
            for (int t = 0; t < TIMES.length; t++) {
                JsonObject detail = new JsonObject();
                detail.addProperty("time", TIMES[t]);
                double temperature = sample.getAsJsonArray("temperatures").get(t).getAsDouble() + shift;
                detail.addProperty("temperature", String.valueOf(Math.round(temperature * 10) / 10.0));
                JsonObject symbol = new JsonObject();
                symbol.addProperty("number", sample.getAsJsonArray("symbols").get(t).getAsString());
                detail.add("symbol", symbol);
                JsonObject wind = new JsonObject();
                int beaufort = 0;
                while (beaufort < BEAUFORT_MPS.length && mps >= BEAUFORT_MPS[beaufort]) {
                    beaufort++;
                }
                wind.addProperty("speed_name", BEAUFORT[beaufort]);
                wind.addProperty("speed_mps", String.valueOf(mps));
                wind.add("direction", sample.get("wind_direction"));
                detail.add("wind", wind);
                detail.add("pressure", sample.get("pressure"));
                detail.add("precipitation", sample.get("precipitation"));
                details.add(detail);
            }
            day.add("details", details);
            days.add(day);
        }
        JsonObject out = new JsonObject();
        JsonArray today = new JsonArray();
        today.add(days.get(0));
        out.add("today", today);
        out.add("ten_days", days);
        return out;
    }

    // ---------------------------------------------------------------- YouTube Data API v3

    /** channels.list by forUsername (part id) or by id (part contentDetails). */
    private static Object youTubeChannels(JsonObject media, BackendServer.Call call) {
        // Any non-empty key parameter is accepted and its value is never checked, while YouTube
        // also accepts an OAuth bearer token in place of a key and rejects keys it did not issue.
        requireQuery(call, "key", 400, "The request is missing a valid API key.");
        String name = call.query.get("forUsername");
        String id = call.query.get("id");
        JsonArray items = new JsonArray();
        for (JsonElement c : media.getAsJsonObject("youtube").getAsJsonArray("channels")) {
            JsonObject channel = c.getAsJsonObject();
            if (channel.get("name").getAsString().equals(name) || channel.get("id").getAsString().equals(id)) {
                JsonObject item = new JsonObject();
                item.addProperty("kind", "youtube#channel");
                item.add("id", channel.get("id"));
                if (call.query.getOrDefault("part", "").contains("contentDetails")) {
                    JsonObject playlists = new JsonObject();
                    playlists.add("uploads", channel.get("uploads"));
                    JsonObject details = new JsonObject();
                    details.add("relatedPlaylists", playlists);
                    item.add("contentDetails", details);
                }
                items.add(item);
            }
        }
        // The reply has only kind and items, without the etag and pageInfo that YouTube's
        // channelListResponse carries.
        JsonObject out = new JsonObject();
        out.addProperty("kind", "youtube#channelListResponse");
        out.add("items", items);
        return out;
    }

    /**
     * playlistItems.list of an uploads playlist, newest first, maxResults (at most 50) a page; the
     * page tokens are the offsets.
     */
    private static Object youTubePlaylistItems(JsonObject media, BackendServer.Call call) {
        requireQuery(call, "key", 400, "The request is missing a valid API key.");
        String playlistId = call.query.get("playlistId");
        JsonObject channel = null;
        for (JsonElement c : media.getAsJsonObject("youtube").getAsJsonArray("channels")) {
            if (c.getAsJsonObject().get("uploads").getAsString().equals(playlistId)) {
                channel = c.getAsJsonObject();
            }
        }
        if (channel == null) {
            throw new BackendServer.ApiError(404, "The playlist identified with the request's playlistId parameter cannot be found.");
        }
        int count = channel.get("video_count").getAsInt();
        int perPage = (int) Math.min(50, call.queryLong("maxResults", 5));
        int from = call.query.containsKey("pageToken") ? parseToken(call.query.get("pageToken"), count) : 0;
        int to = Math.min(count, from + perPage);
        java.time.Instant first = java.time.Instant.parse(channel.get("first_upload").getAsString());
        JsonArray items = new JsonArray();
        for (int i = from; i < to; i++) {
            int number = count - i;
            String videoId = channel.get("video_prefix").getAsString() + number;
            String published = first.plusSeconds(86400L * (number - 1)).toString();
            JsonObject resource = new JsonObject();
            resource.addProperty("kind", "youtube#video");
            resource.addProperty("videoId", videoId);
            JsonObject snippet = new JsonObject();
            snippet.addProperty("publishedAt", published);
            snippet.addProperty("title", channel.get("video_title").getAsString() + " " + number);
            snippet.addProperty("playlistId", playlistId);
            snippet.addProperty("position", i);
            snippet.add("resourceId", resource);
            JsonObject details = new JsonObject();
            details.addProperty("videoId", videoId);
            details.addProperty("videoPublishedAt", published);
            JsonObject item = new JsonObject();
            item.addProperty("kind", "youtube#playlistItem");
            item.addProperty("id", playlistId + "." + i);
            item.add("snippet", snippet);
            item.add("contentDetails", details);
            items.add(item);
        }
        JsonObject out = new JsonObject();
        out.addProperty("kind", "youtube#playlistItemListResponse");
        if (to < count) {
            out.addProperty("nextPageToken", "P" + to);
        }
        if (from > 0) {
            out.addProperty("prevPageToken", "P" + Math.max(0, from - perPage));
        }
        JsonObject pageInfo = new JsonObject();
        pageInfo.addProperty("totalResults", count);
        pageInfo.addProperty("resultsPerPage", perPage);
        out.add("pageInfo", pageInfo);
        out.add("items", items);
        return out;
    }

    private static int parseToken(String token, int count) {
        try {
            // Only tokens this stub hands out are accepted: 'P' followed by an offset from 0 to
            // the video count. YouTube's own page tokens are opaque strings, so one of them gets a
            // 400 here.
            int offset = Integer.parseInt(token.substring(1));
            if (token.charAt(0) == 'P' && offset >= 0 && offset <= count) {
                return offset;
            }
        } catch (RuntimeException ignored) {
            // answered below
        }
        throw new BackendServer.ApiError(400, "The request specifies an invalid page token.");
    }

    // ---------------------------------------------------------------- Flickr

    /** The REST API's flickr.photosets.getPhotos; failures come as stat "fail", as Flickr sends them. */
    private static Object flickrRest(JsonObject media, BackendServer.Call call) {
        // The reply is always plain JSON because the format and nojsoncallback parameters are not
        // read; Flickr answers in XML by default and wraps JSON in a jsonFlickrApi(...) call
        // unless nojsoncallback=1.
        JsonObject flickr = media.getAsJsonObject("flickr");
        if (!"flickr.photosets.getPhotos".equals(call.query.get("method"))) {
            return flickrFail(112, "Method \"" + call.query.get("method") + "\" not found");
        }
        String apiKey = call.query.get("api_key");
        // Any non-empty api_key passes and its value is never checked, while Flickr answers code
        // 100 for keys it did not issue.
        if (apiKey == null || apiKey.isEmpty()) {
            return flickrFail(100, "Invalid API Key (Key has invalid format)");
        }
        for (JsonElement s : flickr.getAsJsonArray("photosets")) {
            JsonObject set = s.getAsJsonObject();
            if (set.get("id").getAsString().equals(call.query.get("photoset_id"))) {
                JsonObject photoset = set.deepCopy();
                JsonArray photos = photoset.getAsJsonArray("photo");
                // The page and per_page parameters are ignored, so the whole set comes back as
                // page 1; Flickr splits a set larger than per_page (500 by default) into several
                // pages.
                photoset.addProperty("page", 1);
                photoset.addProperty("per_page", 500);
                photoset.addProperty("total", photos.size());
                JsonObject out = new JsonObject();
                out.add("photoset", photoset);
                out.addProperty("stat", "ok");
                return out;
            }
        }
        return flickrFail(1, "Photoset not found");
    }

    private static JsonObject flickrFail(int code, String message) {
        JsonObject out = new JsonObject();
        out.addProperty("stat", "fail");
        out.addProperty("code", code);
        out.addProperty("message", message);
        return out;
    }

    /** A photo of a set, as its host serves it: {server}/{id}_{secret}.jpg, or _b.jpg for the large size. */
    private static Object flickrPhoto(BackendServer server, JsonObject media, BackendServer.Call call) throws IOException {
        String file = call.params.get("name");
        for (JsonElement s : media.getAsJsonObject("flickr").getAsJsonArray("photosets")) {
            for (JsonElement p : s.getAsJsonObject().getAsJsonArray("photo")) {
                JsonObject photo = p.getAsJsonObject();
                String name = photo.get("id").getAsString() + "_" + photo.get("secret").getAsString();
                // Only the unsuffixed name and the _b size match; Flickr's photo host also serves
                // other size suffixes such as _s, _m and _z.
                if (photo.get("server").getAsString().equals(call.params.get("server"))
                        && (file.equals(name + ".jpg") || file.equals(name + "_b.jpg"))) {
                    return server.image(call);
                }
            }
        }
        throw new BackendServer.ApiError(404, "No photo " + call.params.get("name"));
    }

    /** The public photo feed of a user (format rss_200), as RSS 2.0 with Media RSS. */
    private static Object flickrFeed(JsonObject media, BackendServer.Call call) {
        // The format parameter is not read, so the reply is always RSS 2.0; Flickr's public feed
        // sends Atom unless format asks for another one.
        for (JsonElement f : media.getAsJsonObject("flickr").getAsJsonArray("feeds")) {
            JsonObject feed = f.getAsJsonObject();
            if (!feed.get("id").getAsString().equals(call.query.get("id"))) {
                continue;
            }
            String nickname = xml(feed.get("nickname").getAsString());
            StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\">\n<channel>\n<title>Uploads from "
                    + nickname + "</title>\n");
            for (JsonElement p : feed.getAsJsonArray("photos")) {
                String title = xml(p.getAsJsonObject().get("title").getAsString());
                String url = xml(p.getAsJsonObject().get("url").getAsString());
                rss.append("<item>\n<title>").append(title).append("</title>\n<link>").append(url)
                        .append("</link>\n<media:content url=\"").append(url).append("\" type=\"image/png\"/>\n<media:title>")
                        .append(title).append("</media:title>\n<media:credit role=\"photographer\">").append(nickname)
                        .append("</media:credit>\n</item>\n");
            }
            return rss.append("</channel>\n</rss>\n").toString().getBytes(StandardCharsets.UTF_8);
        }
        throw new BackendServer.ApiError(404, "No feed for id " + call.query.get("id"));
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- Facebook Graph API

    /** A page by user name (or id), or its feed; only the asked fields (and id) are sent. */
    private static Object graph(JsonObject media, BackendServer.Call call, boolean feed) {
        // Any non-empty access_token is accepted and its value is never checked, while the Graph
        // API validates the token.
        requireQuery(call, "access_token", 400, "An active access token must be used to query information about the current user.");
        String name = call.params.get("page");
        for (JsonElement p : media.getAsJsonObject("facebook").getAsJsonArray("pages")) {
            JsonObject page = p.getAsJsonObject();
            if (!page.get("username").getAsString().equals(name) && !page.get("id").getAsString().equals(name)) {
                continue;
            }
            String fields = call.query.getOrDefault("fields", "name");
            if (!feed) {
                return pick(page, fields);
            }
            // Every post comes in one reply with no paging object; the Graph API pages a feed and
            // adds paging links.
            JsonArray data = new JsonArray();
            for (JsonElement post : page.getAsJsonArray("posts")) {
                data.add(pick(post.getAsJsonObject(), fields));
            }
            JsonObject out = new JsonObject();
            out.add("data", data);
            return out;
        }
        throw new BackendServer.ApiError(404, "(#803) Some of the aliases you requested do not exist: " + name);
    }

    private static JsonObject pick(JsonObject object, String fields) {
        JsonObject out = new JsonObject();
        out.add("id", object.get("id"));
        for (String field : fields.split(",")) {
            if (object.has(field.trim())) {
                out.add(field.trim(), object.get(field.trim()));
            }
        }
        return out;
    }

    private static void requireQuery(BackendServer.Call call, String name, int status, String message) {
        String value = call.query.get(name);
        if (value == null || value.isEmpty()) {
            throw new BackendServer.ApiError(status, message);
        }
    }
}
