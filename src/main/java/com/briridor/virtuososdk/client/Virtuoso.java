/*
 * The app's single entry object. The constructor creates one VirtuosoContentBox from the given
 * context, and every method forwards straight to it. The backplane, settings, asset manager and
 * service objects, observer registration, lifecycle hooks, startup and the status checks therefore
 * all reflect that one box's state.
 */
package com.briridor.virtuososdk.client;

import android.content.Context;

import com.briridor.virtuososdk.client.Observers.IObserver;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;

/**
 * The app's entry to the download engine. Each call is handed on to the engine's content box.
 */
public class Virtuoso {
    /**
     * Final and set once in the constructor, so each Virtuoso talks to its own box. Two Virtuoso
     * objects built from the same context hold two separate boxes.
     */
    private final VirtuosoContentBox contentBox;

    public Virtuoso(Context context) {
        // Each getter below returns whatever the box returns, with no caching or null handling
        // here.
        contentBox = new VirtuosoContentBox(context);
    }

    public IServer getBackplane() {
        return contentBox.getBackplane();
    }

    public ISettings getSettings() {
        return contentBox.getSettings();
    }

    public IAssetManager getAssetManager() {
        return contentBox.getAssetManager();
    }

    public IService getService() {
        return contentBox.getService();
    }

    /**
     * Any Observers.IObserver subtype is accepted; the box decides which events reach it.
     */
    public void addObserver(IObserver observer) {
        contentBox.addObserver(observer);
    }

    public void removeObserver(IObserver observer) {
        contentBox.removeObserver(observer);
    }

    /**
     * Forwarded unchanged; what resume and pause do to the engine is decided by the box.
     */
    public void onResume() {
        contentBox.onResume();
    }

    public void onPause() {
        contentBox.onPause();
    }

    /** Registers the device with the backplane for the user, with the app's keys. */
    public void startup(String userId, String deviceName, String publicKey, String privateKey, IPushRegistrationObserver observer) {
        // The observer is passed on to be told whether a push service is available.
        contentBox.startupWithBackplane(userId, deviceName, publicKey, privateKey, observer);
    }

    public int getBlockedReasonFlags() {
        return contentBox.getBlockedReasonFlags();
    }

    /**
     * The status checks keep the box's answers as they are and only add the is or get prefix to
     * the name.
     */
    public boolean isCellularDataQuotaOK() {
        return contentBox.cellularDataQuotaOK();
    }

    public boolean isDiskPermissionOK() {
        return contentBox.diskPermissionOK();
    }

    /**
     * A double straight from the box; this class does no unit conversion.
     */
    public double getStorageUsed() {
        return contentBox.storageUsed();
    }

    public double getUtilizedCellularDataQuota() {
        return contentBox.utilizedCellularDataQuota();
    }

    public boolean isDownloadLimitOK() {
        return contentBox.downloadLimitOK();
    }

    public boolean isDiskStatusOK() {
        return contentBox.diskStatusOK();
    }
}
