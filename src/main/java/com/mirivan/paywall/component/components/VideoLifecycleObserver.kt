/*
 * Ties a VideoPaywallPlayer to a lifecycle: playback resumes on ON_RESUME, pauses on ON_PAUSE, and
 * the player is released on ON_DESTROY. All other events are ignored.
 */
package com.mirivan.paywall.component.components

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.mirivan.paywall.PlaybackState
import com.mirivan.paywall.VideoPaywallPlayer

internal class VideoLifecycleObserver(private val videoState: VideoPaywallPlayer) :
    LifecycleEventObserver {
    override fun onStateChanged(owner: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> videoState.player?.let {
                // Playback starts only when the player exists, is not already playing and
                // keepPlaying is false. playPauseState is then set to PLAYING to match.
                if (!it.isPlaying && !videoState.keepPlaying) {
                    it.play()
                    videoState.playPauseState.value = PlaybackState.PLAYING
                }
            }

            Lifecycle.Event.ON_PAUSE -> videoState.pause()

            Lifecycle.Event.ON_DESTROY -> videoState.release()

            else -> {
                // do nothing
            }
        }
    }
}
