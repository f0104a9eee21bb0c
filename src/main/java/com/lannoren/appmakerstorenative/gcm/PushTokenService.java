package com.lannoren.appmakerstorenative.gcm;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Receives the token the push service gives this device and registers it with the server, which
 * keeps it as the registration id that sign-in and sign-up send.
 */
public class PushTokenService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        // Runs for each new token. The token becomes the stored registration id only after the
        // server accepts it.
        DeviceRegister.register(this, token);
    }
}
