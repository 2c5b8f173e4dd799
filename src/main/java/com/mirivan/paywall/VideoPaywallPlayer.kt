/*
 * Wraps one ExoPlayer for paywall video and mirrors its state into StateFlows that callers can
 * collect. The player lives in PlayerHolder, so it is reused across instances until release()
 * clears it. loadVideo does nothing until a context is set, which initPlayer does the first time
 * it is called. HLS URLs get an uncached HLS source; all other URLs get a progressive source that
 * reads through the shared disk cache from CacheHolder. The listener turns ExoPlayer callbacks
 * into playbackState and playPauseState values and restarts playback when looping.
 */
package com.mirivan.paywall

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.BaseMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSink
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.mirivan.paywall.component.ComponentPaywallActivity.CacheHolder
import com.mirivan.paywall.model.NamiPaywallEventVideoMetadata
import kotlinx.coroutines.flow.MutableStateFlow

internal class VideoPaywallPlayer {
    /**
     * Set only by the first initPlayer call; later calls keep the first context, and loadVideo
     * needs it to build data sources.
     */
    var context: Context? = null
    var player: ExoPlayer? = null
    var looping = false
    var showControls = false
    var autoPlay = false
    /**
     * When true, pause() does nothing even while the video is playing.
     */
    var keepPlaying = false
    var videoTitle = ""
    var videoId = ""
    /**
     * Last URL passed to loadVideo, compared on each call so the same URL is not prepared twice.
     */
    var videoUrl = ""
    val playbackState = MutableStateFlow(PlayerState.IDLE)
    val playPauseState = MutableStateFlow(PlaybackState.PAUSED)
    /**
     * In this class it is read only when loading, to pick volume 0 or 1, and when building
     * metadata.
     */
    val muted = MutableStateFlow(false)

    val playerListener = object : Player.Listener {
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            super.onPlayWhenReadyChanged(playWhenReady, reason)
            // get the current state of the player, and if the player is in a ready state,
            // mark it as playing or paused
            if (player?.playbackState == Player.STATE_READY) {
                // Only applies while READY, because other states are handled in
                // onPlaybackStateChanged. playPauseState follows the same flag.
                playbackState.value = if (playWhenReady) PlayerState.RESUMED else PlayerState.PAUSED
                playPauseState.value = if (playWhenReady) PlaybackState.PLAYING else PlaybackState.PAUSED
            }
        }

