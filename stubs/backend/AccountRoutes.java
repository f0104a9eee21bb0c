// Part of the replacement for the app's backend server (see BackendServer): accounts, sessions, profile, points, delivery addresses.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.imageio.ImageIO;

/**
 * Users with PBKDF2-hashed passwords and profile fields, tokens issued on sign-in and sign-up and
 * read from the "Authorization: Token ..." header, SMS confirmation and password-reset codes (not
 * sent anywhere; tests read them through the package-private accessors), captchas and access
 * requests, linked social accounts, loyalty points per take-away gadget and delivery addresses.
 * A user needs SMS confirmation when the status flag "is_sms_confirmation" is set and the user has
 * a phone.
 */
final class AccountRoutes {

    private static final String USERS = BackendServer.APP + "/end_users";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<BackendServer, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private static final class User {
        final long id;
        byte[] salt;
        byte[] hash;
        final JsonObject profile = new JsonObject();
        final Map<Long, String> customFields = new HashMap<>();
        final Map<String, JsonObject> socials = new LinkedHashMap<>();
        final Map<Long, Integer> points = new LinkedHashMap<>();
        final Map<Long, JsonObject> locations = new LinkedHashMap<>();
        byte[] avatar;
        boolean phoneConfirmed;
        boolean teamMember;
        String smsCode;
        String resetCode;

        User(long id) {
            this.id = id;
        }
    }

    private static final class State {
        final BackendServer server;
        final Map<Long, User> users = new LinkedHashMap<>();
        final Map<String, Long> tokens = new HashMap<>();
        final Map<String, String> captchas = new LinkedHashMap<>();
        final List<JsonObject> accessRequests = new ArrayList<>();
        long lastUserId;
        long lastLocationId;

        State(BackendServer server) {
            this.server = server;
        }
    }

    static void register(BackendServer server) {
        State s = new State(server);
        STATES.put(server, s);
        server.route("POST", USERS + "/signup.json", call -> signUp(s, call));
        server.route("POST", USERS + "/signin.json", call -> signIn(s, call));
        server.route("GET", USERS + "/me.json", call -> userJson(s, user(s, call), null));
        server.route("PUT", USERS + "/me/update.json", call -> update(s, call));
        server.route("PUT", USERS + "/me/change_password.json", call -> changePassword(s, call));
        server.route("GET", USERS + "/me/check.json", call -> check(s, call));
        server.route("POST", USERS + "/me/confirm.json", call -> {
            newSmsCode(user(s, call));
            return null;
        });
        server.route("POST", USERS + "/me/confirm/sms.json", call -> confirmSms(s, call));
        server.route("POST", USERS + "/forgot_password.json", call -> forgotPassword(s, call));
        server.route("POST", USERS + "/reset_password.json", call -> resetPassword(s, call));
        server.route("POST", USERS + "/request_access.json", call -> requestAccess(s, call));
        server.route("GET", "/api_captcha/new.json", call -> newCaptcha(s));
        server.route("GET", "/api_captcha/{key}.png", call -> captchaImage(s, call.params.get("key")));
        server.route("GET", "/avatars/{id}.jpg", call -> avatar(s, call));
        server.route("PUT", USERS + "/authentications/link/{provider}.json", call -> link(s, call));
        server.route("DELETE", USERS + "/authentications/unlink/{provider}.json", call -> unlink(s, call));
        server.route("GET", USERS + "/locations.json", call -> {
            JsonArray list = new JsonArray();
            user(s, call).locations.values().forEach(list::add);
            return list;
        });
        server.route("POST", USERS + "/locations.json", call -> saveLocation(s, user(s, call), ++s.lastLocationId, call));
        server.route("PUT", USERS + "/locations/{id}.json", call -> saveLocation(s, user(s, call), location(s, call).get("id").getAsLong(), call));
        server.route("DELETE", USERS + "/locations/{id}.json", call -> user(s, call).locations.remove(location(s, call).get("id").getAsLong()));
    }

