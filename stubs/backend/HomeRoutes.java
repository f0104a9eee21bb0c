// Part of the replacement for the app's backend server (see BackendServer): push registration and other home-screen calls.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class HomeRoutes {

    private static final Map<BackendServer, List<JsonObject>> DEVICES = Collections.synchronizedMap(new WeakHashMap<>());

    static void register(BackendServer server) {
        List<JsonObject> devices = new ArrayList<>();
        DEVICES.put(server, devices);
        server.route("POST", "/pm_api/gcm_registration", call -> registerDevice(call, devices));
    }

    /** The devices registered for pushes on this server: {registration_id, device_id, platform, token}. */
    public static List<JsonObject> devices(BackendServer server) {
        synchronized (server) {
            return new ArrayList<>(DEVICES.get(server));
        }
    }

    /** A sign-in that sends android_device {registration_id, device_id} ties that registered device to the new token. */
    static void signedIn(BackendServer server, JsonObject androidDevice, String token) {
        for (JsonObject device : DEVICES.get(server)) {
            if (device.get("device_id").getAsString().equals(text(androidDevice, "device_id"))
                    && device.get("registration_id").getAsString().equals(text(androidDevice, "registration_id"))) {
                device.addProperty("token", token);
            }
        }
    }

    /** The live gadget list the server sends, for tests that change or remove gadgets. */
    public static JsonArray gadgets(BackendServer server) {
        return server.data.getAsJsonObject("content").getAsJsonArray("gadgets");
    }

    /**
     * registerForPushes, a JSON-RPC 2.0 call: method "register" with params registration_id and
     * device_id. A device registers once; a new id for the same device replaces its old one.
     * Failures come as JSON-RPC errors in a 200 reply.
     */
    private static JsonElement registerDevice(BackendServer.Call call, List<JsonObject> devices) {
        JsonObject request;
        try {
            request = JsonParser.parseString(call.body).getAsJsonObject();
        } catch (RuntimeException e) {
            return rpcReply(null, null, -32700, "Parse error");
        }
        JsonElement id = request.get("id");
        if (!request.has("method") || !"register".equals(request.get("method").getAsString())) {
            return rpcReply(id, null, -32601, "Method not found");
        }
        JsonObject params = request.has("params") && request.get("params").isJsonObject() ? request.getAsJsonObject("params") : new JsonObject();
        String registrationId = text(params, "registration_id");
        String deviceId = text(params, "device_id");
        if (registrationId.isEmpty() || deviceId.isEmpty()) {
            return rpcReply(id, null, -32602, "registration_id and device_id are required");
        }
        JsonObject device = new JsonObject();
        device.addProperty("registration_id", registrationId);
        device.addProperty("device_id", deviceId);
        device.addProperty("platform", text(params, "platform"));
        String authorization = call.headers.getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Token ")) {
            device.addProperty("token", authorization.substring("Token ".length()));
        }
        devices.removeIf(old -> deviceId.equals(old.get("device_id").getAsString()));
        devices.add(device);
        JsonObject result = new JsonObject();
        result.addProperty("registered", true);
        return rpcReply(id, result, 0, null);
    }

    private static JsonObject rpcReply(JsonElement id, JsonObject result, int errorCode, String errorMessage) {
        JsonObject reply = new JsonObject();
        reply.addProperty("jsonrpc", "2.0");
        if (errorMessage == null) {
            reply.add("result", result);
        } else {
            JsonObject error = new JsonObject();
            error.addProperty("code", errorCode);
            error.addProperty("message", errorMessage);
            reply.add("error", error);
        }
        reply.add("id", id);
        return reply;
    }

    private static String text(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString().trim();
    }
}