        // The parameter shadows the playbackState property, so the property is reached through
        // this@VideoPaywallPlayer; BUFFERING matches no branch and leaves both flows unchanged.
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_IDLE) {
                this@VideoPaywallPlayer.playbackState.value = PlayerState.IDLE
            } else if (playbackState == Player.STATE_READY && player?.playWhenReady == true) {
                this@VideoPaywallPlayer.playbackState.value = PlayerState.PLAYING
                this@VideoPaywallPlayer.playPauseState.value = PlaybackState.PLAYING
            } else if (playbackState == Player.STATE_READY && player?.playWhenReady == false) {
                this@VideoPaywallPlayer.playbackState.value = PlayerState.PAUSED
                this@VideoPaywallPlayer.playPauseState.value = PlaybackState.PAUSED
            } else if (playbackState == Player.STATE_ENDED) {
                this@VideoPaywallPlayer.playbackState.value = PlayerState.ENDED
                // loadVideo sets repeat mode to off, so ENDED reaches this listener; looping is
                // done here by publishing ENDED, then seeking to zero and playing again.
                if (looping) {
                    player?.seekTo(0)
                    player?.playWhenReady = true
                }
            }
        }
    }

    /**
     * Positions come from ExoPlayer in milliseconds and are divided into seconds, so 12500 ms
     * becomes 12.5; with no player both values are 0.0.
     */
    fun getVideoMetadata(): NamiPaywallEventVideoMetadata =
        NamiPaywallEventVideoMetadata(
            id = videoId,
            name = videoTitle,
            url = videoUrl,
            loopVideo = looping,
            muteByDefault = muted.value,
            autoplayVideo = autoPlay,
            contentTimecode = (player?.currentPosition ?: 0L) / 1000.0,
            contentDuration = (player?.duration ?: 0L) / 1000.0
        )

    /**
     * Removes the listener before releasing the shared player and clearing both references; a
     * later loadVideo with a new URL calls initPlayer again and builds a fresh player.
     */
    fun release() {
        this.player?.removeListener(playerListener)
        PlayerHolder.player?.release()
        PlayerHolder.player = null
        this.player = null
    }

    fun initPlayer(context: Context): ExoPlayer {
        if (this.context == null) {
            this.context = context
        }
        if (PlayerHolder.player == null) {
            PlayerHolder.player = ExoPlayer.Builder(context).build()
        }
        this.player = PlayerHolder.player!!
        // add the player listeners
        this.player?.addListener(this.playerListener)
        return this.player!!
    }

    fun loadVideo(value: String) {
        // CHANGED is emitted only when a previous non-empty URL is replaced: from "" to "a.mp4"
        // emits nothing, and from "a.mp4" to "b.mp4" emits CHANGED.
        if (this.videoUrl != value && this.videoUrl.isNotEmpty()) {
            this.playbackState.value = PlayerState.CHANGED
        }
        // if video different.  prevents loading again
        // on reloads.
        if (this.videoUrl != value) {
            this.videoUrl = value
            // With no context, the new URL is already recorded but no media is prepared, so a
            // later call with that same URL is skipped.
            context?.let {
                if (player == null) {
                    initPlayer(context = it)
                }
                // Repeat stays off so that looping is handled by the listener's ENDED branch.
                player?.repeatMode = Player.REPEAT_MODE_OFF
                player?.volume = if (muted.value) 0.0f else 1.0f

                // These factories feed only the progressive branch: cache hits are read through
                // FileDataSource, misses go upstream through DefaultDataSource over HTTP, and
                // fetched data is written back by CacheDataSink.
                val cacheWriteDataSinkFactory = CacheDataSink.Factory()
                    .setCache(CacheHolder.getOrCreateCache(it))

                val defaultDataSourceFactory =
                    DefaultDataSource.Factory(it, DefaultHttpDataSource.Factory())

                val cacheReadDataSourceFactory = FileDataSource.Factory()

                // if this is an hls file
                if (value.contains("m3u8")) {
                    val factory = DefaultHttpDataSource.Factory()
                    val uri = Uri.Builder().encodedPath(value).build()
                    val mediaItem = MediaItem.Builder().setUri(uri).build()
                    val mediaSource =
                        HlsMediaSource.Factory(factory).createMediaSource(mediaItem)
                    player?.setMediaSource(mediaSource)
                } else {
                    // if this is not an HLS file create a cached source
                    val cachedDataSourceFactory = CacheDataSource.Factory()
                        .setCache(CacheHolder.getOrCreateCache(it))
                        .setCacheWriteDataSinkFactory(cacheWriteDataSinkFactory)
                        .setCacheReadDataSourceFactory(cacheReadDataSourceFactory)
                        .setUpstreamDataSourceFactory(defaultDataSourceFactory)
                        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                    val mediaItem = MediaItem.fromUri(value)
                    val mediaSource: BaseMediaSource =
                        ProgressiveMediaSource.Factory(cachedDataSourceFactory)
                            .createMediaSource(mediaItem)
                    player?.setMediaSource(mediaSource)
                }
                // After prepare, playback starts on its own only when autoPlay is set; otherwise
                // the player stays ready but paused.
                player?.prepare()
                if (autoPlay) this.player?.playWhenReady = true
            }
        }
    }

    /**
     * Acts only while the player is actually playing; the listener would also report PAUSED
     * through onPlayWhenReadyChanged once the player is READY.
     */
    fun pause() {
        // only pause when the player is playing and is not set to keep playing
        if (player?.isPlaying == true && !keepPlaying) {
            player?.pause()
            this.playPauseState.value = PlaybackState.PAUSED
        }
    }

}
