/*
 * Plain stand-in for Firebase's FirebaseInstanceIdService (Firebase is not served here). The host
 * calls onTokenRefresh when this device's token is made, as Firebase does at first start.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
