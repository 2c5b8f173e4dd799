// Stand-in for androidx.work's multiprocess RemoteWorkManager: hands work from another process to the app's WorkManager, which runs it.
package androidx.work.multiprocess;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

public final class RemoteWorkManager {
    private static RemoteWorkManager instance;
    private final WorkManager workManager;

    private RemoteWorkManager(Context context) {
        workManager = WorkManager.getInstance(context);
    }

    public static synchronized RemoteWorkManager getInstance(Context context) {
        if (instance == null) instance = new RemoteWorkManager(context);
        return instance;
    }

    public void enqueue(WorkRequest request) {
        workManager.enqueue(request);
    }

    public void enqueueUniqueWork(String uniqueWorkName, ExistingWorkPolicy policy, OneTimeWorkRequest request) {
        workManager.enqueueUniqueWork(uniqueWorkName, policy, request);
    }
}
