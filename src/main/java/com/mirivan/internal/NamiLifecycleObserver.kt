/*
 * Counts started activities to tell foreground from background. The count drops to zero when the
 * last one stops, which marks the app as backgrounded. The next start after that refetches the
 * config and then starts a session, in that order within one coroutine. Each resumed activity is
 * stored weakly on deviceSync.
 */
package com.mirivan.internal

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import com.mirivan.util.DateUtils
import java.lang.ref.WeakReference
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Follows the app's activities: keeps the current one for the SDK, and when the app comes back
 * to the foreground refetches the config and starts a session; when it goes to the background,
 * ends the session.
 */
internal class NamiLifecycleObserver(private val refs: NamiContext) : ActivityLifecycleObserver {
    /**
     * Activities started but not yet stopped; zero means none is visible.
     */
    private var startedActivities = 0
    /**
     * Starts false, so the very first start at launch triggers nothing; only a return after the
     * count fell to zero does.
     */
    private var inBackground = false

    override fun onActivityStarted(activity: Activity) {
        // Post-increment tests the old count. Example: the last activity stops (1→0, background),
        // then one starts (0→1), and the refetch runs.
        if (startedActivities++ == 0 && inBackground) {
            inBackground = false
            GlobalScope.launch {
                ConfigRefetchTask(refs.deviceSync.value).run()
                SessionManager.startSession(activity.javaClass.simpleName)
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        // Weak, so a finished activity can still be collected.
        refs.deviceSync.value.activityRef = WeakReference(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        // Switching activities starts the new one before stopping the old (1→2→1), so zero means
        // the app left the foreground.
        if (--startedActivities == 0) {
            inBackground = true
            val token = refs.store.value.getToken()
            val sessionId = SessionManager.sessionId
            // Without a token or session id, nothing is sent, but inBackground is still set.
            if (token != null && sessionId != null) {
                GlobalScope.launch { SessionStartJob(refs, refs.getAppId(), token, sessionId, DateUtils.now()).run() }
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    override fun onConfigurationChanged(newConfig: Configuration) {}

    override fun onLowMemory() {}

    override fun onTrimMemory(level: Int) {}
}
