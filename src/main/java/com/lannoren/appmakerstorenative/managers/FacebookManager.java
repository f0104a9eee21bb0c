package com.lannoren.appmakerstorenative.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.lannoren.appmakerstorenative.data.entity.AppCredentials;

import java.util.Arrays;
import java.util.List;

/**
 * Facebook login for the login and profile screens. The Facebook app id comes from the app's
 * credentials (the app's own id, else the domain's); without one Facebook stays off.
 */
public class FacebookManager {

    /**
     * Only these read permissions are requested. The email field that getUserInfo asks for depends
     * on "email" being granted.
     */
    private static final List<String> READ_PERMISSIONS = Arrays.asList("public_profile", "email");

    private final Activity activity;
    private CallbackManager callbackManager;

    public FacebookManager(Activity activity) {
        this.activity = activity;
        init();
    }

    /**
     * Sets the SDK up with the app id of the current credentials; called again once newer
     * credentials have been fetched.
     */
    public void init() {
        AppCredentials credentials = AppCredentials.getInstance();
        if (credentials == null || activity == null) {
            return;
        }
        String appId = credentials.facebookAppId;
        if (TextUtils.isEmpty(appId)) {
            appId = credentials.domainFbAppId;
        }
        if (TextUtils.isEmpty(appId)) {
            return;
        }
        // The id is set on every call, before the one-time initialisation. A later call with newer
        // credentials therefore replaces it.
        FacebookSdk.setApplicationId(appId);
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(activity.getApplicationContext());
        }
        // Created only once, so calling init() again never registers a second login callback.
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
            // The login result itself needs no handling here: a successful login sets the current
            // access token, which the trackers passed to startTracking report.
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException error) {
                }
            });
        }
    }

    /**
     * True only after init() found an app id. Until then startTracking does nothing.
     */
    public boolean hasActiveAppId() {
        return FacebookSdk.isInitialized() && !TextUtils.isEmpty(FacebookSdk.getApplicationId());
    }

    /**
     * Hands the result of the Facebook login screen to the SDK; other results are ignored by it.
     */
    public void deliverActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Starts the Facebook login from the fragment; the tracker is told when the new access token
     * arrives (and stops itself then).
     */
    public void startTracking(Fragment fragment, AccessTokenTracker tracker) {
        if (!hasActiveAppId() || fragment == null) {
            return;
        }
        // A tracker that is already running is not started a second time.
        if (tracker != null && !tracker.isTracking()) {
            tracker.startTracking();
        }
        LoginManager.getInstance().logInWithReadPermissions(fragment, READ_PERMISSIONS);
    }

    /**
     * Asks the Graph API for the logged-in user's id, names, e-mail and gender.
     */
    public static void getUserInfo(GraphRequest.GraphJSONObjectCallback callback) {
        // Before initialisation the callback is never called at all.
        if (!FacebookSdk.isInitialized()) {
            return;
        }
        // The request uses whichever access token is current when this is called.
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), callback);
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,first_name,last_name,email,gender");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * The logged-in user's profile picture, or null when nobody is logged in.
     */
    public static String getUserPictureURL() {
        if (!FacebookSdk.isInitialized()) {
            return null;
        }
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            return null;
        }
        // This is the large-size picture of the token's user, built from the user id alone.
        return "https://graph.facebook.com/" + accessToken.getUserId() + "/picture?type=large";
    }

    /**
     * Ends the Facebook session, if the SDK was ever set up in this run.
     */
    public static void logout(Context context) {
        // Skipped before initialisation, so an app without a Facebook id can call this freely.
        if (context != null && FacebookSdk.isInitialized()) {
            LoginManager.getInstance().logOut();
        }
    }
}
