// Part of the replacement for the app's backend server (see BackendServer): information gadget: articles, edits, ratings.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Articles live in the gadget's items of the server's data, so the content and the paged getGadget
 * serve new and edited ones too. New articles go into a category that allows team adding; edits
 * need team editing on the article or its category; both need a signed-in user. A photo upload
 * (multipart part widget_information_data[photo]) gives the article a photo URL of its own.
 * Ratings need a name, a comment and a rate of 1 to 5, are published at once, and a signed-in
 * user rates an article once.
 */
final class InformationRoutes {

    private final BackendServer server;
    private final Map<Long, Set<Long>> ratedByUser = new HashMap<>();
    private int photoUploads;

    private InformationRoutes(BackendServer server) {
        this.server = server;
    }

    static void register(BackendServer server) {
        InformationRoutes routes = new InformationRoutes(server);
        String gadget = BackendServer.APP + "/gadgets/{gadget}";
        server.route("GET", gadget + "/datas/{item}.json", call -> routes.item(call).deepCopy());
        server.route("POST", gadget + "/information.json", routes::create);
        server.route("POST", gadget + "/information/{item}/update.json", routes::update);
        server.route("POST", gadget + "/information/{item}/ratings/create.json", routes::rate);
    }

    private JsonObject create(BackendServer.Call call) {
        JsonObject gadget = gadget(call);
        signedIn(call);
        JsonObject body = json(call);
        JsonObject fields = fields(body);
        JsonObject category = find(gadget, fields.has("category_id") ? fields.get("category_id").getAsLong() : 0);
        if (!"category".equals(str(category, "type"))) {
            throw new BackendServer.ApiError(422, "Articles go into a category");
        }
        if (!bool(category, "is_team_adding")) {
            throw new BackendServer.ApiError(403, "This category takes no new articles");
        }
        if (!fields.has("title")) {
            throw new BackendServer.ApiError(422, "Title can't be blank");
        }
        JsonObject item = new JsonObject();
        item.addProperty("id", 1 + max(gadget.getAsJsonArray("items"), "id"));
        item.addProperty("type", "item");
        item.addProperty("parent_id", 0);
        item.add("category_id", category.get("id"));
        double position = 0;
        for (JsonElement other : gadget.getAsJsonArray("items")) {
            if (num(other.getAsJsonObject(), "category_id") == num(category, "id")) {
                position = Math.max(position, num(other.getAsJsonObject(), "position"));
            }
        }
        item.addProperty("position", (long) position + 1);
        item.addProperty("is_team_editing", bool(category, "is_team_editing"));
        item.add("tags", new JsonArray());
        item.add("contacts", new JsonArray());
        item.add("ratings", new JsonArray());
        apply(gadget, item, fields, body);
        gadget.getAsJsonArray("items").add(item);
        category.addProperty("total_items_count", num(category, "total_items_count") + 1);
        touch(gadget);
        return item.deepCopy();
    }

