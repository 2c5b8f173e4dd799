// Stand-in for Firebase's FirebaseApp: the apps initialized in this process.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes only the [DEFAULT] app, keeps it in a static list, and ignores every Context argument,
 * which Firebase itself uses to reach the application.
 */
public final class FirebaseApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";
    private static final List<FirebaseApp> apps = new ArrayList<>();

    private final String name;
    private final FirebaseOptions options;

    private FirebaseApp(String name, FirebaseOptions options) {
        this.name = name;
        this.options = options;
    }

    public String getName() { return name; }

    public FirebaseOptions getOptions() { return options; }

    public static synchronized FirebaseApp getInstance() {
        for (FirebaseApp app : apps) if (DEFAULT_APP_NAME.equals(app.name)) return app;
        throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        for (FirebaseApp app : apps) {
            if (DEFAULT_APP_NAME.equals(app.name)) throw new IllegalStateException("FirebaseApp [DEFAULT] already exists");
        }
        FirebaseApp app = new FirebaseApp(DEFAULT_APP_NAME, options);
        apps.add(app);
        return app;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(apps);
    }
}
