// Stand-in for Firebase Cloud Messaging's service (firebase-messaging is served only at versions
// built on AndroidX, which this support-library app cannot take): the push service is not here;
// whoever plays it hands the service a new token through onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called when the push service gives this device a new token. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