    private JsonObject update(BackendServer.Call call) {
        JsonObject gadget = gadget(call);
        JsonObject item = item(call);
        signedIn(call);
        JsonObject category = findOrNull(gadget, num(item, "category_id"));
        if ("category".equals(str(item, "type"))
                || !bool(item, "is_team_editing") && (category == null || !bool(category, "is_team_editing"))) {
            throw new BackendServer.ApiError(403, "This article can't be edited");
        }
        String type = call.headers == null ? null : call.headers.getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            if (!call.body.contains("name=\"widget_information_data[photo]\"")) {
                throw new BackendServer.ApiError(422, "No photo sent");
            }
            String url = server.baseUrl() + "/img/info-" + (long) num(item, "id") + "-" + ++photoUploads + ".png";
            JsonObject photo = new JsonObject();
            photo.addProperty("original", url);
            photo.addProperty("large", url);
            photo.addProperty("small", url);
            item.add("photo", photo);
        } else {
            JsonObject body = json(call);
            apply(gadget, item, fields(body), body);
        }
        touch(gadget);
        return item.deepCopy();
    }

    private JsonObject rate(BackendServer.Call call) {
        JsonObject item = item(call);
        JsonObject body = json(call);
        JsonObject rating = body.has("rating") && body.get("rating").isJsonObject() ? body.getAsJsonObject("rating") : null;
        if (rating == null) {
            throw new BackendServer.ApiError(422, "rating is missing");
        }
        String name = str(rating, "name");
        String comment = str(rating, "comment");
        if (name == null || name.isBlank()) {
            throw new BackendServer.ApiError(422, "Name can't be blank");
        }
        if (comment == null || comment.isBlank()) {
            throw new BackendServer.ApiError(422, "Comment can't be blank");
        }
        long rate = (long) num(rating, "rate");
        if (rate < 1 || rate > 5) {
            throw new BackendServer.ApiError(422, "Rate must be from 1 to 5");
        }
        Long userId = AccountRoutes.currentUserId(call);
        if (userId != null && !ratedByUser.computeIfAbsent(userId, u -> new HashSet<>()).add((long) num(item, "id"))) {
            throw new BackendServer.ApiError(422, "You have already rated this article");
        }
        if (!item.has("ratings") || !item.get("ratings").isJsonArray()) {
            item.add("ratings", new JsonArray());
        }
        JsonObject saved = new JsonObject();
        saved.addProperty("id", 1 + maxRatingId());
        saved.add("information_data_id", item.get("id"));
        saved.addProperty("name", name.trim());
        saved.addProperty("rate", rate);
        saved.addProperty("comment", comment.trim());
        saved.addProperty("created_at", System.currentTimeMillis() / 1000);
        saved.addProperty("is_confirmed", true);
        saved.addProperty("user_id", userId == null ? 0 : userId);
        item.getAsJsonArray("ratings").add(saved);
        return saved.deepCopy();
    }

    /** Writes the sent fields of widget_information_data and remove_contacts into the article. */
    private void apply(JsonObject gadget, JsonObject item, JsonObject fields, JsonObject body) {
        if (fields.has("title")) {
            String title = str(fields, "title");
            if (title == null || title.isBlank()) {
                throw new BackendServer.ApiError(422, "Title can't be blank");
            }
            item.addProperty("title", title.trim());
        }
        for (String field : new String[]{"description", "address", "latitude", "longitude"}) {
            if (fields.has(field)) {
                if (fields.get(field).isJsonNull()) {
                    item.remove(field);
                } else {
                    item.add(field, fields.get(field));
                }
            }
        }
        if (fields.has("tag_list")) {
            JsonArray tags = new JsonArray();
            for (String tag : str(fields, "tag_list").split(",")) {
                if (!tag.isBlank()) {
                    tags.add(tag.trim());
                }
            }
            item.add("tags", tags);
        }
        if (!item.has("contacts") || !item.get("contacts").isJsonArray()) {
            item.add("contacts", new JsonArray());
        }
        JsonArray contacts = item.getAsJsonArray("contacts");
        if (body.has("remove_contacts")) {
            Set<Long> removed = new HashSet<>();
            body.getAsJsonArray("remove_contacts").forEach(id -> removed.add(id.getAsLong()));
            for (int i = contacts.size() - 1; i >= 0; i--) {
                if (removed.contains((long) num(contacts.get(i).getAsJsonObject(), "id"))) {
                    contacts.remove(i);
                }
            }
        }
        if (fields.has("contacts_attributes")) {
            long nextId = 1;
            for (JsonElement other : gadget.getAsJsonArray("items")) {
                JsonElement otherContacts = other.getAsJsonObject().get("contacts");
                if (otherContacts != null && otherContacts.isJsonArray()) {
                    nextId = Math.max(nextId, 1 + max(otherContacts.getAsJsonArray(), "id"));
                }
            }
            for (JsonElement element : fields.getAsJsonArray("contacts_attributes")) {
                JsonObject sent = element.getAsJsonObject();
                String type = str(sent, "item_type");
                if (!"phone".equals(type) && !"email".equals(type) && !"link".equals(type)) {
                    throw new BackendServer.ApiError(422, "Unknown contact type " + type);
                }
                for (String field : new String[]{"label", "value"}) {
                    if (str(sent, field) == null || str(sent, field).isBlank()) {
                        throw new BackendServer.ApiError(422, "Contact " + field + " can't be blank");
                    }
                }
                JsonObject contact = null;
                for (JsonElement existing : contacts) {
                    if (sent.has("id") && num(existing.getAsJsonObject(), "id") == num(sent, "id")) {
                        contact = existing.getAsJsonObject();
                    }
                }
                if (contact == null) {
                    contact = new JsonObject();
                    contact.addProperty("id", nextId++);
                    contacts.add(contact);
                }
                contact.addProperty("label", str(sent, "label"));
                contact.addProperty("value", str(sent, "value"));
                contact.addProperty("item_type", type);
            }
        }
    }

    // ---------------------------------------------------------------- lookups

    private JsonObject gadget(BackendServer.Call call) {
        long id = call.id("gadget");
        for (JsonElement gadget : server.data.getAsJsonObject("content").getAsJsonArray("gadgets")) {
            if (num(gadget.getAsJsonObject(), "id") == id) {
                return gadget.getAsJsonObject();
            }
        }
        throw new BackendServer.ApiError(404, "Gadget " + id + " not found");
    }

    private JsonObject item(BackendServer.Call call) {
        return find(gadget(call), call.id("item"));
    }

    private static JsonObject find(JsonObject gadget, double id) {
        JsonObject item = findOrNull(gadget, id);
        if (item == null) {
            throw new BackendServer.ApiError(404, "Item " + (long) id + " not found");
        }
        return item;
    }

    private static JsonObject findOrNull(JsonObject gadget, double id) {
        JsonArray items = gadget.getAsJsonArray("items");
        if (items != null) {
            for (JsonElement item : items) {
                if (num(item.getAsJsonObject(), "id") == id) {
                    return item.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private long maxRatingId() {
        long max = 0;
        for (JsonElement gadget : server.data.getAsJsonObject("content").getAsJsonArray("gadgets")) {
            JsonArray items = gadget.getAsJsonObject().getAsJsonArray("items");
            for (JsonElement item : items == null ? new JsonArray() : items) {
                JsonElement ratings = item.getAsJsonObject().get("ratings");
                if (ratings != null && ratings.isJsonArray()) {
                    max = Math.max(max, max(ratings.getAsJsonArray(), "id"));
                }
            }
        }
        return max;
    }

    private static long max(JsonArray list, String field) {
        long max = 0;
        for (JsonElement element : list) {
            max = Math.max(max, (long) num(element.getAsJsonObject(), field));
        }
        return max;
    }

    private static void touch(JsonObject gadget) {
        gadget.addProperty("updated_at", System.currentTimeMillis() / 1000);
    }

    private static void signedIn(BackendServer.Call call) {
        if (AccountRoutes.currentUserId(call) == null) {
            throw new BackendServer.ApiError(401, "Please sign in");
        }
    }

    private static JsonObject json(BackendServer.Call call) {
        try {
            return JsonParser.parseString(call.body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new BackendServer.ApiError(422, "The body must be a JSON object");
        }
    }

    private static JsonObject fields(JsonObject body) {
        JsonElement fields = body.get("widget_information_data");
        if (fields == null || !fields.isJsonObject()) {
            throw new BackendServer.ApiError(422, "widget_information_data is missing");
        }
        return fields.getAsJsonObject();
    }

    private static String str(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static double num(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? 0 : value.getAsDouble();
    }

    private static boolean bool(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }
}
