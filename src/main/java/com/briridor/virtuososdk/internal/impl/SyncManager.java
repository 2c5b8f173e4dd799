/*
 * Holds what the asset sync with the backplane works with. There is one instance per Dagger
 * component, built from the application context, the internal server settings and the internal
 * asset manager, which are the only three arguments it keeps.
 */
package com.briridor.virtuososdk.internal.impl;

import android.content.Context;

import com.briridor.common.internal.interfaces.IVirtuosoClock;
import com.briridor.common.repository.interfaces.IEventRepository;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalServerSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.ISyncManager;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * The asset sync with the backplane; the sync itself runs in the shared components' ServerComms,
 * which reach the assets through AssetSettingsImpl.
 */
@Singleton
public class SyncManager implements ISyncManager {
    private final Context context;
    private final IInternalServerSettings settings;
    private final IInternalAssetManager assetManager;

    /**
     * The String parameter named versionName receives the binding qualified as AppAuthority. It,
     * the registry, the event repository and the clock are accepted but dropped when the
     * constructor returns.
     */
    @Inject
    public SyncManager(@Named("ApplicationContext") Context context, @Named("AppAuthority") String versionName,
                       IInternalServerSettings settings, IRegistryInstance registry, IEventRepository eventRepository,
                       IInternalAssetManager assetManager, IVirtuosoClock clock) {
        this.context = context;
        this.settings = settings;
        this.assetManager = assetManager;
    }
}
