package com.briridor.virtuososdk.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.internal.interfaces.IParsingManager;
import com.briridor.virtuososdk.manifestparsing.IManifestParseManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Runs the manifest parsing of new segmented assets in the service, one at a time on a thread of
 * its own, and hands the parse's observers a handler.
 */
@Singleton
public class ParsingManager implements IParsingManager {
    private final Context context;
    private final IManifestParseManager manifestParseManager;
    private final Handler clientObserverHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService parser = Executors.newSingleThreadExecutor();

    @Inject
    public ParsingManager(@Named("ApplicationContext") Context context, @Named("AppAuthority") String authority, IManifestParseManager manifestParseManager) {
        this.context = context;
        this.manifestParseManager = manifestParseManager;
    }

    @Override
    public void startParsingTask(AssetParams params) {
        parser.execute(() -> manifestParseManager.parseAsset(params));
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
