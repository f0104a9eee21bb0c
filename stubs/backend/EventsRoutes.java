// Part of the replacement for the app's backend server (see BackendServer): events, booking, forms and the email list.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

/**
 * Events: new and edited events go into the gadget's items (with photo URLs); attend requests are
 * kept per event and guest (the signed-in user's token, else the device uuid), "invited" at once
 * for auto-approved events, else "pending"; a guest may cancel his own request. Booking: bookings
 * are the booking gadget's items; a new one must not overlap them, else 422 with the next free
 * slot in error.details.base. Forms: results are kept after the gadget's mandatory fields are
 * checked. Email list: valid addresses are kept once each.
 */
public final class EventsRoutes {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Map<BackendServer, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    /** What this area of a server has recorded; tests read it. */
    public static final class State {
        final List<JsonObject> attends = new ArrayList<>();
        final Map<Long, byte[]> attendeePhotos = new HashMap<>();
        public final List<JsonObject> bookings = new ArrayList<>();
        public final List<Map<String, String>> formResults = new ArrayList<>();
        public final Set<String> emails = new LinkedHashSet<>();
        long nextId = 10_000;
    }

    public static State state(BackendServer server) {
        return STATES.get(server);
    }

    /** The settings the events gadget is served with; tests may change them before the app starts. */
    public static JsonObject eventsSettings(BackendServer server) {
        JsonObject events = null;
        for (JsonElement gadget : server.data.getAsJsonObject("content").getAsJsonArray("gadgets")) {
            events = "events".equals(gadget.getAsJsonObject().get("key").getAsString()) ? gadget.getAsJsonObject() : events;
        }
        if (!events.has("settings")) {
            events.add("settings", new JsonObject());
        }
        return events.getAsJsonObject("settings");
    }

