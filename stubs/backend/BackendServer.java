/*
 * Replacement for the app's backend server, for running the app and its tests on this machine: a
 * plain JDK HTTP server on a localhost port that answers the LannorenApi paths (with their literal
 * YOUR_APP_UID segment) from its own data file, the class-path resource /backend/sample-app.json,
 * one sample app whose gadgets cover every key the app knows. All state lives in memory in the
 * server object, so a new server starts fresh. Errors come as HTTP 4xx with the body
 * {"error":{"message":"..."}}, the shape ErrorResponse reads.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class BackendServer {

    static final String API = "/native/api/v17";
    /** Every app path of LannorenApi starts with this, the app segment written out literally. */
    static final String APP = API + "/apps/YOUR_APP_UID";

    private static final String DATA_RESOURCE = "/backend/sample-app.json";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String baseUrl;
    /** The sample app: status, credentials, publish_data, content (with its gadgets), countries. */
    final JsonObject data;
    private final List<Route> routes = new ArrayList<>();

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        data = loadData(baseUrl);
        addRoutes();
        http.createContext("/", this::dispatch);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts a server with fresh state on the given port, or on a free one when port is 0. */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /**
     * The live status object that status.json serves (its widget_updates are added per request
     * from the gadgets). Tests may change its flags, e.g. is_protection or is_locked, before the
     * app starts.
     */
    public JsonObject status() {
        return data.getAsJsonObject("status");
    }

    public static void main(String[] args) {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
    }

    // ---------------------------------------------------------------- route table

    private void addRoutes() {
        route("GET", APP + "/status.json", this::appStatus);
        route("GET", APP + "/credentials.json", call -> data.get("credentials"));
        route("GET", APP + "/publish_datas/android.json", call -> data.get("publish_data"));
        route("GET", APP + ".json", this::appContent);
        route("GET", APP + "/gadgets/{gadget}.json", this::gadget);
        route("GET", APP + "/gadgets/{gadget}/promo/datas.json", this::promoContent);
        route("GET", APP + "/datas_search.json", this::search);
        route("GET", API + "/countries.json", call -> data.get("countries"));
        route("GET", "/img/{name}", this::image);
        // Each area of the app has its own routes and state.
        AccountRoutes.register(this);
        ShopRoutes.register(this);
        InformationRoutes.register(this);
        EventsRoutes.register(this);
        StampRoutes.register(this);
        FeedRoutes.register(this);
        MediaRoutes.register(this);
        HomeRoutes.register(this);
    }

    // ---------------------------------------------------------------- handlers

    /** getAppStatusRequest: the status with one widget update {id, updated_at} per gadget. */
    private Object appStatus(Call call) {
        JsonObject status = status().deepCopy();
        JsonArray updates = new JsonArray();
        for (JsonObject gadget : gadgets()) {
            JsonObject update = new JsonObject();
            update.add("id", gadget.get("id"));
            update.add("updated_at", gadget.get("updated_at"));
            updates.add(update);
        }
        status.add("widget_updates", updates);
        return status;
    }

    /**
     * getAppContent: the content with every gadget and its items (without update times). session_id and added_widget_ids
     * are accepted; the app sends "[]" or nothing for the latter, and gets all gadgets either way.
     */
    private Object appContent(Call call) {
        JsonObject content = data.getAsJsonObject("content").deepCopy();
        JsonArray gadgets = new JsonArray();
        for (JsonObject gadget : gadgets()) {
            // Update times travel in the status only: the app stores them as it updates gadgets.
            JsonObject served = servedGadget(gadget);
            served.remove("updated_at");
            gadgets.add(served);
        }
        content.add("gadgets", gadgets);
        return content;
    }

    /**
     * getGadget: one gadget with its items. With a query map (the information gadget's paged
     * loading: category_id, page, per_page, search[text], latitude, longitude) the items are one
     * level (or the search hits) of the gadget, sorted by position or by distance, one page long.
     */
    private Object gadget(Call call) {
        JsonObject gadget = findGadget(call.id("gadget"));
        if (call.query.isEmpty()) {
            return servedGadget(gadget);
        }
        JsonObject out = gadget.deepCopy();
        String text = call.query.get("search[text]");
        long level = call.queryLong("category_id", 0);
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject item : items(gadget)) {
            boolean category = isCategory(item);
            boolean keep = text != null && !text.isBlank()
                    ? !category && matches(item, text)
                    : level == num(item, category || !item.has("category_id") ? "parent_id" : "category_id");
            if (keep) {
                items.add(item.deepCopy());
            }
        }
        Double latitude = call.queryDouble("latitude");
        Double longitude = call.queryDouble("longitude");
        if (latitude != null && longitude != null) {
            for (JsonObject item : items) {
                if (item.has("latitude") && item.has("longitude")) {
                    item.addProperty("distance", distanceMeters(latitude, longitude,
                            item.get("latitude").getAsDouble(), item.get("longitude").getAsDouble()));
                }
            }
            items.sort(Comparator.comparingDouble(item -> num(item, "distance", Integer.MAX_VALUE)));
        } else {
            items.sort(Comparator.comparingDouble(item -> num(item, "position")));
        }
        int perPage = (int) Math.max(1, call.queryLong("per_page", 20));
        int page = (int) Math.max(1, call.queryLong("page", 1));
        int from = Math.min(items.size(), (page - 1) * perPage);
        JsonArray pageItems = new JsonArray();
        items.subList(from, Math.min(items.size(), from + perPage)).forEach(pageItems::add);
        out.add("items", pageItems);
        out.addProperty("total_items_count", items.size());
        out.addProperty("total_pages_count", (items.size() + perPage - 1) / perPage);
        return out;
    }

    /**
     * getPromoContent: the promo lists built from the take-away gadgets' products: promo (all),
     * hot (is_hot), newest (highest ids first) and discounted (discount above 0), each a list of
     * {id, title, currency_symbol, settings, items} per take-away gadget.
     */
    private Object promoContent(Call call) {
        JsonObject promoGadget = findGadget(call.id("gadget"));
        if (!"promo".equals(str(promoGadget, "key"))) {
            throw new ApiError(404, "Gadget " + call.params.get("gadget") + " is not a promo gadget");
        }
        JsonArray promo = new JsonArray();
        JsonArray hot = new JsonArray();
        JsonArray newest = new JsonArray();
        JsonArray discounted = new JsonArray();
        for (JsonObject gadget : gadgets()) {
            if (!"take_away".equals(str(gadget, "key")) || bool(gadget, "is_blocked")) {
                continue;
            }
            List<JsonObject> products = new ArrayList<>();
            for (JsonObject item : items(gadget)) {
                if (!isCategory(item)) {
                    products.add(item);
                }
            }
            products.sort(Comparator.comparingDouble(item -> num(item, "position")));
            addPromoGadget(promo, gadget, products);
            addPromoGadget(hot, gadget, filter(products, item -> bool(item, "is_hot")));
            addPromoGadget(discounted, gadget, filter(products, item -> num(item, "discount") > 0));
            List<JsonObject> latest = new ArrayList<>(products);
            latest.sort(Comparator.comparingDouble(item -> -num(item, "id")));
            addPromoGadget(newest, gadget, latest.subList(0, Math.min(10, latest.size())));
        }
        JsonObject out = new JsonObject();
        out.add("id", promoGadget.get("id"));
        out.add("promo", promo);
        out.add("hot", hot);
        out.add("newest", newest);
        out.add("discounted", discounted);
        return out;
    }

    /**
     * getSearchItems: every item of every gadget (take-away products included) whose title, name
     * or description contains q[text], ignoring case and HTML tags. Without a text the list is
     * empty.
     */
    private Object search(Call call) {
        String text = call.query.get("q[text]");
        JsonArray results = new JsonArray();
        if (text == null || text.isBlank()) {
            return results;
        }
        for (JsonObject gadget : gadgets()) {
            if (bool(gadget, "is_blocked")) {
                continue;
            }
            for (JsonObject item : items(gadget)) {
                if (!matches(item, text)) {
                    continue;
                }
                JsonObject result = new JsonObject();
                result.add("id", item.get("id"));
                result.add("gadget_id", gadget.get("id"));
                result.add("gadget_key", gadget.get("key"));
                result.add("gadget_title", gadget.get("title"));
                result.addProperty("title", item.has("title") ? str(item, "title") : str(item, "name"));
                result.addProperty("description", plain(str(item, "description")));
                if (item.has("type")) {
                    result.add("type", item.get("type"));
                }
                if (item.has("photo")) {
                    result.add("photo", item.get("photo"));
                }
                results.add(result);
            }
        }
        return results;
    }

    /** The sample images the data links to: a small PNG in a colour taken from the name. */
    Object image(Call call) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((call.params.get("name").hashCode() & 0xff) / 255f, 0.45f, 0.8f);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, (x + y) % 16 < 8 ? color.getRGB() : color.darker().getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    // ---------------------------------------------------------------- sample data helpers

    private List<JsonObject> gadgets() {
        List<JsonObject> list = new ArrayList<>();
        data.getAsJsonObject("content").getAsJsonArray("gadgets").forEach(g -> list.add(g.getAsJsonObject()));
        return list;
    }

    /** The live gadget with this id; tests may change its settings or items before the app starts. */
    public JsonObject findGadget(long id) {
        for (JsonObject gadget : gadgets()) {
            if (num(gadget, "id") == id) {
                return gadget;
            }
        }
        throw new ApiError(404, "Gadget " + id + " not found");
    }

    private static List<JsonObject> items(JsonObject gadget) {
        List<JsonObject> list = new ArrayList<>();
        JsonArray items = gadget.getAsJsonArray("items");
        if (items != null) {
            items.forEach(item -> list.add(item.getAsJsonObject()));
        }
        return list;
    }

    /**
     * A gadget as the content and getGadget send it. A take-away gadget carries only its root
     * level (the app counts its categories and products there); the deeper catalogue is served by
     * the take-away calls. Its categories get items_count and products_count of their children.
     */
    private static JsonObject servedGadget(JsonObject gadget) {
        JsonObject out = gadget.deepCopy();
        if (!"take_away".equals(str(gadget, "key"))) {
            return out;
        }
        List<JsonObject> all = items(gadget);
        JsonArray root = new JsonArray();
        for (JsonObject item : all) {
            if (num(item, "parent_id") != 0) {
                continue;
            }
            JsonObject copy = item.deepCopy();
            if (isCategory(item)) {
                List<JsonObject> children = filter(all, child -> num(child, "parent_id") == num(item, "id"));
                copy.addProperty("items_count", children.size());
                copy.addProperty("products_count", filter(children, child -> !isCategory(child)).size());
            }
            root.add(copy);
        }
        out.add("items", root);
        return out;
    }

    private static void addPromoGadget(JsonArray list, JsonObject gadget, List<JsonObject> products) {
        if (products.isEmpty()) {
            return;
        }
        JsonObject promoGadget = new JsonObject();
        promoGadget.add("id", gadget.get("id"));
        promoGadget.add("title", gadget.get("title"));
        promoGadget.add("currency_symbol", gadget.get("currency_symbol"));
        promoGadget.add("settings", gadget.get("settings"));
        JsonArray items = new JsonArray();
        products.forEach(items::add);
        promoGadget.add("items", items);
        list.add(promoGadget);
    }

    private static boolean isCategory(JsonObject item) {
        return "category".equals(str(item, "type"));
    }

    private static boolean matches(JsonObject item, String text) {
        String needle = text.trim().toLowerCase(Locale.ROOT);
        for (String field : new String[]{"title", "name", "description"}) {
            if (plain(str(item, field)).toLowerCase(Locale.ROOT).contains(needle)) {
                return true;
            }
        }
        return false;
    }

    private static String plain(String html) {
        return html == null ? "" : html.replaceAll("<[^>]*>", "").trim();
    }

    private static int distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return (int) Math.round(2 * 6_371_000 * Math.asin(Math.sqrt(a)));
    }

    private static List<JsonObject> filter(List<JsonObject> list, Predicate<JsonObject> keep) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject item : list) {
            if (keep.test(item)) {
                out.add(item);
            }
        }
        return out;
    }

    private static String str(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static double num(JsonObject object, String field) {
        return num(object, field, 0);
    }

    private static double num(JsonObject object, String field, double fallback) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? fallback : value.getAsDouble();
    }

    private static boolean bool(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    private static JsonObject loadData(String baseUrl) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream(DATA_RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException(DATA_RESOURCE + " is not on the class path");
            }
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{base}", baseUrl);
            JsonObject data = JsonParser.parseString(text).getAsJsonObject();
            data.remove("_about");
            return data;
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    /** A handler returns a JsonElement (sent as JSON), a byte[] (sent as PNG) or null (204). */
    interface Handler {
        Object handle(Call call) throws IOException;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final List<String> names;
        final Handler handler;

        Route(String method, Pattern pattern, List<String> names, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.names = names;
            this.handler = handler;
        }
    }

    /** One request: its path parameters (named as in the route), query and body. */
    static final class Call {
        final String method;
        final Map<String, String> params = new HashMap<>();
        final Map<String, String> query;
        final String body;
        /** Request headers, e.g. Authorization: Token ... for the signed-in user. */
        com.sun.net.httpserver.Headers headers;

        Call(String method, Map<String, String> query, String body) {
            this.method = method;
            this.query = query;
            this.body = body;
        }

        long id(String param) {
            try {
                return Long.parseLong(params.get(param));
            } catch (NumberFormatException e) {
                throw new ApiError(404, "Not found: " + params.get(param));
            }
        }

        long queryLong(String name, long fallback) {
            String value = query.get(name);
            try {
                return value == null || value.isEmpty() ? fallback : Long.parseLong(value);
            } catch (NumberFormatException e) {
                throw new ApiError(422, name + " must be a number");
            }
        }

        Double queryDouble(String name) {
            String value = query.get(name);
            try {
                return value == null || value.isEmpty() ? null : Double.valueOf(value);
            } catch (NumberFormatException e) {
                throw new ApiError(422, name + " must be a number");
            }
        }
    }

    /** A failed call: sent with its HTTP status and body {"error":{"message":...}}. */
    static final class ApiError extends RuntimeException {
        final int status;
        final JsonObject body = new JsonObject();

        ApiError(int status, String message) {
            super(message);
            this.status = status;
            JsonObject error = new JsonObject();
            error.addProperty("message", message);
            body.add("error", error);
        }
    }

    void route(String method, String template, Handler handler) {
        List<String> names = new ArrayList<>();
        StringBuilder regex = new StringBuilder();
        Matcher param = Pattern.compile("\\{([^}]+)}").matcher(template);
        int last = 0;
        while (param.find()) {
            regex.append(Pattern.quote(template.substring(last, param.start()))).append("([^/]+?)");
            names.add(param.group(1));
            last = param.end();
        }
        regex.append(Pattern.quote(template.substring(last)));
        routes.add(new Route(method, Pattern.compile(regex.toString()), names, handler));
    }

    /** Decodes a query string or form body; bracketed keys such as q[text] stay as written. */
    static Map<String, String> decodeForm(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Call call = new Call(method, decodeForm(exchange.getRequestURI().getRawQuery()), text);
            call.headers = exchange.getRequestHeaders();
            Route found = null;
            boolean pathKnown = false;
            for (Route route : routes) {
                Matcher matcher = route.pattern.matcher(path);
                if (matcher.matches()) {
                    pathKnown = true;
                    if (route.method.equals(method)) {
                        for (int i = 0; i < route.names.size(); i++) {
                            call.params.put(route.names.get(i), matcher.group(i + 1));
                        }
                        found = route;
                        break;
                    }
                }
            }
            if (found == null) {
                throw new ApiError(pathKnown ? 405 : 404, (pathKnown ? "Method not allowed: " : "Not found: ") + method + " " + path);
            }
            // One call at a time, so handlers may read and change the state freely.
            synchronized (this) {
                Object result = found.handler.handle(call);
                if (result instanceof byte[]) {
                    body = (byte[]) result;
                    type = "image/png";
                } else if (result == null) {
                    status = 204;
                    body = new byte[0];
                } else {
                    body = GSON.toJson((JsonElement) result).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (ApiError e) {
            status = e.status;
            body = GSON.toJson(e.body).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 500;
            body = GSON.toJson(new ApiError(500, String.valueOf(e)).body).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, status == 204 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
