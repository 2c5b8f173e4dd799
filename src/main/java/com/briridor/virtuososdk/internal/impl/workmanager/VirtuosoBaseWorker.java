/*
 * Base for the SDK's WorkManager workers. The constructor first initializes the SDK for the given
 * context, then has the SDK's DI component fill the nine protected fields. Because this happens
 * inside the constructor, the fields are set before a subclass constructor body or its work runs.
 */
package com.briridor.virtuososdk.internal.impl.workmanager;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.briridor.common.internal.interfaces.IVirtuosoClock;
import com.briridor.virtuososdk.internal.interfaces.IFileManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalServerSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.manifestparsing.IManifestParseManager;
import com.briridor.virtuososdk.utility.CommonUtil;

import javax.inject.Inject;

/**
 * A worker of the SDK, given the SDK's objects by its DI component.
 */
public abstract class VirtuosoBaseWorker extends Worker {
    /**
     * Filled by field injection. authority has no qualifier, so it receives the component's
     * unqualified String binding.
     */
    @Inject protected Context appContext;
    @Inject protected String authority;
    @Inject protected IInternalSettings settings;
    @Inject protected IInternalAssetManager assetManager;
    @Inject protected IInternalServerSettings backplaneSettings;
    @Inject protected IRegistryInstance registryInstance;
    @Inject protected IManifestParseManager manifestParseManager;
    @Inject protected IFileManager fileManager;
    @Inject protected IVirtuosoClock clock;

    public VirtuosoBaseWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        // initializeSDK must come before getDIContextComponent, so that the component is fetched
        // only once the SDK is set up for this context.
        CommonUtil.initializeSDK(context);
        CommonUtil.getDIContextComponent().inject(this);
    }
}