    static void register(BackendServer server) {
        State state = new State();
        STATES.put(server, state);
        String gadget = BackendServer.APP + "/gadgets/{gadget}";

        server.route("POST", gadget + "/guestlist.json", call -> {
            JsonObject events = gadget(server, call, "events");
            JsonObject item = new JsonObject();
            item.addProperty("id", state.nextId++);
            item.addProperty("attends_count", 0);
            editEvent(item, call);
            events.getAsJsonArray("items").add(item);
            touch(events);
            return item;
        });
        server.route("PUT", gadget + "/guestlist/{item}.json", call -> {
            JsonObject events = gadget(server, call, "events");
            JsonObject item = item(events, call.id("item"));
            String type = call.headers.getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/")) {
                if (!call.body.contains("name=\"widget_guestlist_data[photo]\"")) {
                    throw new BackendServer.ApiError(422, "Photo is missing");
                }
                String url = server.baseUrl() + "/img/event-" + item.get("id").getAsLong() + "-" + state.nextId++ + ".png";
                JsonObject photo = new JsonObject();
                for (String size : new String[]{"original", "large", "small"}) {
                    photo.addProperty(size, url);
                }
                item.add("photo", photo);
            } else {
                editEvent(item, call);
            }
            touch(events);
            return item;
        });
        server.route("POST", gadget + "/events/create", call -> {
            JsonObject events = gadget(server, call, "events");
            Map<String, String> form = BackendServer.decodeForm(call.body);
            JsonObject event = item(events, parseLong(form.get("event[event_id]")));
            String guest = guest(call, form.get("event[uuid]"));
            String email = form.getOrDefault("event[attendee][email]", "").trim();
            String name = form.getOrDefault("event[attendee][fullname]", "").trim();
            if (name.isEmpty() || !EMAIL.matcher(email).matches()) {
                throw new BackendServer.ApiError(422, "Name and a valid email are required");
            }
            for (JsonObject attend : attends(state, event)) {
                if (guest.equals(attend.get("guest").getAsString()) && !isClosed(attend)) {
                    throw new BackendServer.ApiError(422, "You have already applied for this event");
                }
            }
            JsonObject attend = new JsonObject();
            long id = state.nextId++;
            attend.addProperty("id", id);
            attend.add("event_id", event.get("id"));
            attend.addProperty("guest", guest);
            attend.addProperty("email", email);
            attend.addProperty("fullname", name);
            attend.addProperty("message", form.getOrDefault("event[attendee][message]", ""));
            attend.addProperty("status", event.has("is_auto_approve") && event.get("is_auto_approve").getAsBoolean() ? "invited" : "pending");
            JsonObject photo = new JsonObject();
            String photoBase64 = form.get("event[attendee][photo_base64]");
            if (photoBase64 != null && !photoBase64.isEmpty()) {
                state.attendeePhotos.put(id, Base64.getMimeDecoder().decode(photoBase64));
                photo.addProperty("original", server.baseUrl() + BackendServer.APP + "/attendees/" + id + ".jpg");
            }
            attend.add("photo", photo);
            state.attends.add(attend);
            countParticipants(state, event);
            touch(events);
            return null;
        });
        server.route("GET", BackendServer.APP + "/attendees/{id}.jpg", call -> {
            byte[] photo = state.attendeePhotos.get(call.id("id"));
            if (photo == null) {
                throw new BackendServer.ApiError(404, "No photo");
            }
            return photo;
        });
        server.route("GET", gadget + "/events/check_status.json", call -> {
            JsonObject event = item(gadget(server, call, "events"), call.queryLong("id", 0));
            String guest = guest(call, call.query.get("uuid"));
            JsonArray list = new JsonArray();
            for (JsonObject attend : attends(state, event)) {
                if (guest.equals(attend.get("guest").getAsString())) {
                    list.add(served(attend, guest));
                }
            }
            return list;
        });
        server.route("GET", gadget + "/events/{event}/attends.json", call -> {
            JsonObject event = item(gadget(server, call, "events"), call.id("event"));
            String guest = guest(call, call.query.get("uuid"));
            JsonArray list = new JsonArray();
            for (JsonObject attend : attends(state, event)) {
                list.add(served(attend, guest));
            }
            JsonObject out = new JsonObject();
            out.addProperty("participants", countParticipants(state, event));
            out.add("attends", list);
            return out;
        });
        server.route("POST", gadget + "/events/refuse.json", call -> {
            JsonObject events = gadget(server, call, "events");
            Map<String, String> form = BackendServer.decodeForm(call.body);
            long id = parseLong(form.get("id"));
            String guest = guest(call, form.get("uuid"));
            for (JsonObject attend : state.attends) {
                if (attend.get("id").getAsLong() == id) {
                    if (!guest.equals(attend.get("guest").getAsString())) {
                        throw new BackendServer.ApiError(403, "This request is not yours");
                    }
                    attend.addProperty("status", "can_not_go");
                    countParticipants(state, item(events, attend.get("event_id").getAsLong()));
                    touch(events);
                    return new JsonObject();
                }
            }
            throw new BackendServer.ApiError(404, "Request " + id + " not found");
        });

