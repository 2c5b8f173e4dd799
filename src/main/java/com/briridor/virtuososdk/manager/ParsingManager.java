package com.briridor.virtuososdk.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.internal.interfaces.IParsingManager;
import com.briridor.virtuososdk.manifestparsing.IManifestParseManager;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Runs the manifest parsing of new segmented assets in the service, and hands the parse's
 * observers a handler. The parse itself comes with the downloads: no asset is handed to it yet.
 */
@Singleton
public class ParsingManager implements IParsingManager {
    private final Context context;
    private final IManifestParseManager manifestParseManager;
    private final Handler clientObserverHandler = new Handler(Looper.getMainLooper());

    @Inject
    public ParsingManager(@Named("ApplicationContext") Context context, @Named("AppAuthority") String authority, IManifestParseManager manifestParseManager) {
        this.context = context;
        this.manifestParseManager = manifestParseManager;
    }

    @Override
    public void startParsingTask(AssetParams params) {
        throw new UnsupportedOperationException("manifest parsing is not in this build yet");
    }

    @Override
    public void checkOutstandingTasks(boolean requested) {
        if (Logger.shouldLog(3)) Logger.d("No outstanding parsing tasks");
    }

    /** The handler that parse observers' messengers deliver to. */
    @Override
    public Handler getClientObserverHandler() {
        return clientObserverHandler;
    }

    @Override
    public void cleanup() {
        clientObserverHandler.removeCallbacksAndMessages(null);
    }
}
