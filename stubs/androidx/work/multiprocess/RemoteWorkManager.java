// Stand-in for androidx.work's multiprocess RemoteWorkManager (work-multiprocess is not served): hands work from another process to the app's WorkManager, which runs it.
package androidx.work.multiprocess;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

public final class RemoteWorkManager {
    private final Context context;

    private RemoteWorkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static RemoteWorkManager getInstance(Context context) {
        return new RemoteWorkManager(context);
    }

    public void enqueue(WorkRequest request) {
        WorkManager.getInstance(context).enqueue(request);
    }

    public void enqueueUniqueWork(String uniqueWorkName, ExistingWorkPolicy policy, OneTimeWorkRequest request) {
        WorkManager.getInstance(context).enqueueUniqueWork(uniqueWorkName, policy, request);
    }
}
