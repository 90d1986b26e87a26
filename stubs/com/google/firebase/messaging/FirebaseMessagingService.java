/*
 * Plain stand-in for Firebase Cloud Messaging's FirebaseMessagingService (Firebase is not served
 * here, and the push service itself is not rebuilt). The host hands each push to
 * onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
