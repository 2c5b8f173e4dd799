// Stand-in for Firebase messaging: there is no messaging service here, so getting the token fails unless one was given with setToken.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;

public final class FirebaseMessaging {
    private static volatile String token;

    private FirebaseMessaging() {}

    /** Throws IllegalStateException while the default FirebaseApp is not initialized. */
    public static FirebaseMessaging getInstance() {
        FirebaseApp.getInstance();
        return new FirebaseMessaging();
    }

    /** Gives the token that getToken answers with. */
    public static void setToken(String value) {
        token = value;
    }

    public Task<String> getToken() {
        String value = token;
        return value != null ? Tasks.forResult(value) : Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
    }
}
