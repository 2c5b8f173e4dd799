package com.briridor.common

import android.content.Context
import android.util.Log
import androidx.startup.Initializer
import androidx.work.WorkManagerInitializer
import com.briridor.common.comms.RequestWorker
import com.briridor.common.internal.interfaces.IVirtuosoClock
import com.briridor.common.repository.interfaces.GlobalAppContext
import com.briridor.common.utility.Logger

/**
 * Triggers the clock service within the app start path so that it is up and running as soon as possible,
 * and schedules the statistics capture worker.
 */
internal class AppStartupInitializer : Initializer<IVirtuosoClock> {
    /**
     * Runs on the app start path through androidx.startup, so the clock is started before any
     * other component asks for it.
     */
    override fun create(context: Context): IVirtuosoClock {
        if ( Logger.Forest.shouldLog(Log.DEBUG) ) Logger.Forest.d("AppInitializer#create()")
        GlobalAppContext.getInstance(context)
        val clock = IVirtuosoClock.getInstance(context)
        clock.onStartup()

        // Enqueue the statistics capture worker on a new thread
        Thread { RequestWorker.scheduleStats(context) }.start()

        // androidx.startup keeps this returned clock as the result of this initializer.
        return clock
    }

    /**
     * Makes WorkManager's initializer run first, so the stats worker can be enqueued.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(WorkManagerInitializer::class.java)
    }
}
