package com.mirivan.paywall

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** The play/pause flag, as the video buttons name it. */
internal typealias VideoPlaybackState = PlaybackState

/** The paywall's video player as its play/pause and volume buttons see it. */
internal class VideoPlayerManager(player: VideoPaywallPlayer, scope: CoroutineScope) {
    val playbackState: StateFlow<VideoPlaybackState> = player.playPauseState
    val isVolumeOn: StateFlow<Boolean> = player.muted.map { !it }.stateIn(scope, SharingStarted.Eagerly, !player.muted.value)
}
