package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.client.builders.AssetParams;

/**
 * Runs the manifest parsing of new assets in the service.
 */
public interface IParsingManager {
    /** Parses the manifest of a new asset. */
    void startParsingTask(AssetParams params);

    /** Resumes parses left unfinished; the flag says whether the service was asked for them. */
    void checkOutstandingTasks(boolean requested);

    /** The handler that parse observers' messengers deliver to. */
    android.os.Handler getClientObserverHandler();

    /** Stops delivering to the observers. */
    void cleanup();
}
