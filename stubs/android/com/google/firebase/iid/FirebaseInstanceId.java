/*
 * Stand-in for Firebase's FirebaseInstanceId (the push service, whose client no registry here
 * serves in this form): one instance per app. getToken makes a token the first time it is asked
 * and gives the same one back until deleteToken or deleteInstanceId drops it.
 */
package com.google.firebase.iid;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final Map<String, FirebaseInstanceId> instances = new HashMap<>();

    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static synchronized FirebaseInstanceId getInstance(FirebaseApp app) {
        FirebaseInstanceId instanceId = instances.get(app.getName());
        if (instanceId == null) {
            instanceId = new FirebaseInstanceId();
            instances.put(app.getName(), instanceId);
        }
        return instanceId;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }

    public synchronized void deleteToken(String authorizedEntity, String scope) throws IOException {
        token = null;
    }

    public synchronized void deleteInstanceId() throws IOException {
        token = null;
    }
}
