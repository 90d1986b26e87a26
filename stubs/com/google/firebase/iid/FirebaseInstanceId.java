/*
 * Plain stand-in for Firebase's FirebaseInstanceId (Firebase is not served here): this device's
 * token, made once and then the same.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId mInstance = new FirebaseInstanceId();

    private final String mToken = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return mInstance;
    }

    /**
     * Never null here, unlike Firebase, which gives null until a token has been made.
     */
    public String getToken() {
        return mToken;
    }
}
