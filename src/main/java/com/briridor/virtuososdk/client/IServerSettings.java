/*
 * Read access to the limits and identity the backplane assigns the device. Setters exist for only
 * three values: max permitted downloads and the two expiry intervals. Each setter returns
 * IServerSettings so calls can be chained.
 */
package com.briridor.virtuososdk.client;

/**
 * The settings the backplane gives the device.
 */
public interface IServerSettings {
    String getDeviceId();

    String getExternalDeviceId();

    String getDeviceNickname();

    long getMaxPermittedDownloads();

    IServerSettings setMaxPermittedDownloads(long downloads);

    long getExpiryAfterDownload();

    /**
     * The interval is in milliseconds, as the parameter name states.
     */
    IServerSettings setExpiryAfterDownlod(long intervalMs);

    long getExpiryAfterPlay();

    IServerSettings setExpiryAfterPlay(long intervalMs);

    long getMaxDownloadsPerAsset();

    long getMaxCopiesPerAsset();

    long getMaxDownloadsPerAccount();

    long getMaxDevicesAllowedForDownload();

    long getMaxOffline();

    /**
     * This is the only count returned as an int; the other limits are longs.
     */
    int getUsedDownloadQuota();

    boolean getDownloadEnabled();

    boolean getRequirePermissionWhenQueued();
}
