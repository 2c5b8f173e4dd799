/*
 * Shares one single-thread executor among download workers through a reference count.
 * fetchInstance creates an executor when none is live and sets the count to 1, and otherwise
 * increments it. release decrements it and at zero shuts the executor down and drops it, so the
 * next fetch makes a new one. All state is touched under one lock, and nested calls work because
 * the lock is reentrant.
 */
package com.briridor.virtuososdk.internal.impl.workmanager;

import com.briridor.common.utility.Logger;

import java.lang.ref.SoftReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadWorkerExecutor
{
    /**
     * The garbage collector may clear this soft reference, after which fetchInstance treats the
     * executor as absent.
     */
    private static SoftReference<ExecutorService> instance;
    private static int refCount = 0;
    private static final Object lock = new Object();

    private static ExecutorService currentExecutor()
    {
        synchronized (lock)
        {
            if(instance != null)
            {
                return instance.get();
            }

            return null;
        }
    }

    private static void createExecutor()
    {
        synchronized (lock)
        {
            // Creates an executor only when none exists or the reference was cleared.
            if(instance == null || instance.get() == null)
            {
                ExecutorService newInst = Executors.newSingleThreadExecutor();
                instance = new SoftReference<>(newInst);
            }
        }
    }

    public static ExecutorService fetchInstance()
    {
        synchronized (lock)
        {
            ExecutorService instance = currentExecutor();
            if(instance == null)
            {
                createExecutor();
                instance = currentExecutor();
                // The count restarts at 1 for a new executor, even if earlier holders of a cleared
                // one never released it.
                refCount = 1;
            }
            else
            {
                refCount++;
            }

            return instance;
        }
    }

    public static void release(ExecutorService service)
    {
        synchronized (lock)
        {
            ExecutorService current = currentExecutor();
            // An executor that no longer matches the current one is shut down directly and leaves
            // the count untouched.
            if(current == null || current.hashCode() != service.hashCode())
            {
                Logger.w("Releasing untracked executor in download worker");
                try
                {
                    service.shutdown();
                }
                catch (Exception e)
                {}
            }
            else
            {
                // Example: two workers give a count of 2; the first release leaves 1 and the
                // second shuts the executor down.
                refCount--;
                if(refCount == 0)
                {
                    current.shutdown();
                    instance = null;
                }
                else if(refCount < 0)
                {
                    Logger.w("Over-releasing executor in download worker!");
                }
            }
        }
    }
}
