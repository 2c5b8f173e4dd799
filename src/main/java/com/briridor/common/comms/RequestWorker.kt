/*
 * Runs the SDK's background backplane requests under WorkManager, with two kinds of job that share
 * this worker class and are told apart only by their tag. scheduleStats and runLogEventRequest
 * build one-time requests that wait for a connected network, and WorkManager later calls doWork on
 * a fresh worker. Stats jobs are unique with KEEP, so repeated calls collapse into the pending
 * one. Event jobs are unique with REPLACE and are delayed from the stored server settings and the
 * count of recorded events.
 */
package com.briridor.common.comms

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.briridor.common.repository.interfaces.IEventRepository
import com.briridor.common.repository.interfaces.ISettingsRepository
import com.briridor.common.utility.Logger
import java.util.concurrent.TimeUnit

/**
 * Sends the backplane requests that run in the background: the device statistics once the app
 * has started, and the analytics events, deferred by the server's event_max_defer (minutes)
 * unless event_max_buffer events are already waiting.
 */
class RequestWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    /**
     * Only the STATS tag selects the statistics request; every other job, in practice one tagged
     * LOG_EVENTS, uploads the recorded events.
     */
    override fun doWork(): Result {
        if (tags.contains(STATS)) {
            val response = ServerComms.deviceStatsTracking(applicationContext, null)
            if (response.serverError?.responseData?.code != 0) {
                Logger.w("Stats tracking not delivered: " + response.serverError?.responseData?.message)
            }
        } else if (!ServerComms.sendLogEvents(applicationContext)) {
            Logger.w("Log events not delivered, kept for the next request")
        }
        // Success is returned even when delivery failed, so WorkManager never retries or backs
        // off; undelivered events wait for the next scheduled upload.
        return Result.success()
    }

    companion object {
        const val STATS = "StatsTracking"
        const val LOG_EVENTS = "LogEvents"

        private val connected = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        /** Sends the device statistics once the network is there. */
        @JvmStatic
        fun scheduleStats(context: Context) {
            val request = OneTimeWorkRequest.Builder(RequestWorker::class.java)
                .setConstraints(connected)
                .addTag(STATS)
                .build()
            // KEEP means that while a stats job is still enqueued or running, further calls add
            // nothing.
            WorkManager.getInstance(context).enqueueUniqueWork(STATS, ExistingWorkPolicy.KEEP, request)
        }

        /** (Re)schedules the upload of the recorded events. */
        @JvmStatic
        fun runLogEventRequest(context: Context) {
            val settings = ISettingsRepository.getInstance(context).getServerSettings()
            // A null count from the repository is taken as no events waiting.
            val waiting = IEventRepository.getInstance(context).getEventCount() ?: 0
            // With eventMaxBuffer 40 and eventMaxDefer 30, 45 waiting events give a delay of 0,
            // while 10 give 30 minutes.
            val delayMinutes = if (waiting >= settings.eventMaxBuffer) 0L else settings.eventMaxDefer.toLong()
            val request = OneTimeWorkRequest.Builder(RequestWorker::class.java)
                .setConstraints(connected)
                .setInitialDelay(delayMinutes, TimeUnit.MINUTES)
                .addTag(LOG_EVENTS)
                .build()
            // REPLACE cancels any pending upload and restarts the delay, so calls arriving more
            // often than the defer time postpone the upload until the buffer count is reached.
            WorkManager.getInstance(context).enqueueUniqueWork(LOG_EVENTS, ExistingWorkPolicy.REPLACE, request)
        }
    }
}
