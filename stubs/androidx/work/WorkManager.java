// Stand-in for androidx.work's WorkManager: runs enqueued work in this process on its own threads, after the initial delay and once the constraints are met, retrying with backoff; unique work follows its ExistingWorkPolicy.
package androidx.work;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class WorkManager {
    private static final String TAG = "WorkManager";
    /** How long work whose constraints are not met waits before they are checked again. */
    static final long CONSTRAINT_RECHECK_MILLIS = 30000L;
    private static WorkManager instance;

    private final Context context;
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "WorkManager");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Work> works = new ArrayList<>();
    private final Map<String, List<Work>> uniqueWork = new HashMap<>();

    WorkManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized WorkManager getInstance(Context context) {
        if (instance == null) instance = new WorkManager(context);
        return instance;
    }

    public synchronized void enqueue(WorkRequest request) {
        Work work = new Work(request, null);
        works.add(work);
        schedule(work, request.initialDelayMillis);
    }

    public synchronized void enqueueUniqueWork(String uniqueWorkName, ExistingWorkPolicy policy, OneTimeWorkRequest request) {
        List<Work> existing = uniqueWork.computeIfAbsent(uniqueWorkName, name -> new ArrayList<>());
        Work work = new Work(request, uniqueWorkName);
        if (!existing.isEmpty()) {
            switch (policy) {
                case KEEP:
                    return;
                case REPLACE:
                    for (Work old : new ArrayList<>(existing)) cancel(old);
                    break;
                default:
                    // APPEND and APPEND_OR_REPLACE: the new work runs after the last one succeeds.
                    existing.get(existing.size() - 1).next = work;
                    existing.add(work);
                    works.add(work);
                    return;
            }
        }
        existing.add(work);
        works.add(work);
        schedule(work, request.initialDelayMillis);
    }

    public synchronized void cancelUniqueWork(String uniqueWorkName) {
        List<Work> existing = uniqueWork.get(uniqueWorkName);
        if (existing != null) for (Work work : new ArrayList<>(existing)) cancel(work);
    }

    public synchronized void cancelAllWorkByTag(String tag) {
        for (Work work : new ArrayList<>(works)) {
            if (work.request.tags.contains(tag)) cancel(work);
        }
    }

    private void cancel(Work work) {
        work.cancelled = true;
        if (work.future != null) work.future.cancel(false);
        if (work.worker != null) work.worker.stop();
        if (work.next != null) cancel(work.next);
        finish(work);
    }

    private void finish(Work work) {
        works.remove(work);
        if (work.uniqueName != null) {
            List<Work> existing = uniqueWork.get(work.uniqueName);
            if (existing != null) existing.remove(work);
        }
    }

    private void schedule(Work work, long delayMillis) {
        work.future = executor.schedule(() -> run(work), delayMillis, TimeUnit.MILLISECONDS);
    }

    private void run(Work work) {
        synchronized (this) {
            if (work.cancelled) return;
            if (!work.request.constraints.areMet(context)) {
                schedule(work, CONSTRAINT_RECHECK_MILLIS);
                return;
            }
        }
        ListenableWorker.Result result;
        try {
            work.worker = work.request.workerClass.getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters(work.request.id, work.request.tags, work.attempt));
            result = work.worker.startWork().get();
        } catch (Exception e) {
            Log.w(TAG, "Work " + work.request.workerClass.getName() + " failed", e);
            result = ListenableWorker.Result.failure();
        }
        synchronized (this) {
            work.worker = null;
            if (work.cancelled) return;
            if (result instanceof ListenableWorker.Result.Retry) {
                work.attempt++;
                schedule(work, work.request.backoffMillis(work.attempt));
                return;
            }
            finish(work);
            if (work.next != null) {
                if (result instanceof ListenableWorker.Result.Success) schedule(work.next, work.next.request.initialDelayMillis);
                else cancel(work.next);
            }
        }
    }

    private static final class Work {
        final WorkRequest request;
        final String uniqueName;
        int attempt;
        volatile boolean cancelled;
        ScheduledFuture<?> future;
        volatile ListenableWorker worker;
        Work next;

        Work(WorkRequest request, String uniqueName) {
            this.request = request;
            this.uniqueName = uniqueName;
        }
    }
}