    // ---------------------------------------------------------------- helpers for other routes

    /** The signed-in user's id, or null for an anonymous call or an unknown token. */
    static Long currentUserId(BackendServer.Call call) {
        String token = token(call);
        if (token == null) {
            return null;
        }
        synchronized (STATES) {
            for (State s : STATES.values()) {
                Long id = s.tokens.get(token);
                if (id != null) {
                    return id;
                }
            }
        }
        return null;
    }

    /**
     * Changes the signed-in user's points at a take-away gadget by delta and returns the new
     * balance; a balance below zero is refused with 422.
     */
    static int addPoints(BackendServer server, BackendServer.Call call, long gadgetId, int delta) {
        return addPoints(server, user(STATES.get(server), call).id, gadgetId, delta);
    }

    /** As above, for the user with this id. */
    static int addPoints(BackendServer server, long userId, long gadgetId, int delta) {
        User user = STATES.get(server).users.get(userId);
        int balance = user.points.getOrDefault(gadgetId, 0) + delta;
        if (balance < 0) {
            throw new BackendServer.ApiError(422, "Not enough points");
        }
        user.points.put(gadgetId, balance);
        return balance;
    }

    // ---------------------------------------------------------------- readable by tests

    /** The last SMS confirmation code sent to the user with this email, login or phone. */
    static String smsCode(BackendServer server, String login) {
        return find(STATES.get(server), login).smsCode;
    }

    /** The pending password-reset code of the user with this email, login or phone. */
    static String resetCode(BackendServer server, String login) {
        return find(STATES.get(server), login).resetCode;
    }

    /** The text of the captcha with this key. */
    static String captchaText(BackendServer server, String key) {
        return STATES.get(server).captchas.get(key);
    }

    /** The text of the captcha issued last and not yet used. */
    static String lastCaptchaText(BackendServer server) {
        String last = null;
        for (String text : STATES.get(server).captchas.values()) {
            last = text;
        }
        return last;
    }

    /** Sets the points of the user with this email, login or phone at a take-away gadget. */
    static void setPoints(BackendServer server, String login, long gadgetId, int points) {
        find(STATES.get(server), login).points.put(gadgetId, points);
    }

    /** Makes the user with this email, login or phone a member of the app's team (or not). */
    static void setTeamMember(BackendServer server, String login, boolean member) {
        find(STATES.get(server), login).teamMember = member;
    }

    /** The stored access requests, each {email}. */
    static List<JsonObject> accessRequests(BackendServer server) {
        return STATES.get(server).accessRequests;
    }

    // ---------------------------------------------------------------- handlers

    private static Object signUp(State s, BackendServer.Call call) {
        JsonObject status = s.server.status();
        if (!bool(status, "can_register")) {
            throw new BackendServer.ApiError(403, "Registration is closed");
        }
        JsonObject fields = object(body(call), "end_user");
        JsonObject details = new JsonObject();
        String password = str(fields, "password");
        if (password == null || password.length() < 6) {
            detail(details, "password", "is too short (minimum is 6 characters)");
        }
        for (JsonElement element : status.getAsJsonArray("end_user_fields")) {
            JsonObject field = element.getAsJsonObject();
            String key = str(field, "key");
            if (!bool(field, "is_obligatory")) {
                continue;
            }
            for (String name : "name".equals(key) ? new String[]{"first_name", "last_name"} : new String[]{key}) {
                if (blank(str(fields, name))) {
                    detail(details, name, "can't be blank");
                }
            }
        }
        for (JsonElement element : status.getAsJsonArray("custom_fields")) {
            JsonObject field = element.getAsJsonObject();
            JsonObject values = object(fields, "custom_fields");
            if (bool(field, "is_obligatory") && blank(str(values, str(field, "id")))) {
                detail(details, str(field, "title"), "can't be blank");
            }
        }
        if (blank(str(fields, "email")) && blank(str(fields, "phone")) && blank(str(fields, "login"))) {
            detail(details, "base", "An email, login or phone is needed");
        }
        checkUnique(s, null, fields, details);
        if (!bool(fields, "privacy_policy_accepted")) {
            detail(details, "base", "The privacy policy must be accepted");
        }
        failIfAny(details);
        User user = new User(++s.lastUserId);
        s.users.put(user.id, user);
        setPassword(user, password);
        applyProfile(s, user, fields);
        if (fields.has("authentications")) {
            for (JsonElement social : fields.getAsJsonArray("authentications")) {
                linkSocial(s, user, social.getAsJsonObject());
            }
        }
        if (needsSms(s, user)) {
            newSmsCode(user);
        }
        return userJson(s, user, issueToken(s, user));
    }

