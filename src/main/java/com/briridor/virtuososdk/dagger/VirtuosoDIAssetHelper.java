/*
 * Gives code that is not itself injected access to the component's objects. Constructing a helper
 * asks the component from CommonUtil.getDIContextComponent() to fill its @Inject fields, after
 * which the getters return them. Most fields hold instances shared across the component, but the
 * asset manager is a fresh Assets for each helper, so two helpers return different asset managers.
 */
package com.briridor.virtuososdk.dagger;

import android.content.Context;

import com.briridor.common.internal.interfaces.IVirtuosoClock;
import com.briridor.common.repository.interfaces.IEventRepository;
import com.briridor.virtuososdk.internal.interfaces.IEngVAdManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalServerSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IParsingServiceManager;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.ISyncManager;
import com.briridor.virtuososdk.internal.interfaces.autodownload.IInternalPlaylistManager;
import com.briridor.virtuososdk.monitor.IConnectivityMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;

import javax.inject.Inject;

@SuppressWarnings({"unused"})
public class VirtuosoDIAssetHelper {
    @Inject Context context;
    @Inject String authority;
    // Receives the object built by the component's assets(), held here through its internal
    // interface.
    @Inject IInternalAssetManager assetManager;
    @Inject IInternalSettings settings;
    @Inject IInternalServerSettings backplaneSettings;
    @Inject IRegistryInstance registryInstance;
    @Inject IEventRepository eventRepository;
    @Inject IEngVAdManager adManager;
    @Inject ISyncManager syncManager;
    @Inject IConnectivityMonitor connectivityMonitor;
    @Inject IInternalPlaylistManager playlistManager;
    @Inject IParsingServiceManager parsingServiceManager;
    @Inject IVirtuosoClock clock;

    // Injection runs inside the constructor, so the fields are filled before any getter can be
    // called, provided CommonUtil already holds a built component.
    public VirtuosoDIAssetHelper() {
        CommonUtil.getDIContextComponent().inject(this);
    }

    public Context getAppContext() {
        return context;
    }

    public String getAuthority() {
        return authority;
    }

    public IInternalAssetManager getAssetManager() {
        return assetManager;
    }

    public IInternalSettings getSettings() {
        return settings;
    }

    public IInternalServerSettings getBackplaneSettings() {
        return backplaneSettings;
    }

    public IRegistryInstance getRegistryInstance() {
        return registryInstance;
    }

    public IEventRepository getEventRepository() {
        return eventRepository;
    }

    public IEngVAdManager getAdManager() {
        return adManager;
    }

    public IInternalPlaylistManager getPlaylistManager() {
        // The playlist manager is a single shared instance, so each call points it at this
        // helper's asset manager; whichever helper called last decides which asset manager it
        // uses.
        playlistManager.setAssetManager(assetManager);
        return playlistManager;
    }

    public IConnectivityMonitor getConnectivityMonitor() {
        return connectivityMonitor;
    }

    public IParsingServiceManager getParsingServiceManager() {
        return parsingServiceManager;
    }

    public ISyncManager getSyncManager() {
        return syncManager;
    }

    public IVirtuosoClock getClock() {
        return clock;
    }
}
