/*
 * Holds a ServiceResult back until every latch created from this future has completed. set stores
 * the value while any latch is pending, and each latch completion runs latchListener, which offers
 * the stored result again, so the last latch to finish publishes it. On publishing, a successful
 * result becomes CANCELLED when any latch was cancelled or completed with false. cancel cancels
 * the pending latches, whereas cancelLatches completes them with true and lets a held result
 * through unchanged.
 */
package com.briridor.virtuososdk.internal.impl.service;

import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.briridor.common.utility.Logger;

import java.util.ArrayList;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

public class LatchedServiceResultFuture extends AbstractFuture<DownloaderServiceClient.ServiceResult>
{
    /**
     * Null when nothing is held, so a latch that completes before any set has nothing to publish.
     */
    private DownloaderServiceClient.ServiceResult result = null;
    private Runnable latchListener = new Runnable()
    {
        @Override
        public void run()
        {
            // Locks the outer instance, the same monitor set uses, so reading result cannot
            // interleave with set storing or clearing it.
            synchronized(LatchedServiceResultFuture.this)
            {
                if(result != null)
                {
                    set(result);
                }
            }
        }
    };

    /**
     * Returns true for an empty list, so set with no latches publishes at once.
     */
    private boolean allLatchesDone()
    {
        synchronized(this)
        {
            for(SettableFuture alatch : latches)
            {
                if(!(alatch.isDone() || alatch.isCancelled()))
                    return false;
            }

            return true;
        }
    }

    private ArrayList<SettableFuture<Boolean>> latches = new ArrayList<>();

    private LatchedServiceResultFuture()
    {

    }

    public static LatchedServiceResultFuture create()
    {
        return new LatchedServiceResultFuture();
    }

    /**
     * Cancelling the last pending latch runs latchListener; if a result is held, it is published
     * (a success turned into CANCELLED) before super.cancel runs, which then finds this future
     * already done.
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning)
    {
        for (SettableFuture<Boolean> latch : latches)
        {
            if(!latch.isDone() && !latch.isCancelled())
            {
                latch.cancel(true);
            }
        }

        return super.cancel(mayInterruptIfRunning);
    }

    /**
     * A latch completed with true counts as finished normally, so a held success is published as
     * it is.
     */
    public void cancelLatches()
    {
        for (SettableFuture<Boolean> latch : latches)
        {
            if(!latch.isDone() && !latch.isCancelled())
            {
                latch.set(true);
            }
        }
    }

    /**
     * Latches must be created before set is called to hold the result back. The direct executor
     * runs the listener on whichever thread completes the latch.
     */
    public SettableFuture<Boolean> createLatch()
    {
        SettableFuture<Boolean> latch = SettableFuture.create();
        latch.addListener(latchListener, MoreExecutors.directExecutor());
        latches.add(latch);
        return latch;
    }

    /**
     * These overrides expose AbstractFuture's protected methods publicly; unlike set, they do not
     * wait for the latches.
     */
    @Override
    public boolean setException(Throwable throwable)
    {
        return super.setException(throwable);
    }

    @Override
    public boolean setFuture(ListenableFuture<? extends DownloaderServiceClient.ServiceResult> future)
    {
        return super.setFuture(future);
    }

    @Override
    public boolean set(@NullableDecl DownloaderServiceClient.ServiceResult value)
    {
        synchronized(this)
        {
            //not actually done.. hold off setting
            if(!allLatchesDone())
            {
                // Reports true although nothing is published yet; a later set before the latches
                // finish overwrites the held value.
                result = value;
                return true;
            }

            //all latches done.. clear the held result
            result = null;
            // Only successful results are checked against the latches; failures are published
            // unchanged.
            if(!value.failure && value.code == ServiceCallback.SUCCESS)
            {
                try
                {
                    // Example: with two latches, one completed with true and one with false, the
                    // second makes this a non-failure CANCELLED result.
                    for (SettableFuture<Boolean> latch : latches)
                    {
                        if(latch.isCancelled())
                        {
                            //latch cancelled, report as cancelled
                            value = new DownloaderServiceClient.ServiceResult(ServiceCallback.CANCELLED,
                                    "Secondary downloader not finished");
                            break;

                        }
                        else if(!latch.get())
                        {
                            value = new DownloaderServiceClient.ServiceResult(ServiceCallback.CANCELLED,
                                    "Secondary downloader not finished");
                            break;
                        }
                    }
                }
                catch (Exception e)
                {
                    // The value keeps its state from before the failed check and is still
                    // published.
                    Logger.w("Get throws exception while checking latch states");
                }
            }

            return super.set(value);
        }


    }
}
