// Part of the replacement for the app's backend server (see BackendServer): the account state a
// user sees only outside the app (reset codes sent by e-mail, captcha images) and points granted by
// the shop owner, readable and settable by tests.
package backend;

import com.google.gson.JsonObject;

import java.util.List;

public final class AccountState {

    private AccountState() {
    }

    /** The pending password-reset code of the user with this email, login or phone. */
    public static String resetCode(BackendServer server, String login) {
        return AccountRoutes.resetCode(server, login);
    }

    /** The text of the captcha issued last and not yet used. */
    public static String lastCaptchaText(BackendServer server) {
        return AccountRoutes.lastCaptchaText(server);
    }

    /** Sets the points of the user with this email, login or phone at a take-away gadget. */
    public static void setPoints(BackendServer server, String login, long gadgetId, int points) {
        AccountRoutes.setPoints(server, login, gadgetId, points);
    }

    /** Makes the user with this email, login or phone a team member of the app, or not. */
    public static void setTeamMember(BackendServer server, String login, boolean member) {
        AccountRoutes.setTeamMember(server, login, member);
    }

    /** The stored access requests, each {email}. */
    public static List<JsonObject> accessRequests(BackendServer server) {
        return AccountRoutes.accessRequests(server);
    }
}