        server.route("GET", gadget + "/booking/day.json", call -> {
            JsonObject booking = gadget(server, call, "booking");
            ZoneId zone = zone(server);
            LocalDate date = LocalDate.of((int) call.queryLong("year", 0), (int) call.queryLong("month", 0), (int) call.queryLong("day", 0));
            long from = date.atStartOfDay(zone).toEpochSecond();
            long to = date.plusDays(1).atStartOfDay(zone).toEpochSecond();
            JsonArray items = new JsonArray();
            for (JsonElement item : booking.getAsJsonArray("items")) {
                long start = item.getAsJsonObject().get("start_at").getAsLong();
                if (start >= from && start < to) {
                    items.add(item);
                }
            }
            JsonObject out = new JsonObject();
            out.add("items", items);
            return out;
        });
        server.route("POST", gadget + "/booking/create.json", call -> {
            JsonObject booking = gadget(server, call, "booking");
            JsonObject body = JsonParser.parseString(call.body).getAsJsonObject();
            JsonObject data = body.getAsJsonObject("widget_booking_data");
            if (data == null || text(data, "client_name").isEmpty() || !EMAIL.matcher(text(data, "client_email")).matches()) {
                throw new BackendServer.ApiError(422, "Name and a valid email are required");
            }
            JsonArray services = booking.has("booking_services") ? booking.getAsJsonArray("booking_services") : new JsonArray();
            int interval = services.size() > 0 ? services.get(0).getAsJsonObject().get("interval_minutes").getAsInt() : 60;
            int minutes = 0;
            JsonObject assignments = data.getAsJsonObject("service_assignments_attributes");
            if (assignments != null) {
                for (Map.Entry<String, JsonElement> entry : assignments.entrySet()) {
                    long serviceId = entry.getValue().getAsJsonObject().get("service_id").getAsLong();
                    JsonObject service = null;
                    for (JsonElement candidate : services) {
                        if (candidate.getAsJsonObject().get("id").getAsLong() == serviceId) {
                            service = candidate.getAsJsonObject();
                        }
                    }
                    if (service == null) {
                        throw new BackendServer.ApiError(422, "Unknown service " + serviceId);
                    }
                    minutes += service.get("interval_minutes").getAsInt();
                }
            }
            long length = 60L * (minutes > 0 ? minutes : interval);
            ZoneId zone = zone(server);
            ZonedDateTime start = ZonedDateTime.of(body.get("year").getAsInt(), body.get("month").getAsInt(), body.get("day").getAsInt(),
                    body.get("hour").getAsInt(), body.get("minutes").getAsInt(), 0, 0, zone);
            long begin = start.toEpochSecond();
            if (overlaps(booking, begin, begin + length)) {
                long next = begin;
                do {
                    next += 60L * interval;
                } while (overlaps(booking, next, next + length));
                BackendServer.ApiError error = new BackendServer.ApiError(422, "This interval is not available");
                JsonObject details = new JsonObject();
                JsonArray base = new JsonArray();
                base.add("Next available slot is " + DateTimeFormatter.ofPattern("dd MMM HH:mm", Locale.US)
                        .format(Instant.ofEpochSecond(next).atZone(zone)));
                details.add("base", base);
                error.body.getAsJsonObject("error").add("details", details);
                throw error;
            }
            JsonObject item = new JsonObject();
            item.addProperty("id", state.nextId++);
            item.addProperty("start_at", begin);
            item.addProperty("end_at", begin + length);
            item.add("client", data);
            if (body.has("request")) {
                item.add("request", body.get("request"));
            }
            booking.getAsJsonArray("items").add(item);
            state.bookings.add(item);
            touch(booking);
            return null;
        });

        server.route("POST", gadget + "/form_editor/create_result.json", call -> {
            JsonObject form = gadget(server, call, "form_editor");
            Map<String, String> fields = BackendServer.decodeForm(call.body);
            for (JsonElement element : form.getAsJsonArray("items")) {
                JsonObject field = element.getAsJsonObject();
                if (flag(field, "is_mandatory") && !flag(field, "is_conditional")) {
                    String key = "field[" + field.get("id").getAsLong() + "]";
                    boolean filled = false;
                    for (Map.Entry<String, String> entry : fields.entrySet()) {
                        filled |= entry.getKey().startsWith(key) && !entry.getValue().trim().isEmpty();
                    }
                    if (!filled) {
                        throw new BackendServer.ApiError(422, field.get("title").getAsString() + " can't be blank");
                    }
                }
            }
            state.formResults.add(fields);
            return null;
        });