    private static Object signIn(State s, BackendServer.Call call) {
        JsonObject body = body(call);
        User user = null;
        JsonObject social = object(body, "authentication");
        if (social.size() > 0) {
            for (User candidate : s.users.values()) {
                JsonObject linked = candidate.socials.get(str(social, "provider"));
                if (linked != null && str(social, "uid") != null && str(social, "uid").equals(str(linked, "uid"))
                        && !blank(str(social, "token"))) {
                    user = candidate;
                    linked.add("token", social.get("token"));
                }
            }
            if (user == null) {
                throw new BackendServer.ApiError(400, "No account is linked to this " + str(social, "provider") + " account");
            }
        } else {
            String login = str(body, "login");
            user = login == null ? null : findOrNull(s, login);
            if (user == null || !passwordMatches(user, str(body, "password"))) {
                throw new BackendServer.ApiError(422, "Invalid login or password");
            }
        }
        String token = issueToken(s, user);
        HomeRoutes.signedIn(s.server, object(body, "android_device"), token);
        if (needsSms(s, user)) {
            BackendServer.ApiError error = new BackendServer.ApiError(422, "The phone number is not confirmed");
            error.body.addProperty("token", token);
            throw error;
        }
        return userJson(s, user, token);
    }

    private static Object update(State s, BackendServer.Call call) {
        User user = user(s, call);
        JsonObject fields = object(body(call), "end_user");
        JsonObject details = new JsonObject();
        checkUnique(s, user, fields, details);
        failIfAny(details);
        String oldPhone = str(user.profile, "phone");
        applyProfile(s, user, fields);
        if (oldPhone != null && !oldPhone.equals(str(user.profile, "phone"))) {
            user.phoneConfirmed = false;
            newSmsCode(user);
        }
        return userJson(s, user, token(call));
    }

    private static Object changePassword(State s, BackendServer.Call call) {
        User user = user(s, call);
        JsonObject password = object(body(call), "password");
        if (!passwordMatches(user, str(password, "current"))) {
            throw new BackendServer.ApiError(403, "The current password is wrong");
        }
        String newPassword = str(password, "new");
        if (newPassword == null || newPassword.length() < 6) {
            throw new BackendServer.ApiError(422, "The new password is too short (minimum is 6 characters)");
        }
        setPassword(user, newPassword);
        return null;
    }

    private static Object check(State s, BackendServer.Call call) {
        Long id = s.tokens.get(token(call));
        if (id == null) {
            throw new BackendServer.ApiError(404, "User not found");
        }
        if (needsSms(s, s.users.get(id))) {
            throw new BackendServer.ApiError(422, "The phone number is not confirmed");
        }
        JsonObject out = new JsonObject();
        out.addProperty("exist", true);
        return out;
    }

    private static Object confirmSms(State s, BackendServer.Call call) {
        User user = user(s, call);
        String code = str(body(call), "token");
        if (user.smsCode == null || !user.smsCode.equals(code)) {
            throw new BackendServer.ApiError(422, "The confirmation code is wrong");
        }
        user.phoneConfirmed = true;
        user.smsCode = null;
        return null;
    }

