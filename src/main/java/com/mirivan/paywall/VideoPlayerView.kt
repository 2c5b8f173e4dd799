package com.mirivan.paywall

import android.app.Activity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.StyledPlayerView

/**
 * The full-screen video of [NamiVideoPlayerActivity]: ExoPlayer plays the url with its controls,
 * the screen closes when the video ends, and the player is released with the screen.
 */
@Composable
internal fun VideoPlayerView(url: String, activity: Activity) {
    val player = remember {
        ExoPlayer.Builder(activity).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_ENDED) activity.finish()
                }
            })
            prepare()
            playWhenReady = true
        }
    }
    DisposableEffect(player) {
        onDispose { player.release() }
    }
    AndroidView(factory = { StyledPlayerView(it).apply { this.player = player } }, modifier = Modifier.fillMaxSize())
}
