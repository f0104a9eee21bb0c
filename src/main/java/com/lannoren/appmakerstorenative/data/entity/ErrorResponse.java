package com.lannoren.appmakerstorenative.data.entity;

import android.app.Activity;
import android.text.TextUtils;

import com.lannoren.appmakerstorenative.utils.Toaster;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Error body of a failed call: {"error":{"message":..., "details":{"base":[...], "<field>":[...]}},
 * "token":...}. Some calls also return it as their success body.
 */
public class ErrorResponse {

    /**
     * Null only until getFromRetrofitError fills it, which it always does before returning.
     */
    public ErrorInfo error;

    /**
     * Sent with a 422 on sign-in when the phone still has to be confirmed.
     */
    public String token;

    /**
     * One line per message found under error.details, filled by getFromRetrofitError.
     */
    private transient List<String> mDetailLines;

    /**
     * Builds an error with only a message; no detail lines are attached.
     */
    public ErrorResponse(String message) {
        error = new ErrorInfo();
        error.message = message;
    }

    /**
     * Reads the error body of the response. Never returns null: a missing or unreadable body gives
     * an error carrying the Retrofit message.
     */
    public static ErrorResponse getFromRetrofitError(RetrofitError retrofitError) {
        ErrorResponse errorResponse = null;
        JsonObject root = null;
        Response response = retrofitError.getResponse();
        if (response != null && response.getBody() != null) {
            try {
                // The body stream can be read once; it is closed in the finally even when parsing
                // fails.
                Reader reader = new InputStreamReader(response.getBody().in(), "UTF-8");
                try {
                    Gson gson = new Gson();
                    // Parsed to a tree first, so the same JSON gives both the typed object and the
                    // detail lines.
                    root = gson.fromJson(reader, JsonObject.class);
                    if (root != null) {
                        errorResponse = gson.fromJson(root, ErrorResponse.class);
                    }
                } finally {
                    reader.close();
                }
            } catch (Exception e) {
                // not a JSON object: falls back to the Retrofit message below
                errorResponse = null;
                // Clearing root too means a body that parsed but failed mapping adds no detail
                // lines.
                root = null;
            }
        }

        if (errorResponse == null) {
            errorResponse = new ErrorResponse(retrofitError.getMessage());
        } else if (errorResponse.error == null || errorResponse.error.message == null) {
            // Reuses the parsed ErrorInfo so its details survive.
            ErrorInfo info = errorResponse.error != null ? errorResponse.error : new ErrorInfo();
            info.message = retrofitError.getMessage();
            errorResponse.error = info;
        }

        // Only set for a JSON object body; otherwise mDetailLines stays null and the main message
        // is shown.
        if (root != null) {
            errorResponse.mDetailLines = readDetailLines(root);
        }
        return errorResponse;
    }

    /**
     * Keys keep the JSON order. Values that are neither arrays nor primitives, and non-primitive
     * array entries, are skipped.
     */
    private static List<String> readDetailLines(JsonObject root) {
        List<String> lines = new ArrayList<>();
        JsonElement error = root.get("error");
        if (error == null || !error.isJsonObject()) {
            return lines;
        }
        JsonElement details = error.getAsJsonObject().get("details");
        if (details == null || !details.isJsonObject()) {
            return lines;
        }
        for (Map.Entry<String, JsonElement> entry : details.getAsJsonObject().entrySet()) {
            // "base" messages stand alone; field messages are prefixed with the field name, e.g.
            // "email: has already been taken".
            String prefix = "base".equals(entry.getKey()) ? "" : entry.getKey().replace('_', ' ') + ": ";
            JsonElement value = entry.getValue();
            if (value.isJsonArray()) {
                for (JsonElement message : value.getAsJsonArray()) {
                    if (message.isJsonPrimitive()) {
                        lines.add(prefix + message.getAsString());
                    }
                }
            } else if (value.isJsonPrimitive()) {
                lines.add(prefix + value.getAsString());
            }
        }
        return lines;
    }

    /**
     * Shows every detail message on its own line, or the main message when there are none.
     */
    public void showMultilineError(Activity activity) {
        String text;
        if (mDetailLines != null && !mDetailLines.isEmpty()) {
            text = TextUtils.join("\n", mDetailLines);
        } else {
            text = error != null ? error.message : null;
        }
        // With neither detail lines nor a message, nothing is shown at all.
        if (text != null) {
            Toaster.showError(activity, text);
        }
    }

    public static class ErrorInfo {

        public String message;

        public ErrorDetails details;
    }

    public static class ErrorDetails {

        /**
         * Messages not tied to one field, e.g. "Next available slot is 12 Mar 10:30".
         */
        public ArrayList<String> base;
    }
}
