/*
 * Stand-in for the push service's FirebaseInstanceId, written from this app's calls (LoginLogic,
 * MainLogicImpl): hands out this install's registration token. The push service is a host here,
 * so the token is made on this machine: a random one, created on the first call and kept for the
 * life of the process.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