    private static Object forgotPassword(State s, BackendServer.Call call) {
        JsonObject fields = object(body(call), "end_user");
        String login = str(fields, "email") != null ? str(fields, "email") : str(fields, "phone");
        User user = login == null ? null : findOrNull(s, login);
        if (user == null) {
            throw new BackendServer.ApiError(404, "No user with " + (login == null ? "this login" : login));
        }
        user.resetCode = digits(4);
        return null;
    }

    private static Object resetPassword(State s, BackendServer.Call call) {
        JsonObject fields = object(body(call), "end_user");
        String code = str(fields, "code");
        String phone = str(fields, "phone");
        User user = null;
        for (User candidate : s.users.values()) {
            if (candidate.resetCode != null && candidate.resetCode.equals(code)
                    && (phone == null || samePhone(phone, str(candidate.profile, "phone")))) {
                user = candidate;
            }
        }
        if (user == null) {
            throw new BackendServer.ApiError(422, "The code is wrong or has expired");
        }
        String password = str(fields, "password");
        if (password == null || password.length() < 6) {
            throw new BackendServer.ApiError(422, "The password is too short (minimum is 6 characters)");
        }
        setPassword(user, password);
        user.resetCode = null;
        return null;
    }

    private static Object newCaptcha(State s) {
        String key = UUID.randomUUID().toString();
        StringBuilder text = new StringBuilder();
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        for (int i = 0; i < 5; i++) {
            text.append(letters.charAt(RANDOM.nextInt(letters.length())));
        }
        s.captchas.put(key, text.toString());
        JsonObject out = new JsonObject();
        out.addProperty("captcha_key", key);
        out.addProperty("captcha_url", s.server.baseUrl() + "/api_captcha/" + key + ".png");
        return out;
    }

