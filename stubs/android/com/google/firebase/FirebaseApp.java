/*
 * Stand-in for Firebase's FirebaseApp (the push service, whose client no registry here serves in
 * this form): the apps initialized in this process, by name; the default app is "[DEFAULT]".
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseApp {

    private static final String DEFAULT_APP_NAME = "[DEFAULT]";

    private static final Map<String, FirebaseApp> apps = new LinkedHashMap<>();

    private final String name;
    private final FirebaseOptions options;

    private FirebaseApp(String name, FirebaseOptions options) {
        this.name = name;
        this.options = options;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(apps.values());
    }

    /**
     * Throws IllegalStateException if the default app is not initialized.
     */
    public static synchronized FirebaseApp getInstance() {
        FirebaseApp app = apps.get(DEFAULT_APP_NAME);
        if (app == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return app;
    }

    /**
     * Initializes the default app; throws IllegalStateException if it already exists.
     */
    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (apps.containsKey(DEFAULT_APP_NAME)) {
            throw new IllegalStateException("FirebaseApp name " + DEFAULT_APP_NAME + " already exists!");
        }
        FirebaseApp app = new FirebaseApp(DEFAULT_APP_NAME, options);
        apps.put(DEFAULT_APP_NAME, app);
        return app;
    }

    public String getName() {
        return name;
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}
