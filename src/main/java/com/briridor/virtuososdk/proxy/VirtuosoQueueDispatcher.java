package com.briridor.virtuososdk.proxy;

import java.util.concurrent.Executor;

/**
 * Answers the local web server's requests; the executor runs work that outlives the answer.
 */
public abstract class VirtuosoQueueDispatcher {
    public abstract VirtuosoServerResponse dispatch(RecordedRequest request, Executor executor);
}