        server.route("POST", gadget + "/email/datas.json", call -> {
            gadget(server, call, "email");
            String email = BackendServer.decodeForm(call.body).getOrDefault("email_data[email]", "").trim();
            if (!EMAIL.matcher(email).matches()) {
                throw new BackendServer.ApiError(422, "Email is invalid");
            }
            if (!state.emails.add(call.params.get("gadget") + " " + email.toLowerCase(Locale.ROOT))) {
                throw new BackendServer.ApiError(422, "Email has already been subscribed");
            }
            return null;
        });
    }

    private static JsonObject gadget(BackendServer server, BackendServer.Call call, String key) {
        long id = call.id("gadget");
        for (JsonElement element : server.data.getAsJsonObject("content").getAsJsonArray("gadgets")) {
            JsonObject gadget = element.getAsJsonObject();
            if (gadget.get("id").getAsLong() == id && key.equals(gadget.get("key").getAsString())) {
                if (!gadget.has("items")) {
                    gadget.add("items", new JsonArray());
                }
                return gadget;
            }
        }
        throw new BackendServer.ApiError(404, "No " + key + " gadget " + id);
    }

    private static JsonObject item(JsonObject gadget, long id) {
        for (JsonElement element : gadget.getAsJsonArray("items")) {
            if (element.getAsJsonObject().get("id").getAsLong() == id) {
                return element.getAsJsonObject();
            }
        }
        throw new BackendServer.ApiError(404, "Item " + id + " not found");
    }

    /** A changed gadget gets a new updated_at, so the app's sync fetches it again. */
    private static void touch(JsonObject gadget) {
        gadget.addProperty("updated_at", Math.max(Instant.now().getEpochSecond(), gadget.get("updated_at").getAsLong() + 1));
    }

    private static void editEvent(JsonObject item, BackendServer.Call call) {
        JsonObject data = JsonParser.parseString(call.body).getAsJsonObject().getAsJsonObject("widget_guestlist_data");
        if (data == null || text(data, "name").isEmpty() || !data.has("start_at")) {
            throw new BackendServer.ApiError(422, "Name and start time are required");
        }
        item.add("name", data.get("name"));
        item.add("start_at", data.get("start_at"));
        item.addProperty("is_auto_approve", data.has("auto_approve") && data.get("auto_approve").getAsBoolean());
        for (String field : new String[]{"address", "description", "latitude", "longitude"}) {
            if (data.has(field)) {
                item.add(field, data.get(field));
            }
        }
    }

    private static String guest(BackendServer.Call call, String uuid) {
        String authorization = call.headers.getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Token ")) {
            return authorization;
        }
        if (uuid == null || uuid.isEmpty()) {
            throw new BackendServer.ApiError(422, "uuid is required");
        }
        return "uuid " + uuid;
    }

    private static List<JsonObject> attends(State state, JsonObject event) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject attend : state.attends) {
            if (attend.get("event_id").getAsLong() == event.get("id").getAsLong()) {
                list.add(attend);
            }
        }
        return list;
    }

    private static boolean isClosed(JsonObject attend) {
        String status = attend.get("status").getAsString();
        return status.equals("refused") || status.equals("can_not_go");
    }

    /** The invited guests, also stored as the event's attends_count. */
    private static int countParticipants(State state, JsonObject event) {
        int count = 0;
        for (JsonObject attend : attends(state, event)) {
            count += "invited".equals(attend.get("status").getAsString()) ? 1 : 0;
        }
        event.addProperty("attends_count", count);
        return count;
    }

    private static JsonObject served(JsonObject attend, String guest) {
        JsonObject out = attend.deepCopy();
        out.remove("guest");
        out.addProperty("is_invited", "invited".equals(attend.get("status").getAsString()));
        out.addProperty("is_i", guest.equals(attend.get("guest").getAsString()));
        return out;
    }

    private static boolean overlaps(JsonObject booking, long begin, long end) {
        for (JsonElement element : booking.getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject();
            if (begin < item.get("end_at").getAsLong() && end > item.get("start_at").getAsLong()) {
                return true;
            }
        }
        return false;
    }

    private static ZoneId zone(BackendServer server) {
        JsonElement timezone = server.data.getAsJsonObject("content").get("timezone");
        return timezone == null || timezone.isJsonNull() ? ZoneId.of("UTC") : ZoneId.of(timezone.getAsString());
    }

    private static String text(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString().trim();
    }

    private static boolean flag(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new BackendServer.ApiError(422, "Not a number: " + value);
        }
    }
}
