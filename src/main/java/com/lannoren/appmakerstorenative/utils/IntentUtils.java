package com.lannoren.appmakerstorenative.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.lannoren.appmakerstorenative.R;

/**
 * Builds and starts the intents for links, calls, mails and videos. Nothing is started for a
 * null activity or an empty value; when no app can handle an intent the user gets an error
 * toast instead of a crash.
 */
public class IntentUtils {

    /**
     * Opens the link in the app that handles it: a browser for web addresses, the dialer for
     * "tel:", the mail app for "mailto:" and so on. A value without a scheme is taken for a web
     * address ("example.com" opens "http://example.com").
     */
    public static void openLink(Activity activity, String url) {
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        // Trimmed first, so spaces around the value end up neither in the scheme test nor in the
        // address.
        String link = url.trim();
        if (Uri.parse(link).getScheme() == null) {
            link = "http://" + link;
        }
        startIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /**
     * Opens the dialer with the number filled in; the user still presses call, so no permission
     * is needed.
     */
    public static void callPhone(Activity activity, String phone) {
        if (activity == null || TextUtils.isEmpty(phone)) {
            return;
        }
        // fromParts encodes the number, so characters such as '#' stay part of it instead of
        // starting a fragment.
        startIntent(activity, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone.trim(), null)));
    }

    public static void sendEmail(Activity activity, String email) {
        if (activity == null || TextUtils.isEmpty(email)) {
            return;
        }
        // SENDTO with a mailto URI narrows the choice to mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email.trim(), null));
        // The address also goes in EXTRA_EMAIL, so the recipient is filled in whether an app reads
        // the URI or the extra.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email.trim()});
        startIntent(activity, intent);
    }

    /**
     * Every start goes through here, so a missing handler never escapes as an exception.
     */
    public static void startIntent(Activity activity, Intent intent) {
        if (activity == null || intent == null) {
            return;
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toaster.showError(activity, R.string.error_activity_not_found);
        }
    }

    /**
     * A view intent for the video; the YouTube app takes it where installed, a browser otherwise.
     * The caller starts it and handles ActivityNotFoundException.
     */
    public static Intent youtubeIntent(String videoId) {
        // The id is encoded, so a '&' or '#' in it cannot add query parameters or cut the address
        // short.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + Uri.encode(videoId)));
    }
}
