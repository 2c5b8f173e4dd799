// Stand-in for Firebase's FirebaseOptions: read from the app's google_app_id and google_api_key string resources.
package com.google.firebase;

import android.content.Context;

public final class FirebaseOptions {
    private final String applicationId;
    private final String apiKey;

    private FirebaseOptions(String applicationId, String apiKey) {
        this.applicationId = applicationId;
        this.apiKey = apiKey;
    }

    public String getApplicationId() { return applicationId; }

    public String getApiKey() { return apiKey; }

    /** Null when the app has no google_app_id resource. */
    public static FirebaseOptions fromResource(Context context) {
        String id = string(context, "google_app_id");
        return id == null ? null : new FirebaseOptions(id, string(context, "google_api_key"));
    }

    private static String string(Context context, String name) {
        int res = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return res == 0 ? null : context.getString(res);
    }
}
