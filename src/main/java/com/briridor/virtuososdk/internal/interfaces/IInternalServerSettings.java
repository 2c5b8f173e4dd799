package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.client.IServerSettings;

import java.net.URL;

/**
 * The engine's own view of the backplane settings: the device's registration, its licence and
 * its session.
 */
public interface IInternalServerSettings extends IServerSettings {
    /** Told when the user id has been stored. */
    interface UserIdObserver {
        void userIdLoaded();
    }

    void setDeviceId(String deviceId);

    void setExternalDeviceId(String externalDeviceId);

    void setDownloadEnabled(boolean enabled);

    void setStartupTime();

    void resetStartupTime();

    long getStartupTime();

    String getLicenseKey();

    String getLicenseSignature();

    void setInvalidLicense();

    IServerSettings refresh();

    void reset();

    boolean hasValidSession();

    boolean hasValidDownloadSession();

    /** The authentication status, the licence taken into account. */
    int getAuthenticationStatus();

    /** The authentication status as the backplane last set it. */
    int getBackplaneAuthenticationStatus();

    void setAuthenticated();

    void setAuthenticationStatus(int status);

    long getLastAuthentication();

    String getPublicKey();

    String getPrivateKey();

    String getUserId();

    void setUserIdObserver(UserIdObserver observer);

    long getMAC();

    long getMAD();

    long getMDA();

    void cancelShutdown();

    int getAppLaunchCount();

    int getAppLaunchFrequency();

    long getLastAppLaunchEvent();

    boolean appLaunchEventDue();

    void setLastAppLaunchEventTime(long lastEventTimestamp);

    void incrementAppLaunchCount();

    void resetAppLaunchData();

    void setDevicePushToken(String token);

    String getDevicePushToken();

    void saveBackplaneData(String externalDeviceId, String user, String privateKey, String publicKey);

    int getEventMaxBuffer();

    int getEventMaxDefer();

    boolean getBackplaneFeatureDisabled();

    URL getURL();
}
