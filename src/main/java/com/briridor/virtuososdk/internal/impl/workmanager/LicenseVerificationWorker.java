/*
 * Re-checks the license and acts only when the stored backplane authentication status is 3, which
 * the log calls a previous license error. It resumes the clock, waits up to about five seconds for
 * trusted time, then calls Common.verifyLicense and maps its error code: 10 retries, 4 schedules a
 * delayed sync, 0 marks the backplane authenticated and schedules downloads, and any other code
 * marks the license invalid. Any exception makes the work retry, and the clock is paused in
 * finally whenever it was obtained.
 */
package com.briridor.virtuososdk.internal.impl.workmanager;

import android.content.Context;
import android.util.Log;

import androidx.work.WorkerParameters;

import com.briridor.common.Common;
import com.briridor.common.internal.interfaces.IVirtuosoClock;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.backplane.ScheduledRequestWorker;
import com.briridor.virtuososdk.dagger.VirtuosoDIClockHelper;

public class LicenseVerificationWorker extends VirtuosoBaseWorker
{
    public static final String WORKER_NAME = "VirtuosoLicenseWorker";
    public static final String LICENSE_ERROR = "error";

    public LicenseVerificationWorker(Context context, WorkerParameters workerParams)
    {
        super(context, workerParams);
    }

    @Override
    public Result doWork()
    {
        // Stays failure for error code 4 and for unlisted codes.
        Result result = Result.failure();
        IVirtuosoClock clock = null;
        try
        {
            clock = (new VirtuosoDIClockHelper()).getClock();
            // Paired with onPause in the finally block.
            clock.onResume();

            if(!clock.trusted())
            {
                clock.reloadIfNeeded();
                // Sleeps one second per pass for at most five passes and ends early once the clock
                // is trusted or the sleep is interrupted; for example, trusted after the second
                // sleep ends the wait after about two seconds.
                int i = 5; // 5 sec
                while (i>0)
                {
                    i -= 1;
                    try
                    {
                        Thread.sleep(1000);
                        if (clock.trusted())
                        {
                            i=0;
                        }
                    }
                    catch (InterruptedException e)
                    {
                        Logger.d("Interrupt while waiting on trusted clock");
                        i=0;
                    }
                }
            }

            if(backplaneSettings.getBackplaneAuthenticationStatus() == 3)
            {
                if (Logger.shouldLog(Log.DEBUG))
                    Logger.d("Verifying license due to previous license error");

                Common.LicenseError error = Common.verifyLicense();
                // Per the log, 10 means time is still not trusted, so the work retries.
                if (error.getError() == 10)
                {
                    if(Logger.shouldLog(Log.DEBUG))
                        Logger.d("License - Same error after waiting for clock [LICENSE_FAIL_NON_TRUSTED_TIME] will reverify");

                    result = Result.retry();
                }
                else if (error.getError() == 4)
                {
                    if (Logger.shouldLog(Log.DEBUG))
                        Logger.d("License - no license, forcing a delayed sync");

                    // Passes a delay of 60 * 2, that is 120, and leaves the result as failure.
                    ScheduledRequestWorker.scheduleDelayedSync(appContext, true, 60 * 2);
                }
                else if (error.getError() == 0)
                {
                    if (Logger.shouldLog(Log.DEBUG))
                        Logger.d("License verification passed on retry, continue normal operations");

                    // Marked authenticated before downloads are scheduled and queue observers are
                    // notified.
                    backplaneSettings.setAuthenticated();
                    result = Result.success();
                    WorkManagerTaskScheduler scheduler = new WorkManagerTaskScheduler();
                    scheduler.scheduleDownloadIfRequired();
                    //notify queue observers now that the license is valid
                    appContext.getContentResolver().notifyChange(assetManager.getQueue().CONTENT_URI(), null);

                }
                else
                {
                    // The result stays failure, and per the log the next sync is awaited.
                    backplaneSettings.setInvalidLicense();
                    if (Logger.shouldLog(Log.DEBUG))
                        Logger.d("License verification failed with error code: " + error.getError() + ", await next sync");
                }
            }
            else
            {
                if (Logger.shouldLog(Log.DEBUG))
                    Logger.d("License now ok, no further actions");
                // Any status other than 3 needs no re-verification.
                result = Result.success();
            }
        }
        catch(Exception e)
        {
            Logger.e("Error in license verification: " + e.getMessage(), e);
            // Retry also covers exceptions from obtaining or resuming the clock.
            result = Result.retry();
        }
        finally {
            // The clock is null when obtaining it threw, so there is nothing to pause.
            if(clock != null)
            {
                clock.onPause();
            }
        }
        return result;
    }
}
