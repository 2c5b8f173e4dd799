// Stand-in for Login with Amazon, a sign-in service: every sign-in ends as one that the user
// cancelled, and sign-out succeeds.
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.interactive.InteractiveListener;

public final class AuthorizationManager {
    private AuthorizationManager() {
    }

    /** The user leaves the sign-in screen: its request context's listeners hear of a cancellation. */
    @SuppressWarnings("unchecked")
    public static void authorize(AuthorizeRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (InteractiveListener listener : request.requestContext.getListeners()) {
                listener.onCancel(new AuthCancellation());
            }
        });
    }

    public static void signOut(Context context, Listener<Void, AuthError> listener) {
        listener.onSuccess(null);
    }
}
