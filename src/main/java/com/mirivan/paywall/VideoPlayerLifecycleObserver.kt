/*
 * Forwards lifecycle events to a VideoPaywallPlayer: ON_PAUSE calls pause, ON_DESTROY calls
 * release, and every other event is ignored, so nothing is called on resume.
 */
package com.mirivan.paywall

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class VideoPlayerLifecycleObserver(private val callbacks: VideoPaywallPlayer) :
    LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_PAUSE ->
                callbacks.pause()
            Lifecycle.Event.ON_DESTROY -> {
                callbacks.release()
            }
            else ->{}
        }
    }
}
