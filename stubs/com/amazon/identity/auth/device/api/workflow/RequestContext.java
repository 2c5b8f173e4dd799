// Stand-in for Login with Amazon: holds the listeners that receive the outcome of sign-in requests.
package com.amazon.identity.auth.device.api.workflow;

import android.content.Context;

import com.amazon.identity.auth.device.interactive.InteractiveListener;

import java.util.ArrayList;
import java.util.List;

public final class RequestContext {
    private final List<InteractiveListener> listeners = new ArrayList<>();

    private RequestContext() {
    }

    public static RequestContext create(Context context) {
        return new RequestContext();
    }

    public void registerListener(InteractiveListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(InteractiveListener listener) {
        listeners.remove(listener);
    }

    /** The listeners registered now. */
    public List<InteractiveListener> getListeners() {
        return new ArrayList<>(listeners);
    }
}
