package com.briridor.common.internal.interfaces;

import android.content.Context;

import com.briridor.common.internal.impl.PushTokenManager;
import com.briridor.virtuososdk.client.IPushRegistrationObserver;

/**
 * The device's push token (Firebase or Amazon device messaging) and its registration with the
 * backplane.
 */
public interface IPushTokenManager {

    /** The one push token manager of the application. */
    static IPushTokenManager getInstance(Context context) {
        synchronized (IPushTokenManager.class) {
            if (Holder.instance == null) {
                Holder.instance = new PushTokenManager(context.getApplicationContext());
            }
            return Holder.instance;
        }
    }

    String tokenType();

    String getRegistrationId();

    void storeRegistrationId(String regId);

    void registerTokenWithServer();

    int register(IPushRegistrationObserver listener);

    final class Holder {
        static IPushTokenManager instance;

        private Holder() {
        }
    }
}
