// Stand-in for androidx.work's ListenableWorker: the base of a unit of work that WorkManager runs.
package androidx.work;

import android.content.Context;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Set;
import java.util.UUID;

public abstract class ListenableWorker {
    private final Context appContext;
    private final WorkerParameters params;
    private volatile boolean stopped;

    public ListenableWorker(Context appContext, WorkerParameters params) {
        this.appContext = appContext;
        this.params = params;
    }

    public final Context getApplicationContext() { return appContext; }

    public final UUID getId() { return params.getId(); }

    public final Set<String> getTags() { return params.getTags(); }

    public final int getRunAttemptCount() { return params.getRunAttemptCount(); }

    public final boolean isStopped() { return stopped; }

    public void onStopped() {}

    final void stop() {
        stopped = true;
        onStopped();
    }

    /** The notification of work run in the foreground; none unless the worker gives one. */
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        com.google.common.util.concurrent.SettableFuture<ForegroundInfo> future = com.google.common.util.concurrent.SettableFuture.create();
        future.setException(new IllegalStateException("No foreground info"));
        return future;
    }

    /** Runs the work; called on a WorkManager thread. */
    public abstract ListenableFuture<Result> startWork();

    /** How a run ended: success and failure finish the work, retry runs it again after the backoff delay. */
    public abstract static class Result {
        Result() {}

        public static Result success() { return new Success(); }

        public static Result failure() { return new Failure(); }

        public static Result retry() { return new Retry(); }

        public static final class Success extends Result {}

        public static final class Failure extends Result {}

        public static final class Retry extends Result {}
    }
}