    private static Object captchaImage(State s, String key) throws IOException {
        String text = s.captchas.get(key);
        if (text == null) {
            throw new BackendServer.ApiError(404, "No captcha " + key);
        }
        BufferedImage image = new BufferedImage(160, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 160, 50);
        g.setColor(Color.DARK_GRAY);
        for (int i = 0; i < 8; i++) {
            g.drawLine(RANDOM.nextInt(160), RANDOM.nextInt(50), RANDOM.nextInt(160), RANDOM.nextInt(50));
        }
        try {
            g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 30));
            g.drawString(text, 20, 36);
        } catch (Error | RuntimeException noFonts) {
            // a machine without fonts gets the noise only
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static Object requestAccess(State s, BackendServer.Call call) {
        JsonObject body = body(call);
        String expected = s.captchas.get(str(body, "captcha_key"));
        if (expected == null || !expected.equalsIgnoreCase(String.valueOf(str(body, "captcha")).trim())) {
            throw new BackendServer.ApiError(422, "The captcha is wrong");
        }
        String email = str(body, "email");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new BackendServer.ApiError(422, "The email is not valid");
        }
        s.captchas.remove(str(body, "captcha_key"));
        JsonObject request = new JsonObject();
        request.addProperty("email", email);
        s.accessRequests.add(request);
        return new JsonObject();
    }

    private static Object avatar(State s, BackendServer.Call call) {
        User user = s.users.get(Long.parseLong(call.params.get("id").replaceAll("-.*", "")));
        if (user == null || user.avatar == null) {
            throw new BackendServer.ApiError(404, "No avatar");
        }
        return user.avatar;
    }

    private static Object link(State s, BackendServer.Call call) {
        User user = user(s, call);
        JsonObject social = body(call);
        social.addProperty("provider", call.params.get("provider"));
        if (blank(str(social, "uid")) || blank(str(social, "token"))) {
            throw new BackendServer.ApiError(422, "The " + call.params.get("provider") + " account is missing");
        }
        linkSocial(s, user, social);
        return social;
    }

    private static Object unlink(State s, BackendServer.Call call) {
        JsonObject removed = user(s, call).socials.remove(call.params.get("provider"));
        if (removed == null) {
            throw new BackendServer.ApiError(404, "No " + call.params.get("provider") + " account is linked");
        }
        return removed;
    }

    private static JsonObject location(State s, BackendServer.Call call) {
        JsonObject location = user(s, call).locations.get(call.id("id"));
        if (location == null) {
            throw new BackendServer.ApiError(404, "Delivery address " + call.params.get("id") + " not found");
        }
        return location;
    }

    private static Object saveLocation(State s, User user, long id, BackendServer.Call call) {
        JsonObject location = body(call);
        if (blank(str(location, "address")) && blank(str(location, "title"))) {
            throw new BackendServer.ApiError(422, "An address is needed");
        }
        location.addProperty("id", id);
        user.locations.put(id, location);
        return location;
    }

    // ---------------------------------------------------------------- users and sessions

    private static User user(State s, BackendServer.Call call) {
        Long id = s.tokens.get(token(call));
        if (id == null) {
            throw new BackendServer.ApiError(401, "Please sign in");
        }
        return s.users.get(id);
    }

    private static String token(BackendServer.Call call) {
        String header = call.headers == null ? null : call.headers.getFirst("Authorization");
        return header != null && header.startsWith("Token ") ? header.substring(6).trim() : null;
    }

    private static String issueToken(State s, User user) {
        String token = UUID.randomUUID().toString();
        s.tokens.put(token, user.id);
        return token;
    }

    private static User find(State s, String login) {
        User user = findOrNull(s, login);
        if (user == null) {
            throw new IllegalArgumentException("No user " + login);
        }
        return user;
    }

    /** The user whose email or login (ignoring case) or phone (ignoring all but digits) is this. */
    private static User findOrNull(State s, String login) {
        for (User user : s.users.values()) {
            if (login.equalsIgnoreCase(str(user.profile, "email")) || login.equalsIgnoreCase(str(user.profile, "login"))
                    || samePhone(login, str(user.profile, "phone"))) {
                return user;
            }
        }
        return null;
    }

    private static boolean samePhone(String a, String b) {
        String digitsA = a == null ? "" : a.replaceAll("\\D", "");
        return !digitsA.isEmpty() && b != null && digitsA.equals(b.replaceAll("\\D", ""));
    }

    private static boolean needsSms(State s, User user) {
        return bool(s.server.status(), "is_sms_confirmation") && !blank(str(user.profile, "phone")) && !user.phoneConfirmed;
    }

    private static void newSmsCode(User user) {
        user.smsCode = digits(4);
    }

    private static void checkUnique(State s, User self, JsonObject fields, JsonObject details) {
        for (String key : new String[]{"email", "login", "phone"}) {
            String value = str(fields, key);
            User other = blank(value) ? null : findOrNull(s, value);
            if (other != null && other != self) {
                detail(details, key, "has already been taken");
            }
        }
    }

    private static void linkSocial(State s, User user, JsonObject social) {
        String provider = str(social, "provider");
        for (User other : s.users.values()) {
            JsonObject linked = other.socials.get(provider);
            if (other != user && linked != null && String.valueOf(str(social, "uid")).equals(str(linked, "uid"))) {
                throw new BackendServer.ApiError(422, "This " + provider + " account is linked to another user");
            }
        }
        JsonObject copy = new JsonObject();
        copy.addProperty("provider", provider);
        copy.add("uid", social.get("uid"));
        copy.add("token", social.get("token"));
        user.socials.put(provider, copy);
    }

    private static void applyProfile(State s, User user, JsonObject fields) {
        for (String key : new String[]{"email", "login", "first_name", "last_name", "phone", "address", "zip", "city",
                "contact_email", "birthdate", "female", "country_id"}) {
            if (fields.has(key) && !fields.get(key).isJsonNull()) {
                user.profile.add(key, fields.get(key));
            }
        }
        if (fields.has("custom_fields") && fields.get("custom_fields").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : fields.getAsJsonObject("custom_fields").entrySet()) {
                user.customFields.put(Long.parseLong(entry.getKey()), entry.getValue().getAsString());
            }
        }
        String image = str(fields, "profile_image");
        if (!blank(image)) {
            try {
                user.avatar = Base64.getMimeDecoder().decode(image);
            } catch (IllegalArgumentException e) {
                throw new BackendServer.ApiError(422, "The profile image is not valid base64");
            }
        }
    }

    private static JsonObject userJson(State s, User user, String token) {
        JsonObject out = user.profile.deepCopy();
        out.addProperty("id", user.id);
        if (token != null) {
            out.addProperty("token", token);
        }
        long countryId = out.has("country_id") ? out.get("country_id").getAsLong() : 0;
        for (JsonElement country : s.server.data.getAsJsonArray("countries")) {
            if (country.getAsJsonObject().get("id").getAsLong() == countryId) {
                out.add("country_name", country.getAsJsonObject().get("name"));
            }
        }
        if (user.avatar != null) {
            JsonObject avatar = new JsonObject();
            String url = s.server.baseUrl() + "/avatars/" + user.id + "-" + user.avatar.length + ".jpg";
            for (String size : new String[]{"original", "large", "small", "tablet"}) {
                avatar.addProperty(size, url);
            }
            out.add("avatar", avatar);
        }
        JsonArray customFields = new JsonArray();
        for (JsonElement element : s.server.status().getAsJsonArray("custom_fields")) {
            JsonObject field = element.getAsJsonObject().deepCopy();
            String value = user.customFields.get(field.get("id").getAsLong());
            if (value != null) {
                field.addProperty("value", value);
                customFields.add(field);
            }
        }
        out.add("custom_fields", customFields);
        JsonArray pointDetails = new JsonArray();
        int total = 0;
        for (Map.Entry<Long, Integer> entry : user.points.entrySet()) {
            JsonObject detail = new JsonObject();
            detail.addProperty("gadget_id", entry.getKey());
            detail.addProperty("available", entry.getValue());
            pointDetails.add(detail);
            total += entry.getValue();
        }
        out.add("point_details", pointDetails);
        out.addProperty("total_points", total);
        out.addProperty("locations_count", user.locations.size());
        out.addProperty("is_team_member", user.teamMember);
        out.addProperty("is_sms_confirmation", needsSms(s, user));
        JsonArray socials = new JsonArray();
        for (JsonObject social : user.socials.values()) {
            JsonObject shown = social.deepCopy();
            shown.remove("token");
            socials.add(shown);
        }
        out.add("authentications", socials);
        return out;
    }

    // ---------------------------------------------------------------- passwords

    private static void setPassword(User user, String password) {
        user.salt = new byte[16];
        RANDOM.nextBytes(user.salt);
        user.hash = hash(password, user.salt);
    }

    private static boolean passwordMatches(User user, String password) {
        return password != null && user.hash != null && MessageDigest.isEqual(user.hash, hash(password, user.salt));
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10_000, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- JSON helpers

    private static JsonObject body(BackendServer.Call call) {
        try {
            JsonElement body = JsonParser.parseString(call.body == null || call.body.isBlank() ? "{}" : call.body);
            if (body.isJsonObject()) {
                return body.getAsJsonObject();
            }
        } catch (RuntimeException e) {
            // answered below
        }
        throw new BackendServer.ApiError(400, "The body must be a JSON object");
    }

    private static JsonObject object(JsonObject parent, String name) {
        JsonElement value = parent.get(name);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    private static String str(JsonObject object, String name) {
        JsonElement value = name == null ? null : object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean bool(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    private static String digits(int count) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < count; i++) {
            code.append(RANDOM.nextInt(10));
        }
        return code.toString();
    }

    private static void detail(JsonObject details, String field, String message) {
        if (!details.has(field)) {
            details.add(field, new JsonArray());
        }
        details.getAsJsonArray(field).add(message);
    }

    private static void failIfAny(JsonObject details) {
        if (details.size() > 0) {
            BackendServer.ApiError error = new BackendServer.ApiError(422, "The form has errors");
            error.body.getAsJsonObject("error").add("details", details);
            throw error;
        }
    }
}
