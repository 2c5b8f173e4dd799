/*
 * Schedules a one-time background job that marks the shared clock as connected, and runs it only
 * while a network connection is available. scheduleClockSync builds the request with an optional
 * initial delay and a linear backoff of 60 seconds. It then enqueues the request under a unique
 * work name with REPLACE, so each new schedule supersedes any pending one.
 */
package com.briridor.common.utility

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.multiprocess.RemoteWorkManager

import com.briridor.common.internal.interfaces.IVirtuosoClock
import com.briridor.common.repository.interfaces.GlobalAppContext

import java.util.concurrent.TimeUnit

/**
 * A job that marks the clock as connected to sync the clock value
 *
 */
class ClockWorker(context: Context,
                  workerParams: WorkerParameters) : Worker(context, workerParams) {

    /**
     * Override of doWork() in Worker.
     *
     */
    override fun doWork(): Result {
        val clock = IVirtuosoClock.getInstance(applicationContext)

        // Exceptions from setConnected are only logged, so the job reports success even when
        // marking fails, and it is not retried.
        try {
            clock.setConnected(true)
        }
        catch(ex:Exception) { Logger.Forest.w("Issue in clock worker connected: ${ex.message}") }

        // Indicate whether the work finished successfully with the Result
        return Result.success()
    }

    companion object {

        /**
         * Used both as the unique work name and as the tag, so there is at most one pending clock
         * sync.
         */
        const val CLOCK_SCHEDULE = "ClockSync"

        /**
         * Schedule to trigger the ClockWorker.
         */
        fun scheduleClockSync(delay: Long) {

            val context = GlobalAppContext.getInstance().get()
            val result = CommonUtil.ProcessUtilities.inMainAppProcess(context)

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val work = OneTimeWorkRequest.Builder(ClockWorker::class.java)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 60, TimeUnit.SECONDS)
                .addTag(CLOCK_SCHEDULE)

            // A delay of zero or less adds no initial delay. The delay is in seconds, so a delay
            // of 30 means the job waits at least 30 s.
            if ( delay > 0 ) {
                work.setInitialDelay(delay, TimeUnit.SECONDS)
            }

            val request = work.build()


            // A remote process uses RemoteWorkManager. UNKNOWN falls back to WorkManager in this
            // process. Any other result is only logged, and nothing is enqueued.
            when (result) {
                CommonUtil.ProcessUtilities.AppProcessResult.REMOTE_PROCESS -> RemoteWorkManager.getInstance(
                    context
                ).enqueueUniqueWork(CLOCK_SCHEDULE, ExistingWorkPolicy.REPLACE, request)

                CommonUtil.ProcessUtilities.AppProcessResult.MAIN_PROCESS,
                CommonUtil.ProcessUtilities.AppProcessResult.UNKNOWN -> WorkManager.getInstance(
                    context
                ).enqueueUniqueWork(CLOCK_SCHEDULE, ExistingWorkPolicy.REPLACE, request)

                else -> Logger.Forest.w("Process detection failed in clock sync")
            }
        }
    }
}
