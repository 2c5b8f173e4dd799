/*
 * Declares the backplane calls: registering and syncing the device, changing a device's download
 * enablement, nickname or external id, unregistering, and reading the authentication state and
 * settings. Every call that contacts the backplane declares BackplaneException for failure. The
 * nested observer is how the account's devices come back from getDevices.
 */
package com.briridor.virtuososdk.client;

/**
 * The backplane: the device's registration and the account's devices.
 */
public interface IServer {
    /** Told the account's devices. */
    interface IServerDevicesObserver {
        void serverDevicesComplete(IDownloadDevice[] devices);
    }

    void startup(boolean enableDownload) throws BackplaneException;

    void sync() throws BackplaneException;

    /**
     * Each change has two overloads: one names a device and one leaves the device out. The shown
     * code does not say which device the second one targets.
     */
    void changeDownloadEnablement(boolean enableDownload, IDownloadDevice device) throws BackplaneException;

    void changeDownloadEnablement(boolean enableDownload) throws BackplaneException;

    void changeNickname(String nickname, IDownloadDevice device) throws BackplaneException;

    void changeNickname(String nickname) throws BackplaneException;

    void changeExternalDeviceId(String externalDeviceId) throws BackplaneException;

    void unregister() throws BackplaneException;

    void unregisterDevice(IDownloadDevice device) throws BackplaneException;

    int getAuthenticationStatus();

    long getLastAuthentication();

    IServerSettings getSettings();

    /**
     * The devices are not returned here; they are delivered to
     * devicesObserver.serverDevicesComplete.
     */
    void getDevices(IServerDevicesObserver devicesObserver) throws BackplaneException;
}
