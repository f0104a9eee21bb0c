// Part of the replacement for the app's backend server (see BackendServer): stamp cards and their history.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cards are the items of the stamp gadgets in the sample data. Each owner (the signed-in user,
 * else the device by its session_id) has its own issuances per card: the
 * stamps given, the cleared ones kept as history. A stamp needs the card's code, a card that is
 * not full and the card's interval since the last stamp; clearing needs the code and a full card
 * (or any stamp on an unlimited one).
 */
final class StampRoutes {

    static void register(BackendServer server) {
        Map<String, List<JsonObject>> issuances = new HashMap<>();
        long[] nextId = {1};
        String stamp = BackendServer.APP + "/gadgets/{gadget}/stamp/";
        server.route("GET", stamp + "items.json", call -> {
            String owner = owner(call);
            JsonArray items = new JsonArray();
            for (JsonElement card : stampGadget(server, call).getAsJsonArray("items")) {
                items.add(served(card.getAsJsonObject(), issuances, owner));
            }
            JsonObject out = new JsonObject();
            out.add("items", items);
            return out;
        });
        server.route("POST", stamp + "create.json", call -> {
            JsonObject card = card(server, call);
            List<JsonObject> list = issuances.computeIfAbsent(owner(call) + "/" + card.get("id"), k -> new ArrayList<>());
            long active = list.stream().filter(i -> !i.get("is_cleared").getAsBoolean()).count();
            if (!bool(card, "is_unlimited") && active >= card.get("quantity").getAsInt()) {
                throw new BackendServer.ApiError(422, "All stamps of this card are collected");
            }
            long now = Instant.now().getEpochSecond();
            long last = list.stream().mapToLong(i -> i.get("updated_at").getAsLong()).max().orElse(0);
            if (last > 0) {
                Instant next = Instant.ofEpochSecond(last).plus(num(card, "interval_minutes"), ChronoUnit.MINUTES);
                if ("days".equals(str(card, "time_interval_accuracy"))) {
                    next = next.atOffset(ZoneOffset.UTC).truncatedTo(ChronoUnit.DAYS).toInstant();
                }
                if (next.getEpochSecond() > now) {
                    throw new BackendServer.ApiError(422, "The next stamp can be collected after " + next);
                }
            }
            JsonObject issuance = new JsonObject();
            issuance.addProperty("id", nextId[0]++);
            issuance.addProperty("is_cleared", false);
            issuance.addProperty("updated_at", now);
            list.add(issuance);
            return stampData(card, issuances, owner(call));
        });
        server.route("POST", stamp + "clear.json", call -> {
            JsonObject card = card(server, call);
            List<JsonObject> active = new ArrayList<>();
            for (JsonObject issuance : issuances.getOrDefault(owner(call) + "/" + card.get("id"), List.of())) {
                if (!issuance.get("is_cleared").getAsBoolean()) {
                    active.add(issuance);
                }
            }
            if (active.isEmpty() || !bool(card, "is_unlimited") && active.size() < card.get("quantity").getAsInt()) {
                throw new BackendServer.ApiError(422, "The card is not full yet");
            }
            long now = Instant.now().getEpochSecond();
            for (JsonObject issuance : active) {
                issuance.addProperty("is_cleared", true);
                issuance.addProperty("updated_at", now);
            }
            return stampData(card, issuances, owner(call));
        });
    }

    /** The signed-in user, else the device's session id. */
    private static String owner(BackendServer.Call call) {
        Long userId = AccountRoutes.currentUserId(call);
        if (userId != null) {
            return "user " + userId;
        }
        String session = call.query.get("session_id");
        if (session == null || session.isEmpty()) {
            throw new BackendServer.ApiError(422, "session_id is required");
        }
        return "session " + session;
    }

    private static JsonObject stampGadget(BackendServer server, BackendServer.Call call) {
        long id = call.id("gadget");
        for (JsonElement gadget : server.data.getAsJsonObject("content").getAsJsonArray("gadgets")) {
            JsonObject object = gadget.getAsJsonObject();
            if (object.get("id").getAsLong() == id && "stamp".equals(str(object, "key"))) {
                return object;
            }
        }
        throw new BackendServer.ApiError(404, "Stamp gadget " + id + " not found");
    }

    /** The card named by stamp_data_id, once the body's code matches its own. */
    private static JsonObject card(BackendServer server, BackendServer.Call call) {
        long id = call.queryLong("stamp_data_id", 0);
        for (JsonElement item : stampGadget(server, call).getAsJsonArray("items")) {
            JsonObject card = item.getAsJsonObject();
            if (card.get("id").getAsLong() == id) {
                JsonObject body = JsonParser.parseString(call.body == null || call.body.isBlank() ? "{}" : call.body).getAsJsonObject();
                JsonElement code = body.has("stamp_issuance") ? body.getAsJsonObject("stamp_issuance").get("code") : null;
                if (code == null || code.isJsonNull() || !code.getAsString().trim().equalsIgnoreCase(str(card, "code"))) {
                    throw new BackendServer.ApiError(422, "Wrong code");
                }
                return card;
            }
        }
        throw new BackendServer.ApiError(404, "Stamp card " + id + " not found");
    }

    private static JsonObject stampData(JsonObject card, Map<String, List<JsonObject>> issuances, String owner) {
        JsonObject out = new JsonObject();
        out.add("stamp_data", served(card, issuances, owner));
        return out;
    }

    private static JsonObject served(JsonObject card, Map<String, List<JsonObject>> issuances, String owner) {
        JsonObject out = card.deepCopy();
        JsonArray list = new JsonArray();
        issuances.getOrDefault(owner + "/" + card.get("id"), List.of()).forEach(i -> list.add(i.deepCopy()));
        out.add("issuances", list);
        return out;
    }

    private static String str(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static long num(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? 0 : value.getAsLong();
    }

    private static boolean bool(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }
}
