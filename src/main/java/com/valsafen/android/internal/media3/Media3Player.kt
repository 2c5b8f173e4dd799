/*
 * Wraps a Media3 ExoPlayer behind the BasePlayer contract. It builds the player with a read-only
 * cache data source chain, a DRM session manager provider, a custom track selector, a load control
 * and a live speed control. It then turns player and analytics callbacks into media-element style
 * events and state: ready state, seeking, played and seekable ranges, and duration. Times shown to
 * callers are in seconds and shifted by windowAbsolutePositionMs, while Exo positions are
 * window-relative milliseconds, so every seek and range conversion adds or subtracts that offset.
 * Track selection parameters are rebuilt from scratch in updateTrackSelection, batched through
 * mutateTrackSelection. Rendering is switched on lazily, and deferred playback resumes in
 * onRenderingEnabled once onTracksChanged reports the new selection.
 */
package com.valsafen.android.internal.media3

import android.content.Context
import android.util.Base64
import android.view.Surface
import androidx.media3.common.C
import androidx.media3.common.DrmInitData
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.dash.manifest.DashManifest
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.drm.DrmUtil
import androidx.media3.exoplayer.drm.MediaDrmCallbackException
import androidx.media3.extractor.metadata.emsg.EventMessage
import androidx.media3.extractor.metadata.id3.Id3Frame
import androidx.media3.extractor.text.CuesWithTiming
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.ValsaFenGlobal
import com.valsafen.android.api.abr.Abr
import com.valsafen.android.api.cache.CacheStorageType
import com.valsafen.android.api.error.ContentProtectionException
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.latency.LatencyManager
import com.valsafen.android.api.metrics.Metrics
import com.valsafen.android.api.player.AspectRatio
import com.valsafen.android.api.player.PreloadType
import com.valsafen.android.api.player.ReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.api.source.PlaybackPipeline
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.api.timerange.TimeRanges
import com.valsafen.android.api.hesp.HespApi
import com.valsafen.android.core.jsenv.AppContextHelper
import com.valsafen.android.internal.cache.media3.CacheHolder
import com.valsafen.android.internal.network.NetworkClient
import com.valsafen.android.internal.drm.DrmSessionManagerProvider2
import com.valsafen.android.internal.dashtracks.AudioTrackWrapper
import com.valsafen.android.internal.dashtracks.BaseTextTrackAdapter
import com.valsafen.android.internal.dashtracks.EmsgTrackWrapper
import com.valsafen.android.internal.dashtracks.Id3TrackWrapper
import com.valsafen.android.internal.dashtracks.TextTrackWrapper
import com.valsafen.android.internal.dashtracks.ThumbnailTrackAdapter
import com.valsafen.android.internal.dashtracks.TimecodeTrackAdapter
import com.valsafen.android.internal.dashtracks.VideoTrackAdapter
import com.valsafen.android.internal.event.ContentProtectionErrorEvent2
import com.valsafen.android.internal.event.ContentProtectionSuccessEvent
import com.valsafen.android.internal.event.DurationChangeEvent
import com.valsafen.android.internal.event.EncryptedEvent
import com.valsafen.android.internal.event.EndedEvent
import com.valsafen.android.internal.event.ErrorEvent2
import com.valsafen.android.internal.event.LoadStartEvent
import com.valsafen.android.internal.event.PauseEvent
import com.valsafen.android.internal.event.PlayEvent
import com.valsafen.android.internal.event.PlaybackRateChangeEvent
import com.valsafen.android.internal.event.PlaybackStalledEvent
import com.valsafen.android.internal.event.PlayingEvent
import com.valsafen.android.internal.event.ProgressEvent
import com.valsafen.android.internal.event.ResizeEvent
import com.valsafen.android.internal.event.SeekedEvent
import com.valsafen.android.internal.event.SeekingEvent
import com.valsafen.android.internal.event.SourceChangeEvent
import com.valsafen.android.internal.event.TimeUpdateEvent
import com.valsafen.android.internal.event.VolumeChangeEvent
import com.valsafen.android.internal.abr.AbrConfig
import com.valsafen.android.internal.abr.AbrImpl
import com.valsafen.android.internal.contentplayer.BasePlayer
import com.valsafen.android.internal.theolive.ContentPlayerType
import com.valsafen.android.internal.theolive.TimeUpdateConfig
import com.valsafen.android.internal.hespstream.HespImpl
import com.valsafen.android.internal.timerange.TimeRange
import com.valsafen.android.internal.timerange.TimeRanges2
import com.valsafen.android.internal.trackselection.TrackSelectorImpl
import com.valsafen.android.internal.trackselection.TrackSelectorConfigHolder
import com.valsafen.android.internal.trackselection.TrackSelectorImpl.Builders.TrackSelectionParametersBuilder
import com.valsafen.android.internal.upstream.BandwidthMeter
import com.valsafen.android.internal.upstream.LoadErrorPolicy
import com.valsafen.android.internal.caching.CachingTaskFinder
import com.valsafen.android.internal.sourcetype.SourceTypeGuesser
import com.valsafen.android.internal.lifecycle.LifecycleManager
import com.valsafen.android.internal.view.ViewsHolder
import com.valsafen.android.internal.contentprotection.ContentProtectionInitProvider
import com.valsafen.android.internal.texttracks.TextTrackCueUpdater
import com.valsafen.android.internal.texttracks.TextTrackKinds
import com.valsafen.android.internal.app.AppInstance
import com.valsafen.android.internal.daterange.DateRangeExtractor
import com.valsafen.android.internal.latency.LatencyConfigs
import com.valsafen.android.internal.latency.LatencyManagerImpl
import com.valsafen.android.internal.renderer.RenderersFactory
import com.valsafen.android.internal.util.ResultCallback
import com.valsafen.android.internal.metadata.PeriodUidMetadataEntry
import com.valsafen.android.internal.metadataentries.CueMetadataEntry
import com.valsafen.android.internal.metadataentries.TimecodeEntry
import com.valsafen.android.internal.metrics.MetricsImpl
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.player.ContentPlayerFactory
import com.valsafen.android.internal.datasource.DataSourceFactories
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.time.Duration
import kotlin.time.Duration.Companion.microseconds
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit

/**
 * The view holder receives video size and first-frame notifications. The configuration is read for
 * tunneling and the network retry policy. The network client is shared by media downloads and DRM
 * license requests.
 */
internal class Media3Player(
    private val context: Context,
    private val viewsHolder: ViewsHolder,
    private val config: ValsaFenConfig,
    private val network: NetworkClient,
    private val contentProtectionIntegrationInitProvider: ContentProtectionInitProvider,
) : BasePlayer() {

    /**
     * Main-dispatcher scope that hosts only the time-update loop started in onPlayingChanged;
     * destroy cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Shared HTTP factory whose default request headers are replaced with the source's headers on
     * every loadSource and emptied on reset.
     */
    private val httpDataSourceFactory = NetworkDataSource.HttpDataSourceFactory(network)

    /**
     * Scratch window filled by onTimelineUpdated. It starts as a placeholder and is reset to one,
     * so getWindowStartTime returns null until a real timeline arrives.
     */
    private var window = Timeline.Window().apply { isPlaceholder = true }

    /**
     * Milliseconds added to Exo's window-relative positions to get caller time. For example, an
     * offset of 3,600,000 with currentPosition 5,000 gives getCurrentTime 3605.0 seconds.
     */
    private var windowAbsolutePositionMs: Long = 0

    /**
     * Reused Period filled by periodIndexToDuration, so cue and metadata dispatch do not allocate
     * a new one each time.
     */
    private var scratchPeriod = Timeline.Period()

    /**
     * Set when play is called while rendering is pending. onRenderingEnabled consumes it and calls
     * exoplayer.play, pause clears it, and isPaused counts it as a request to play.
     */
    private var playWhenRendering = false

    /**
     * While false, updateTrackSelection disables audio, video, text, metadata and image tracks and
     * drops all overrides, so the player can prepare a source without decoding it.
     */
    private var renderingEnabled = false

    /**
     * True from requestRendering until the next onTracksChanged calls onRenderingEnabled; during
     * that span isRenderingPending stays true even though renderingEnabled is already set.
     */
    private var enableRenderingRequested = false

    private var timeUpdateJob: Job? = null

    /**
     * Becomes true on the first non-empty Tracks; together with a known duration it lets
     * updateReadyState report more than HAVE_NOTHING.
     */
    private var hasTracks = false

    private var seeking = false

    /**
     * Starts as NaN, which compares unequal to every time, so the first loop pass in
     * onPlayingChanged always dispatches.
     */
    private var lastTimeUpdate = Double.NaN // used for 'timeupdate' event
    /**
     * Milliseconds; dispatchProgressIfChanged fires only when the buffered position moves more
     * than 100 ms away from this.
     */
    private var lastBufferedPosition: Long = 0L // used for 'progress' event
    /**
     * Also the start of the played segment that computePlayedRanges adds while playing.
     */
    private var lastSeekTime = 0.0 // used for 'seeking' and 'seeked'
    /**
     * Compared with each new window start so cues are pruned only when the window moves forward.
     */
    private var lastSeekableStart = 0.0 // used for removing stale cues
    /**
     * Compared by equality in dispatchEncrypted, so repeated format changes carrying the same init
     * data send no new events.
     */
    private var lastDrmInitData: DrmInitData? = null // used for 'encrypted' event

    private var source: SourceDescription? = null

    /**
     * First entry of source.sources; onTimelineUpdated reads it to decide whether to extract HLS
     * date ranges.
     */
    private var typedSource: TypedSource? = null

    /**
     * Seconds; NaN until the first non-placeholder timeline, and positive infinity for live
     * windows or windows of unknown duration.
     */
    private var duration: Double = Double.NaN

    /**
     * Single range rebuilt on every timeline update; setCurrentTime clips seek targets into it.
     */
    private var seekable: TimeRanges2 = TimeRanges2.empty()

    /**
     * Committed played ranges. updatePlayed writes them before any jump or pause, and getPlayed
     * adds the segment in progress on top.
     */
    private var playedRanges: TimeRanges2 = TimeRanges2.empty()

    /**
     * Volume and muted are stored apart so muting keeps the chosen level; applyVolume sends 0 to
     * Exo while muted.
     */
    private var volume: Double = 1.0

    private var muted: Boolean = false

    private var preload: PreloadType = PreloadType.NONE

    private var surface: Surface? = null

    /**
     * Shared with LoadControlImpl and queried for its strategy on every track selection rebuild.
     */
    private val abr: Abr = AbrImpl(this, AbrConfig())

    /**
     * Serves both as Exo's live playback speed control and as the public latency manager; it is
     * given the player after build in init.
     */
    private val latencyManagerImpl = LatencyManagerImpl()

    private val hespImpl = HespImpl(this, latencyManagerImpl)

    /**
     * Cap taken from a matching caching task; null means no cap, which updateTrackSelection turns
     * into Int.MAX_VALUE.
     */
    private var maxBitrate: Long? = null

    /**
     * Adapters are keyed by Exo TrackGroup, so a group that reappears in a later Tracks update
     * reuses the same public track object and its state.
     */
    private val audioTrackMap = mutableMapOf<TrackGroup, AudioTrackWrapper>()
    private val videoTrackMap = mutableMapOf<TrackGroup, VideoTrackAdapter>()
    private val textTrackMap = mutableMapOf<TrackGroup, TextTrackWrapper>()
    /**
     * Keyed by metadata type rather than group, because all groups of one metadata type feed a
     * single text track.
     */
    private val metadataTrackMap = mutableMapOf<TextTrackType, BaseTextTrackAdapter<*>>()
    /**
     * Only one thumbnail adapter exists; later image groups do not replace it.
     */
    private var thumbnailTrack: ThumbnailTrackAdapter? = null

    private val textTrackCueUpdater = TextTrackCueUpdater(this)

    /**
     * Each selection setter writes its backing field inside mutateTrackSelection. A lone change
     * rebuilds the parameters at once, while changes made inside an outer mutateTrackSelection
     * block are applied once when that block ends.
     */
    var audioEnabled: Boolean = true
        set(value) {
            mutateTrackSelection { field = value }
        }

    /**
     * When non-null and rendering is enabled, this replaces Exo's automatic audio choice through
     * setOverrideForType.
     */
    var audioSelectionOverride: TrackSelectionOverride? = null
        set(value) {
            mutateTrackSelection { field = value }
        }

    var videoEnabled: Boolean = true
        set(value) {
            mutateTrackSelection { field = value }
        }

    var videoSelectionOverride: TrackSelectionOverride? = null
        set(value) {
            mutateTrackSelection { field = value }
        }

    /**
     * When false, updateTrackSelection ignores every text selection flag except forced, so only
     * forced subtitle tracks are still picked automatically.
     */
    var textEnabled: Boolean = true
        set(value) {
            mutateTrackSelection { field = value }
        }

    var textSelectionOverride: TrackSelectionOverride? = null
        set(value) {
            mutateTrackSelection { field = value }
        }

    var thumbnailSelectionOverride: TrackSelectionOverride? = null
        set(value) {
            mutateTrackSelection { field = value }
        }

    /**
     * Holds at most one override per metadata TrackGroup. They are added with addOverride rather
     * than setOverrideForType, so several metadata groups can be overridden at the same time.
     */
    private var metadataSelectionOverrides = mutableListOf<TrackSelectionOverride>()

    /**
     * Set from a caching task's preferred track selection; empty arrays clear the preference in
     * updateTrackSelection.
     */
    private var preferredAudioLanguages: Array<String> = emptyArray()

    private var preferredTextLanguages: Array<String> = emptyArray()

    /**
     * Makes selectInitialCachedTracks act once per loaded source; reset clears it.
     */
    private var initialTracksSelected = false

    /**
     * Nesting depth of mutateTrackSelection; updateTrackSelection returns early while it is above
     * zero.
     */
    var pendingTrackSelectionMutations: Int = 0

    /**
     * Given to Exo for bandwidth estimates. Its model is switched per source type in loadSource,
     * and it is reset when a stall is detected.
     */
    private val bandwidthMeter = BandwidthMeter(context)

    /**
     * Writes HLS date-range cues into the inherited text track list; it is only used when the
     * typed source asks for date ranges.
     */
    private val dateRangeExtractor = DateRangeExtractor(textTracks, textTrackCueUpdater)

    private val trackSelector: TrackSelectorImpl

    private val exoplayer: ExoPlayer

    private val metricsImpl: MetricsImpl

    /**
     * Order matters here. The player must be built before the latency manager and metrics receive
     * it. The final updateTrackSelection applies the starting state, in which renderingEnabled is
     * false, so every track type begins disabled.
     */
    init {
        // Registers the timecode MIME type as a metadata type, so Exo reports such groups as
        // TRACK_TYPE_METADATA and addMetadataTrack can map them to a timecode text track.
        MimeTypes.registerCustomMimeType(
            "application/timecode",
            "application/timecode",
            C.TRACK_TYPE_METADATA
        )
        // The caching layer is handed to the DRM provider, which can then look up licences for
        // cached content.
        val cachingLayer = ValsaFenGlobal.getSharedInstance(context).cache
        val simpleCache = CacheHolder.getCache(context)
        val appInstance = AppContextHelper.getSingleTon().persistentStorage
        // Reads from the shared cache but never writes to it, because the write sink factory is
        // null. Misses go upstream through a wrapper around the shared HTTP factory, so the
        // per-source headers apply to network requests.
        val cacheDataSourceFactory = CacheDataSource.Factory()
            .setCache(simpleCache)
            .setCacheWriteDataSinkFactory(null)
            .setUpstreamDataSourceFactory(
                DataSourceFactories.UpstreamDataSourceFactory(appInstance, httpDataSourceFactory)
            )
        // DefaultDataSource handles local schemes such as file, asset and content itself and hands
        // network URIs to the cache factory.
        val dataSourceFactory = DefaultDataSource.Factory(context, cacheDataSourceFactory)
        // The DRM provider and the load error policy, which comes from the network configuration,
        // are set on the media source factory so every media item built later uses them.
        val mediaSourceFactory = SubtitleAwareMediaSourceFactory(dataSourceFactory).also {
            it.setDrmSessionManagerProvider(
                DrmSessionManagerProvider2(
                    network,
                    cachingLayer,
                    contentProtectionIntegrationInitProvider
                )
            )
            it.setLoadErrorHandlingPolicy(LoadErrorPolicy(config.getNetworkConfiguration()))
        }
        // The track selector gets the same cache, cache key factory and persistent storage as the
        // data path, so it can take cached content into account.
        trackSelector = TrackSelectorImpl(
            context,
            TrackSelectorConfigHolder.TrackSelectorConfig(
                simpleCache,
                CacheHolder.getCacheKeyFactory(),
                appInstance
            )
        )
        val renderersFactory = RenderersFactory(context, true)
        // Buffering decisions are delegated to a load control built around the ABR object.
        val loadControl = LoadControlImpl(abr)
        val playerBuilder = ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .setTrackSelector(trackSelector)
            .setBandwidthMeter(bandwidthMeter)
            .setRenderersFactory(renderersFactory)
            .setLoadControl(loadControl)
            .setLivePlaybackSpeedControl(latencyManagerImpl)
        // Both listeners are inner classes, so every callback acts on this instance's state.
        exoplayer = playerBuilder.build().also {
            it.addListener(PlayerListener())
            it.addAnalyticsListener(ExoAnalyticsListener())
        }
        // The latency manager is created before the player, so it only gets the player reference
        // once build has returned.
        latencyManagerImpl.player = exoplayer
        metricsImpl = MetricsImpl(exoplayer)
        updateTrackSelection()
    }

    override fun getMetrics(): Metrics {
        return metricsImpl
    }

    override fun setAspectRatio(aspectRatio: AspectRatio) {
    }

    /**
     * Applying the new value right away may prepare the current source, or also enable rendering
     * for AUTO.
     */
    override fun setPreload(preload: PreloadType) {
        this.preload = preload
        updatePreload()
    }

    override fun getPreload(): PreloadType {
        return preload
    }

    /**
     * Only the first entry in source.sources is used. A null source or an empty list stops the
     * player instead of loading. In every case a source change event fires and the callback is
     * completed synchronously with null.
     */
    override fun setSource(source: SourceDescription?, config: ValsaFenConfig, callback: ResultCallback<Void>?) {
        this.source = source

        val type = source?.sources?.firstOrNull()
        if (type == null || source == null) {
            stopPlayback()
        } else {
            typedSource = type
            loadSource(type, source)
        }

        dispatchEvent(SourceChangeEvent(Date(), source, PlaybackPipeline.MEDIA3))

        callback?.onResult(null)
    }

    /**
     * Merges overrides by TrackGroup: an equal override is left alone, a different one for the
     * same group is replaced, and a new group is appended. A non-metadata group throws
     * IllegalArgumentException; updateTrackSelection still runs in the finally block and applies
     * the overrides merged before the failing one.
     */
    fun updateMetadataTrackSelections(metadataOverrides: List<TrackSelectionOverride>) {
        mutateTrackSelection {
            metadataOverrides.forEach { override ->
                require(override.mediaTrackGroup.type == C.TRACK_TYPE_METADATA)
                val current = metadataSelectionOverrides.firstOrNull {
                    it.mediaTrackGroup == override.mediaTrackGroup
                }
                if (current != override) {
                    current?.let {
                        metadataSelectionOverrides.remove(it)
                    }
                    metadataSelectionOverrides += override
                }
            }
        }
    }

    /**
     * The counter and finally together make updateTrackSelection run only when the outermost block
     * exits, even if the block throws. Nested setter calls each hit the early return, so reset,
     * which changes many properties, builds the parameters once.
     */
    internal inline fun mutateTrackSelection(block: () -> Unit) {
        try {
            pendingTrackSelectionMutations++
            block()
        } finally {
            pendingTrackSelectionMutations--
            updateTrackSelection()
        }
    }

    /**
     * Steps run in order: request rendering, prepare if idle, rewind to the default position if
     * ended, then either play now or defer through playWhenRendering. After a non-AUTO load,
     * rendering is pending, so the first play is deferred until onRenderingEnabled.
     */
    override fun play() {
        requestRendering()
        prepareIfIdle()
        if (isEnded()) {
            exoplayer.seekToDefaultPosition()
        }
        if (isRenderingPending()) {
            playWhenRendering = true
        } else {
            exoplayer.play()
        }
    }

    fun prepareWithRendering() {
        requestRendering()
        prepareIfIdle()
    }

    /**
     * True while rendering is off, or while it has just been turned on and the resulting tracks
     * have not yet been reported by onTracksChanged.
     */
    fun isRenderingPending(): Boolean {
        return !renderingEnabled || enableRenderingRequested
    }

    /**
     * No-op when rendering is already on, so repeated play or seek calls do not re-enter the
     * pending state.
     */
    fun requestRendering() {
        if (!renderingEnabled) {
            enableRenderingRequested = true
            setRenderingEnabled(true)
        }
    }

    /**
     * Called from onTracksChanged, and it only acts after a requestRendering whose new selection
     * has now produced tracks. It re-runs handlePlaybackState because ready state, progress and
     * ended all read isRenderingPending, then starts any deferred playback.
     */
    fun onRenderingEnabled() {
        if (enableRenderingRequested && renderingEnabled) {
            enableRenderingRequested = false
            check(!isRenderingPending())
            handlePlaybackState()
            if (playWhenRendering) {
                playWhenRendering = false
                exoplayer.play()
            }
        }
    }

    /**
     * Turning rendering off also disables every track type and drops overrides in the next
     * updateTrackSelection.
     */
    fun cancelRenderingRequest() {
        enableRenderingRequested = false
        setRenderingEnabled(false)
    }

    /**
     * Prepares only from STATE_IDLE, so repeated calls from play, seeks and preload do not restart
     * loading; loadstart fires once per actual prepare.
     */
    fun prepareIfIdle() {
        if (source == null) return
        if (exoplayer.playbackState == Player.STATE_IDLE) {
            exoplayer.prepare()
            dispatchEvent(LoadStartEvent(PlayerEventTypes.LOADSTART, Date()))
        }
    }

    /**
     * METADATA prepares with rendering off. AUTO also enables rendering, but only once the
     * duration is known and finite, so live or unknown-duration sources are just prepared.
     * onTimelineUpdated calls this again when the duration changes, which is when an AUTO VOD
     * source gets rendering.
     */
    internal fun updatePreload() {
        if (source == null) return
        when (preload) {
            PreloadType.METADATA -> prepareIfIdle()
            PreloadType.AUTO -> {
                val duration = this.duration
                if (duration.isInfinite() || duration.isNaN()) {
                    prepareIfIdle()
                } else {
                    requestRendering()
                    prepareIfIdle()
                }
            }
            else -> {}
        }
    }

    override fun getSource(): SourceDescription? {
        return source
    }

    /**
     * Played ranges are committed before pausing, because once isPlaying turns false the running
     * segment would no longer be counted.
     */
    override fun pause() {
        updatePlayed()
        playWhenRendering = false
        exoplayer.pause()
    }

    /**
     * For example, currentPosition 12,500 ms with offset 0 returns 12.5 seconds.
     */
    override fun getCurrentTime(): Double {
        return (exoplayer.currentPosition + windowAbsolutePositionMs)
            .milliseconds
            .toDouble(DurationUnit.SECONDS)
    }

    /**
     * Played ranges are committed first because the jump ends the current played segment. Seeking
     * also requests rendering and prepares, so a seek on an unprepared source starts loading.
     */
    override fun setCurrentTime(currentTime: Double) {
        updatePlayed()

        var time: Double = currentTime

        // An infinite target on a finite VOD source means the start, so it becomes 0.
        if (time.isInfinite() && !duration.isInfinite() && !duration.isNaN()) {
            time = 0.0
        }

        // First clip.
        if (seekable.isNotEmpty()) {
            // Anything still infinite or NaN after clipping maps to C.TIME_UNSET, which Exo's
            // seekTo treats as the default position.
            time = seekable.clipToNearest(time)
        }

        // Then scale to Exo time base
        val position = if (time.isInfinite() || time.isNaN()) {
            C.TIME_UNSET
        } else {
            // For example, a clipped time of 130 s with windowAbsolutePositionMs 100,000 seeks to
            // 30,000 ms.
            time.seconds.inWholeMilliseconds - windowAbsolutePositionMs
        }

        requestRendering()
        prepareIfIdle()
        exoplayer.seekTo(position)
    }

    /**
     * windowStartTimeMs is the wall-clock time at window position 0, so the window-relative
     * position is added without windowAbsolutePositionMs. Returns null for placeholder windows and
     * for windows without a start time.
     */
    override fun getCurrentProgramDateTime(): Date? {
        val startTime = getWindowStartTime() ?: return null
        return Date(startTime + exoplayer.currentPosition)
    }

    /**
     * A null date or an unknown window start returns without seeking. Dates before the window
     * start clamp to 0; for example, start 1,000,000 and value 1,004,500 seek to 4,500 ms.
     */
    override fun setCurrentProgramDateTime(value: Date?) {
        value ?: return
        val unixTime = value.time
        val startTime = getWindowStartTime() ?: return
        val position = (unixTime - startTime).coerceAtLeast(0)
        requestRendering()
        prepareIfIdle()
        exoplayer.seekTo(position)
    }

    private fun getWindowStartTime(): Long? {
        return if (window.isPlaceholder) null else window.windowStartTimeMs.takeIf { it != C.TIME_UNSET }
    }

    override fun getDuration(): Double {
        return duration
    }

    override fun getPlaybackRate(): Double {
        return exoplayer.playbackParameters.speed.toDouble()
    }

    /**
     * Zero and negative rates are ignored. The ratechange event comes later from
     * onPlaybackParametersChanged, not from here.
     */
    override fun setPlaybackRate(playbackRate: Double) {
        if (playbackRate <= 0.0) return
        exoplayer.playbackParameters = exoplayer.playbackParameters.withSpeed(playbackRate.toFloat())
    }

    override fun getVolume(): Double {
        return volume
    }

    override fun setVolume(volume: Double) {
        this.volume = volume
        applyVolume()
    }

    override fun isMuted(): Boolean {
        return muted
    }

    override fun setMuted(muted: Boolean) {
        this.muted = muted
        applyVolume()
    }

    fun applyVolume() {
        exoplayer.volume = if (muted) 0.0f else volume.toFloat()
    }

    override fun isSeeking(): Boolean {
        return seeking
    }

    /**
     * Idle and ended count as paused. Otherwise the player is paused only when neither Exo's
     * playWhenReady nor a deferred play is set, so a play waiting on rendering reports not paused.
     */
    override fun isPaused(): Boolean {
        val playbackState = exoplayer.playbackState
        return playbackState == Player.STATE_IDLE ||
                playbackState == Player.STATE_ENDED ||
                !exoplayer.playWhenReady && !playWhenRendering
    }

    /**
     * Requires a source and no pending rendering, so an ended state left over while the player is
     * preparing without rendering is not reported as ended.
     */
    override fun isEnded(): Boolean {
        return exoplayer.playbackState == Player.STATE_ENDED && source != null && !isRenderingPending()
    }

    /**
     * The player wants to play, has not ended and has no error, yet Exo is not playing; this is
     * what a buffering stall looks like.
     */
    private fun isStalled(): Boolean {
        return !isPaused() && !isEnded() && exoplayer.playerError == null && !exoplayer.isPlaying
    }

    private fun isReadyToPlay(): Boolean {
        return !duration.isNaN() && hasTracks
    }

    /**
     * The ended event fires on every call made while ended, including the call from
     * onRenderingEnabled, not only on the transition into the ended state.
     */
    fun handlePlaybackState() {
        updateReadyState()
        dispatchProgressIfChanged()
        if (isEnded()) {
            dispatchEvent(EndedEvent(Date(), getCurrentTime()))
        }
    }

    /**
     * Order of the branches matters: buffering is checked before pending rendering. For example,
     * STATE_READY with rendering pending gives HAVE_METADATA, and the same state after
     * onRenderingEnabled gives HAVE_FUTURE_DATA, which also completes any pending seek.
     */
    fun updateReadyState() {
        val playbackState = exoplayer.playbackState
        readyState = when {
            playbackState == Player.STATE_IDLE || !isReadyToPlay() -> ReadyState.HAVE_NOTHING
            playbackState == Player.STATE_BUFFERING -> ReadyState.HAVE_METADATA
            isRenderingPending() -> ReadyState.HAVE_METADATA
            playbackState == Player.STATE_READY -> ReadyState.HAVE_FUTURE_DATA
            playbackState == Player.STATE_ENDED -> ReadyState.HAVE_ENOUGH_DATA
            else -> ReadyState.HAVE_NOTHING
        }
        if (readyState >= ReadyState.HAVE_FUTURE_DATA) {
            finishSeeking()
        }
    }

    /**
     * With last 5,000 ms, a new buffered position of 5,080 sends nothing, while 5,150 sends
     * progress and stores 5,150. While rendering is pending the buffer counts as 0, so the first
     * report after rendering starts reflects the real buffer.
     */
    fun dispatchProgressIfChanged() {
        val bufferedPosition = if (isRenderingPending()) 0L else exoplayer.bufferedPosition
        if (abs(lastBufferedPosition - bufferedPosition) > 100) {
            lastBufferedPosition = bufferedPosition
            dispatchEvent(ProgressEvent(PlayerEventTypes.PROGRESS, Date(), getCurrentTime()))
        }
    }

    /**
     * Adds the segment currently playing without committing it to playedRanges.
     */
    override fun getPlayed(): TimeRanges {
        return computePlayedRanges(exoplayer.isPlaying)
    }

    override fun getSeekable(): TimeRanges {
        return seekable
    }

    override fun getVideoWidth(): Int {
        return exoplayer.videoSize.width
    }

    override fun getVideoHeight(): Int {
        return exoplayer.videoSize.height
    }

    override fun getAbr(): Abr {
        return abr
    }

    override fun getHespApi(): HespApi {
        return hespImpl
    }

    override fun getLatencyManager(): LatencyManager {
        return latencyManagerImpl
    }

    override fun getError(): String? {
        return exoplayer.playerError?.message
    }

    /**
     * Called on seek discontinuities. Another discontinuity at the same time while still seeking
     * is ignored, but a new target during a seek sends another seeking event. Played ranges are
     * committed before seeking is set, because computePlayedRanges skips the running segment while
     * seeking.
     */
    fun onSeekStart() {
        val currentTime = getCurrentTime()
        if (!seeking || lastSeekTime != currentTime) {
            updatePlayed()
            seeking = true
            lastSeekTime = currentTime
            dispatchEvent(SeekingEvent(Date(), currentTime))
        }
    }

    /**
     * Reached from updateReadyState at HAVE_FUTURE_DATA or above, and from the start of playback.
     * lastSeekTime becomes the start of the next played segment.
     */
    fun finishSeeking() {
        if (!seeking) return
        val currentTime = getCurrentTime()
        seeking = false
        lastSeekTime = currentTime
        dispatchEvent(SeekedEvent(Date(), currentTime))
    }

    /**
     * Runs when playWhenReady turns true and when isPlaying turns false. Only a real stall, not a
     * user pause, resets the bandwidth estimate and sends the stalled event.
     */
    fun onPlaybackResumed() {
        if (isStalled()) {
            bandwidthMeter.reset()
            dispatchEvent(PlaybackStalledEvent(Date(), getCurrentTime()))
        }
    }

    /**
     * Reports only the range from the current position to the buffered position. For example,
     * 10,000 and 25,000 ms with offset 0 give [10, 25]. The range is empty when nothing is
     * buffered ahead or rendering is pending.
     */
    override fun getBuffered(): TimeRanges2 {
        val currentPosition = exoplayer.currentPosition
        val bufferedPosition = if (isRenderingPending()) 0L else exoplayer.bufferedPosition
        return if (currentPosition >= bufferedPosition) {
            TimeRanges2.empty()
        } else {
            val start = (currentPosition + windowAbsolutePositionMs).milliseconds
                .toDouble(DurationUnit.SECONDS)
            val end = (bufferedPosition + windowAbsolutePositionMs).milliseconds
                .toDouble(DurationUnit.SECONDS)
            TimeRanges2(listOf(TimeRange(start, end)))
        }
    }

    /**
     * The default reads Exo's current isPlaying. onPlayingChanged passes true explicitly, because
     * by then Exo already reports not playing.
     */
    private fun updatePlayed(playing: Boolean = exoplayer.isPlaying) {
        playedRanges = computePlayedRanges(playing)
    }

    /**
     * Converts a period's position in its window into caller time by adding the same absolute
     * offset used for positions.
     */
    fun periodToDuration(period: Timeline.Period): Duration {
        return (period.positionInWindowMs + windowAbsolutePositionMs).milliseconds
    }

    /**
     * C.INDEX_UNSET gives null instead of querying the timeline.
     */
    fun periodIndexToDuration(index: Int): Duration? {
        if (index == C.INDEX_UNSET) return null
        exoplayer.currentTimeline.getPeriod(index, scratchPeriod)
        return periodToDuration(scratchPeriod)
    }

    /**
     * A uid missing from the current timeline gives null.
     */
    fun periodUidToDuration(uid: Any?): Duration? {
        val index = exoplayer.currentTimeline.getIndexOfPeriod(uid)
        return if (index == C.INDEX_UNSET) null else periodIndexToDuration(index)
    }

    /**
     * Looks up a caching task for the first source URL and, if one exists, applies its bitrate cap
     * and preferred languages in one batched selection update. A bandwidth from 0 up to but not
     * including Long.MAX_VALUE becomes the cap; any other value removes it.
     */
    fun applyCachingPreferences() {
        val source = source ?: return
        val sources = source.sources ?: return
        val typedSource = sources.firstOrNull() ?: return
        val srcUrl = typedSource.src ?: return
        val cache = ValsaFenGlobal.getSharedInstance(context).cache
        val task = CachingTaskFinder.findBySource(cache.tasks, srcUrl) ?: return
        val parameters = task.parameters
        val preferredTracks = parameters.preferredTrackSelection
        mutateTrackSelection {
            val bandwidth = parameters.bandwidth!!
            maxBitrate = if (bandwidth in 0 until Long.MAX_VALUE) bandwidth else null
            preferredAudioLanguages = preferredTracks.audioTrackSelection
            preferredTextLanguages = preferredTracks.textTrackSelection
        }
    }

    /**
     * The flag is set before the task lookup, so only the first onTracksChanged after a source
     * load ever tries this. Audio takes the first preferred language that has a matching track,
     * otherwise the first audio track; for example, preferences fr then en with tracks en and de
     * enable en.
     */
    fun selectInitialCachedTracks() {
        val source = source ?: return
        val sources = source.sources ?: return
        val typedSource = sources.firstOrNull() ?: return
        val srcUrl = typedSource.src ?: return

        // Do this only once, after source load.
        if (initialTracksSelected) return
        initialTracksSelected = true

        // Only applies to legacy caching tasks.
        val cache = ValsaFenGlobal.getSharedInstance(context).cache
        val task = CachingTaskFinder.findBySource(cache.tasks, srcUrl) ?: return
        val parameters = task.parameters
        // Only tasks with LEGACY storage get this manual selection.
        if (parameters.storageType != CacheStorageType.LEGACY) return

        // Select the first video track.
        videoTracks.firstOrNull()?.isEnabled = true

        // Select audio track.
        val preferredTracks = parameters.preferredTrackSelection
        val preferredAudioLanguage = preferredTracks.audioTrackSelection.firstNotNullOfOrNull { preferredLanguage ->
            audioTracks.find { track -> track.language == preferredLanguage }
        }
        (preferredAudioLanguage ?: audioTracks.firstOrNull())?.isEnabled = true

        // Select caption track.
        val sideloadedTextTracks = textTracks.filter { TextTrackKinds.isVisibleTextTrackKind(it.kind) }
        val preferredTextLanguage = preferredTracks.textTrackSelection.firstNotNullOfOrNull { preferredLanguage ->
            sideloadedTextTracks.find { track -> track.language == preferredLanguage }
        }
        (preferredTextLanguage ?: sideloadedTextTracks.firstOrNull())?.mode = TextTrackMode.SHOWING
    }

    /**
     * Starts from Exo's current parameters, clears overrides of every configured type and re-adds
     * them from the properties, so the result depends only on current state. With maxBitrate
     * 2,000,000, both the audio and the video caps become 2,000,000.
     */
    internal fun updateTrackSelection() {
        if (pendingTrackSelectionMutations > 0) return // Will update later.

        val paramsBuilder = TrackSelectionParametersBuilder(exoplayer.trackSelectionParameters)

        paramsBuilder.setTunnelingEnabled(config.isTunnelingEnabled())
        paramsBuilder.clearOverridesOfType(C.TRACK_TYPE_AUDIO)
        paramsBuilder.clearOverridesOfType(C.TRACK_TYPE_VIDEO)
        paramsBuilder.clearOverridesOfType(C.TRACK_TYPE_TEXT)
        paramsBuilder.clearOverridesOfType(C.TRACK_TYPE_METADATA)
        paramsBuilder.clearOverridesOfType(C.TRACK_TYPE_IMAGE)
        // Audio and video are off when rendering is off or their own flag is false; text, metadata
        // and image follow rendering alone.
        paramsBuilder.setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, !renderingEnabled || !audioEnabled)
        paramsBuilder.setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, !renderingEnabled || !videoEnabled)
        paramsBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !renderingEnabled)
        paramsBuilder.setTrackTypeDisabled(C.TRACK_TYPE_METADATA, !renderingEnabled)
        paramsBuilder.setTrackTypeDisabled(C.TRACK_TYPE_IMAGE, !renderingEnabled)
        paramsBuilder.setIgnoredTextSelectionFlags(if (textEnabled) 0 else C.SELECTION_FLAG_FORCED.inv())

        val bitrateCap = maxBitrate?.toInt() ?: Int.MAX_VALUE
        paramsBuilder.setMaxAudioBitrate(bitrateCap)
        paramsBuilder.setMaxVideoBitrate(bitrateCap)

        // Overrides apply only while rendering is on, since their track types are disabled
        // otherwise.
        if (renderingEnabled) {
            audioSelectionOverride?.let(paramsBuilder::setOverrideForType)
            videoSelectionOverride?.let(paramsBuilder::setOverrideForType)
            textSelectionOverride?.let(paramsBuilder::setOverrideForType)
            metadataSelectionOverrides.forEach(paramsBuilder::addOverride)
            thumbnailSelectionOverride?.let(paramsBuilder::setOverrideForType)
        }

        paramsBuilder.setPreferredAudioLanguages(*preferredAudioLanguages)
        paramsBuilder.setPreferredTextLanguages(*preferredTextLanguages)

        // The ABR strategy is read again on every rebuild, so a strategy change takes effect at
        // the next selection update.
        paramsBuilder.setAbrStrategy(abr.getAbrStrategy())

        exoplayer.trackSelectionParameters = paramsBuilder.build()
    }

    /**
     * On play, a loop sends timeupdate only when the time has changed and checks progress at each
     * interval. Any pending seek finishes before the playing event. On stop, the segment up to now
     * is committed, the loop is cancelled and a stall is checked.
     */
    fun onPlayingChanged(playing: Boolean) {
        if (playing) {
            timeUpdateJob = scope.launch {
                while (isActive) {
                    val currentTime = getCurrentTime()
                    if (lastTimeUpdate != currentTime) {
                        lastTimeUpdate = currentTime
                        dispatchEvent(TimeUpdateEvent(Date(), currentTime, getCurrentProgramDateTime()))
                    }
                    dispatchProgressIfChanged()
                    delay(TimeUpdateConfig.getTimeUpdateInterval())
                }
            }
            finishSeeking()
            dispatchEvent(PlayingEvent(Date(), getCurrentTime()))
        } else {
            // true is passed because Exo already reports not playing, and without it the segment
            // just played would be lost.
            updatePlayed(true)
            timeUpdateJob?.cancel()
            onPlaybackResumed()
        }
    }

    fun dispatchContentProtectionSuccess() {
        dispatchEvent(
            ContentProtectionSuccessEvent(PlayerEventTypes.CONTENTPROTECTIONSUCCESS, Date(), "")
        )
    }

    fun dispatchContentProtectionError(errorCode: ErrorCode, error: Exception) {
        // An exception without a message is reported with a generic one.
        val exception = ContentProtectionException(errorCode, error.message ?: "Unknown error", error)
        dispatchEvent(ContentProtectionErrorEvent2(PlayerEventTypes.CONTENTPROTECTIONERROR, Date(), exception))
    }

    /**
     * Clears per-source state and adapters, then resets every selection property in one batched
     * update that also clears the media items. It drops the request headers and pauses. Stopping
     * is skipped when preload is AUTO and there is no player error.
     */
    override fun reset(callback: ResultCallback<Void>?) {
        source = null
        typedSource = null
        duration = Double.NaN
        playedRanges = TimeRanges2.empty()
        seeking = false
        seekable = TimeRanges2.empty()
        window = Timeline.Window().apply { isPlaceholder = true }
        windowAbsolutePositionMs = 0
        lastBufferedPosition = 0L
        lastSeekTime = 0.0
        lastSeekableStart = 0.0
        lastTimeUpdate = Double.NaN
        lastDrmInitData = null
        hasTracks = false
        trackSelector.reset()
        audioTrackMap.clear()
        videoTrackMap.clear()
        textTrackMap.clear()
        metadataTrackMap.clear()
        thumbnailTrack = null
        initialTracksSelected = false
        metricsImpl.reset()
        dateRangeExtractor.reset()
        textTrackCueUpdater.reset()
        mutateTrackSelection {
            audioEnabled = true
            videoEnabled = true
            textEnabled = true
            audioSelectionOverride = null
            videoSelectionOverride = null
            textSelectionOverride = null
            thumbnailSelectionOverride = null
            metadataSelectionOverrides.clear()
            maxBitrate = null
            preferredAudioLanguages = emptyArray()
            preferredTextLanguages = emptyArray()
            exoplayer.clearMediaItems()
        }
        httpDataSourceFactory.setDefaultRequestProperties(emptyMap())
        // source is already null, so the pause notification in PlayerListener, which returns early
        // without a source, sends no pause event for this pause.
        pause()
        if (preload != PreloadType.AUTO || exoplayer.playerError != null) {
            stopPlayback()
        }
        super.reset(callback)
    }

    /**
     * Stop is also called when idle with an error, which clears that error so a later prepare can
     * start fresh.
     */
    fun stopPlayback() {
        if (exoplayer.playbackState != Player.STATE_IDLE || exoplayer.playerError != null) {
            exoplayer.stop()
        }
    }

    /**
     * The player is released before the latency manager that holds it, and cancelling the scope
     * ends the time-update loop.
     */
    override fun destroy(callback: ResultCallback<Void>?) {
        metricsImpl.destroy()
        exoplayer.release()
        latencyManagerImpl.destroy()
        hespImpl.destroy()
        scope.cancel()
        super.destroy(callback)
    }

    override fun getSurface(): Surface? {
        return surface
    }

    override fun setSurface(surface: Surface?) {
        this.surface = surface
        exoplayer.setVideoSurface(surface)
    }

    /**
     * The source type is the declared type or one guessed from the URL. The latency configuration
     * is the declared one, then the HESP default, then none; with none, only liveOffset in seconds
     * sets the target offset, so 3.5 becomes 3,500 ms.
     */
    fun loadSource(typedSource: TypedSource, source: SourceDescription) {
        val sourceType = typedSource.type ?: SourceTypeGuesser.guessSourceTypeFromUrl(typedSource.src)
        var latencyConfiguration = typedSource.latencyConfiguration
        if (latencyConfiguration == null) {
            latencyConfiguration = when (sourceType) {
                SourceType.HESP -> LatencyConfigs.DEFAULT_HESP_LATENCY_CONFIGURATION
                else -> null
            }
        }

        val mediaItem = MediaItem.Builder()
            .setUri(typedSource.src)
            .setMimeType(getAsExoMimeType(sourceType))
            .setLiveConfiguration(
                MediaItem.LiveConfiguration.Builder().apply {
                    if (latencyConfiguration != null) {
                        setTargetOffsetMs(latencyConfiguration.getTargetOffset().seconds.inWholeMilliseconds)
                        setMinOffsetMs(latencyConfiguration.getMinimumOffset().seconds.inWholeMilliseconds)
                        setMaxOffsetMs(latencyConfiguration.getMaximumOffset().seconds.inWholeMilliseconds)
                        setMinPlaybackSpeed(latencyConfiguration.getMinimumPlaybackRate().toFloat())
                        setMaxPlaybackSpeed(latencyConfiguration.getMaximumPlaybackRate().toFloat())
                    } else {
                        typedSource.liveOffset?.let {
                            setTargetOffsetMs(it.seconds.inWholeMilliseconds)
                        }
                    }
                }
                    .build()
            )
            .setMediaMetadata(
                MediaMetadata.Builder().setExtras(SourceBundle(typedSource).toBundle()).build()
            )
            .setSubtitleConfigurations(source.textTracks.map { createExoSubtitleConfiguration(it) })
            .build()

        // Caching preferences are applied before the media item is set, so the first selection
        // already uses the cap and languages.
        applyCachingPreferences()

        latencyManagerImpl.setLatencyConfiguration(sourceType, latencyConfiguration)
        bandwidthMeter.switchSourceType(sourceType)
        httpDataSourceFactory.setDefaultRequestProperties(typedSource.headers ?: emptyMap())

        // For preload other than AUTO, the old source is stopped and rendering is turned off, so
        // the new source prepares without decoding until play or a seek requests rendering. AUTO
        // keeps the current rendering state.
        if (preload != PreloadType.AUTO) {
            stopPlayback()
            enableRenderingRequested = false
            setRenderingEnabled(false)
        }

        exoplayer.setMediaItem(mediaItem)

        updatePreload()
    }

    /**
     * Goes through mutateTrackSelection so the track-type enable and disable switches are rebuilt
     * right away.
     */
    private fun setRenderingEnabled(value: Boolean) {
        mutateTrackSelection {
            renderingEnabled = value
        }
    }

    /**
     * The adapter is reused per group. Its public track is added again if removeStaleTracks had
     * dropped it, and the adapter's Tracks.Group is always refreshed so selection state stays
     * current.
     */
    fun addAudioTrack(trackGroup: Tracks.Group) {
        val adapter = audioTrackMap.getOrPut(trackGroup.mediaTrackGroup) {
            AudioTrackWrapper(this, trackGroup)
        }
        if (!audioTracks.containsTrack(adapter.track)) {
            audioTracks.addTrack(adapter.track)
        }
        adapter.trackGroup = trackGroup
    }

    fun addVideoTrack(trackGroup: Tracks.Group) {
        val adapter = videoTrackMap.getOrPut(trackGroup.mediaTrackGroup) {
            VideoTrackAdapter(this, trackGroup)
        }
        if (!videoTracks.containsTrack(adapter.track)) {
            videoTracks.addTrack(adapter.track)
        }
        adapter.trackGroup = trackGroup
    }

    /**
     * On first addition, the track is also registered with the cue updater, so its cues take part
     * in time-driven updates.
     */
    private fun addTextTrack(trackGroup: Tracks.Group) {
        val adapter = textTrackMap.getOrPut(trackGroup.mediaTrackGroup) {
            TextTrackWrapper(this, trackGroup)
        }
        if (!textTracks.containsTrack(adapter.track)) {
            textTracks.addTrack(adapter.track)
            textTrackCueUpdater.addTrack(adapter.track)
        }
        adapter.trackGroup = trackGroup
    }

    /**
     * Only the first format of the group is checked; groups with any other MIME type are ignored.
     */
    private fun addMetadataTrack(trackGroup: Tracks.Group) {
        // Supported metadata tracks: ID3, EMSG and timecode.
        val format = trackGroup.getTrackFormat(0)
        val metadataType = when (format.sampleMimeType) {
            MimeTypes.APPLICATION_ID3 -> TextTrackType.ID3
            MimeTypes.APPLICATION_EMSG -> TextTrackType.EMSG
            "application/timecode" -> TextTrackType.TIMECODE
            else -> return
        }
        // Tracks of the same metadata type are merged into one text track.
        metadataTrackMap.getOrPut(metadataType) {
            // A return inside this lambda leaves addMetadataTrack entirely, because getOrPut is
            // inline, so nothing is stored for that type.
            val adapter: BaseTextTrackAdapter<*> = when (metadataType) {
                TextTrackType.ID3 -> Id3TrackWrapper(this, trackGroup)
                TextTrackType.EMSG -> EmsgTrackWrapper(this, trackGroup)
                TextTrackType.TIMECODE -> TimecodeTrackAdapter(this, trackGroup)
                else -> return // should never happen
            }
            textTracks.addTrack(adapter.track)
            textTrackCueUpdater.addTrack(adapter.track)
            adapter
        }.updateTrackGroup(trackGroup)
    }

    /**
     * The first image group creates the adapter and later groups reuse it. Each call re-syncs it
     * with the current window.
     */
    private fun addThumbnailTrack(trackGroup: Tracks.Group) {
        val adapter = thumbnailTrack
            ?: ThumbnailTrackAdapter(this, trackGroup).also { thumbnailTrack = it }
        if (!textTracks.containsTrack(adapter.track)) {
            textTracks.addTrack(adapter.track)
            textTrackCueUpdater.addTrack(adapter.track)
        }
        adapter.handleTimeLineUpdate(window)
    }

    /**
     * Groups of types not listed are skipped. Only a non-empty Tracks sets hasTracks and
     * recomputes the ready state, so an empty update leaves readiness unchanged.
     */
    fun processTracks(tracks: Tracks) {
        tracks.groups.forEach { group ->
            when (group.type) {
                C.TRACK_TYPE_AUDIO -> addAudioTrack(group)
                C.TRACK_TYPE_VIDEO -> addVideoTrack(group)
                C.TRACK_TYPE_TEXT -> addTextTrack(group)
                C.TRACK_TYPE_METADATA -> addMetadataTrack(group)
                C.TRACK_TYPE_IMAGE -> addThumbnailTrack(group)
            }
        }

        if (!tracks.isEmpty) {
            hasTracks = true
            updateReadyState()
        }
    }

    /**
     * Adapters stay in their maps, so a group that comes back reuses its adapter and the add
     * methods restore the track. Metadata and thumbnail tracks are not removed here. Any selection
     * property written during removal is applied in one update at the end.
     */
    fun removeStaleTracks(tracks: Tracks) {
        mutateTrackSelection {
            audioTrackMap.forEach { (trackGroup, adapter) ->
                if (
                    audioTracks.containsTrack(adapter.track) &&
                    tracks.groups.none { group -> group.mediaTrackGroup == trackGroup }
                ) {
                    audioTracks.removeTrack(adapter.track)
                }
            }
            videoTrackMap.forEach { (trackGroup, adapter) ->
                if (
                    videoTracks.containsTrack(adapter.track) &&
                    tracks.groups.none { group -> group.mediaTrackGroup == trackGroup }
                ) {
                    videoTracks.removeTrack(adapter.track)
                }
            }
            textTrackMap.forEach { (trackGroup, adapter) ->
                if (
                    textTracks.containsTrack(adapter.track) &&
                    tracks.groups.none { group -> group.mediaTrackGroup == trackGroup }
                ) {
                    textTracks.removeTrack(adapter.track)
                    textTrackCueUpdater.removeTrack(adapter.track)
                }
            }
        }
    }

    /**
     * While playing and not seeking, the segment from lastSeekTime to now, end included, is merged
     * into the committed ranges; for example, 10 to 25 seconds. A current time at or before
     * lastSeekTime adds nothing.
     */
    fun computePlayedRanges(playing: Boolean): TimeRanges2 {
        var ranges = playedRanges
        if (playing && !seeking) {
            val actualCurrentTime = getCurrentTime()
            if (lastSeekTime < actualCurrentTime) {
                val currentRanges = TimeRanges2(
                    listOf(
                        TimeRange(
                            lastSeekTime,
                            actualCurrentTime,
                            endIncluded = true
                        )
                    )
                )
                ranges = ranges.union(currentRanges)
            }
        }
        return ranges
    }

    /**
     * Finds the selected audio group. When none is selected or no adapter exists for it, the
     * format change is dropped.
     */
    fun updateAudioQuality(format: Format) {
        val group = exoplayer.currentTracks.groups.find { group ->
            group.type == C.TRACK_TYPE_AUDIO && group.isSelected
        } ?: return
        val adapter = audioTrackMap[group.mediaTrackGroup] ?: return
        adapter.updateActiveQuality(format)
    }

    fun updateVideoQuality(format: Format) {
        val group = exoplayer.currentTracks.groups.find { group ->
            group.type == C.TRACK_TYPE_VIDEO && group.isSelected
        } ?: return
        val adapter = videoTrackMap[group.mediaTrackGroup] ?: return
        adapter.updateActiveQuality(format)
    }

    /**
     * The current period's position is added to the cue time; for example, presentationTimeUs
     * 4,000,000 in a period at 60 s gives 64 s. An empty group still clears the old cues but does
     * not advance cue timing.
     */
    fun dispatchCues(cueGroup: CueGroup) {
        // Route the cues to the showing CEA-608 track, replacing its previous cues.
        val track = textTrackMap.values.firstOrNull { it.track.mode == TextTrackMode.SHOWING && it.track.type == TextTrackType.CEA608 }
            ?: return
        track.track.removeAllCues()
        val windowStart = periodIndexToDuration(exoplayer.currentPeriodIndex) ?: Duration.ZERO
        val absolutePresentationTime = cueGroup.presentationTimeUs.microseconds + windowStart
        track.onCues(CuesWithTiming(cueGroup.cues, cueGroup.presentationTimeUs, C.TIME_UNSET), absolutePresentationTime)
        if (cueGroup.cues.isNotEmpty()) textTrackCueUpdater.timeMarchesOn()
    }

    /**
     * Entries without a presentation time are dropped. The period offset comes from a
     * PeriodUidMetadataEntry; if that entry is missing or its period is unknown, no offset is
     * added. Sidecar cues go to the text track whose format equals the entry's format.
     */
    fun dispatchMetadata(metadata: Metadata) {
        if (metadata.presentationTimeUs == C.TIME_UNSET) {
            return
        }
        val periodUidMetadata = metadata.getEntries().filterIsInstance<PeriodUidMetadataEntry>().firstOrNull()
        val windowStart = periodUidMetadata?.let { periodUidToDuration(it.periodUid) } ?: Duration.ZERO
        val absolutePresentationTime = metadata.presentationTimeUs.microseconds + windowStart
        for (entry in metadata.getEntries()) {
            when (entry) {
                is CueMetadataEntry -> {
                    val track = textTrackMap.values.firstOrNull { it.format == entry.format }
                    track?.onCues(entry.cue, absolutePresentationTime)
                }
                is Id3Frame -> {
                    val track = metadataTrackMap[TextTrackType.ID3] as Id3TrackWrapper?
                    track?.onMetadata(entry, absolutePresentationTime)
                }
                is EventMessage -> {
                    val track = metadataTrackMap[TextTrackType.EMSG] as EmsgTrackWrapper?
                    track?.onMetadata(entry, absolutePresentationTime)
                }
                is TimecodeEntry -> {
                    // Timecode entries get the raw presentation time, without any period offset.
                    val track = metadataTrackMap[TextTrackType.TIMECODE] as TimecodeTrackAdapter?
                    track?.onMetadata(entry, metadata.presentationTimeUs.microseconds)
                }
            }
        }
    }

    /**
     * Callers must pass a real window. An unset positionInFirstPeriodMs counts as 0, and for DASH
     * the first period's start is added; for example, 0 plus a period start of 120,000 gives
     * 120,000.
     */
    fun updateAbsolutePosition(window: Timeline.Window) {
        check(!window.isPlaceholder)
        var absolutePosition = window.positionInFirstPeriodMs
        if (absolutePosition == C.TIME_UNSET) absolutePosition = 0
        val manifest = window.manifest
        if (manifest is DashManifest) {
            if (manifest.periodCount > 0) {
                val period = manifest.getPeriod(0)
                absolutePosition += period.startMs
            }
        }
        windowAbsolutePositionMs = absolutePosition
    }

    /**
     * Empty timelines, an unset media item index and placeholder windows are skipped, which leaves
     * the previous state in place.
     */
    fun onTimelineUpdated(timeline: Timeline) {
        if (timeline.windowCount == 0) return
        val windowIndex = exoplayer.currentMediaItemIndex
        if (windowIndex == C.INDEX_UNSET) return
        timeline.getWindow(windowIndex, window)

        if (window.isPlaceholder) return

        updateAbsolutePosition(window)

        if (typedSource?.isHlsDateRange == true) {
            dateRangeExtractor.extract(window, windowAbsolutePositionMs)
        }

        val windowStart = windowAbsolutePositionMs.milliseconds
            .toDouble(DurationUnit.SECONDS)
        // The seekable end is the offset plus the default position for live, which is the live
        // edge, plus the duration for VOD, or plus 0 when the duration is unknown. For example, a
        // live window with offset 3,600,000 and default position 30,000 gives [3600, 3630].
        val windowEnd = (windowAbsolutePositionMs + if (window.durationUs == C.TIME_UNSET)
            0L
        else if (window.isLive)
            window.defaultPositionMs
        else
            window.durationMs).milliseconds
            .toDouble(DurationUnit.SECONDS)

        seekable = TimeRanges2(listOf(TimeRange(windowStart, windowEnd)))

        thumbnailTrack?.handleTimeLineUpdate(window)

        // Pruning runs only when the window start has moved forward, so a VOD window that stays at
        // 0 never loses cues.
        if (windowStart > lastSeekableStart) {
            // Remove cues that fell before the start of the new time window.
            textTrackMap.values.forEach { it.track.removeCuesBefore(windowStart) }
            metadataTrackMap.values.forEach { it.track.removeCuesBefore(windowStart) }
            dateRangeExtractor.track?.removeCuesBefore(windowStart)
            thumbnailTrack?.track?.removeCuesBefore(windowStart)
        }
        lastSeekableStart = windowStart

        val playerDuration: Double = if (window.isLive || window.durationUs == C.TIME_UNSET) {
            Double.POSITIVE_INFINITY
        } else {
            window.durationUs.microseconds.toDouble(DurationUnit.SECONDS)
        }

        // A changed duration sends durationchange, recomputes the ready state and re-applies
        // preload, which lets AUTO start rendering once a finite duration is known.
        if (!playerDuration.isNaN() && playerDuration != duration) {
            duration = playerDuration
            dispatchEvent(DurationChangeEvent(PlayerEventTypes.DURATIONCHANGE, Date(), playerDuration))
            updateReadyState()
            updatePreload()
        }
    }

    /**
     * Falling behind the live window is recovered silently: played ranges are committed, the
     * player jumps to the default position and prepares again, with no error event. Other errors
     * are mapped to a player error code and dispatched.
     */
    fun handlePlayerError(error: PlaybackException) {
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            updatePlayed()
            exoplayer.seekToDefaultPosition()
            exoplayer.prepare()
            return
        }

        val message = error.message ?: "Unknown error"
        val playerError = ValsaFenException(ExoErrorMapper.toErrorCode(error.errorCode), message, error)
        dispatchEvent(ErrorEvent2(Date(), playerError))
    }

    /**
     * Data equal to the last dispatched data is skipped. No schemes or a null scheme type dispatch
     * nothing and leave lastDrmInitData unchanged. Each scheme entry that has data sends one event
     * carrying its payload as unwrapped Base64; entries without data are skipped.
     */
    fun dispatchEncrypted(drmInitData: DrmInitData) {
        if (drmInitData == lastDrmInitData) {
            return
        }

        // dispatch an event for every scheme
        val numSchemes = drmInitData.schemeDataCount
        if (numSchemes == 0) {
            return
        }

        val schemeType = drmInitData.schemeType ?: return

        lastDrmInitData = drmInitData

        for (i in 0 until numSchemes) {
            // base64 => init data string
            val data = drmInitData[i].data ?: continue
            val initData = Base64.encodeToString(data, Base64.NO_WRAP)
            dispatchEvent(
                EncryptedEvent(
                    PlayerEventTypes.ENCRYPTED,
                    Date(),
                    getCurrentTime(),
                    schemeType,
                    initData
                )
            )
        }
    }

    /**
     * Keys loaded, keys restored and a session opened with keys each send a success event, so one
     * playback can report success more than once.
     */
    inner class ExoAnalyticsListener : AnalyticsListener {

        override fun onAudioInputFormatChanged(
            eventTime: AnalyticsListener.EventTime,
            format: Format,
            decoderReuseEvaluation: DecoderReuseEvaluation?
        ) {
            updateAudioQuality(format)

            format.drmInitData?.let {
                dispatchEncrypted(it)
            }
        }

        override fun onVideoInputFormatChanged(
            eventTime: AnalyticsListener.EventTime,
            format: Format,
            decoderReuseEvaluation: DecoderReuseEvaluation?
        ) {
            updateVideoQuality(format)

            format.drmInitData?.let {
                dispatchEncrypted(it)
            }
        }

        override fun onDrmKeysLoaded(eventTime: AnalyticsListener.EventTime) {
            dispatchContentProtectionSuccess()
        }

        override fun onDrmKeysRestored(eventTime: AnalyticsListener.EventTime) {
            dispatchContentProtectionSuccess()
        }

        override fun onDrmSessionAcquired(eventTime: AnalyticsListener.EventTime, state: Int) {
            if (state == DrmSession.STATE_OPENED_WITH_KEYS) {
                dispatchContentProtectionSuccess()
            }
        }

        override fun onDrmSessionManagerError(eventTime: AnalyticsListener.EventTime, error: Exception) {
            // A MediaDrmCallbackException is classed as a license acquisition failure and anything
            // else as a MediaDrm failure, which picks the Exo error code that is then mapped.
            val type =
                if (error is MediaDrmCallbackException) DrmUtil.ERROR_SOURCE_LICENSE_ACQUISITION
                else DrmUtil.ERROR_SOURCE_EXO_MEDIA_DRM
            val exoErrorCode = DrmUtil.getErrorCodeForMediaDrmException(error, type)
            dispatchContentProtectionError(ExoErrorMapper.toErrorCode(exoErrorCode), error)
        }
    }

    inner class PlayerListener : Player.Listener {

        override fun onIsLoadingChanged(isLoading: Boolean) {
            dispatchProgressIfChanged()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            onPlayingChanged(isPlaying)
        }

        /**
         * Ignored without a source. A play also checks for a stall, so resuming while stuck in
         * buffering reports it.
         */
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            if (source == null) return
            val currentTime = getCurrentTime()
            if (playWhenReady) {
                dispatchEvent(PlayEvent(Date(), currentTime))
                onPlaybackResumed()
            } else {
                dispatchEvent(PauseEvent(Date(), currentTime))
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            handlePlaybackState()
        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
            dispatchEvent(PlaybackRateChangeEvent(Date(), getCurrentTime(), getPlaybackRate()))
        }

        override fun onPlayerError(error: PlaybackException) {
            handlePlayerError(error)
        }

        /**
         * The UNKNOWN size is ignored, so the view is never resized to it.
         */
        override fun onVideoSizeChanged(videoSize: VideoSize) {
            if (videoSize == VideoSize.UNKNOWN) return
            viewsHolder.setSize(videoSize.width, videoSize.height)
            dispatchEvent(ResizeEvent(Date(), getCurrentTime(), videoSize.width, videoSize.height))
        }

        override fun onRenderedFirstFrame() {
            viewsHolder.removeShutter()
        }

        /**
         * Order matters: tracks are added or refreshed first, then absent ones are removed, then
         * the cached selection runs on the filled lists. onRenderingEnabled runs last so the ready
         * state sees hasTracks.
         */
        override fun onTracksChanged(tracks: Tracks) {
            processTracks(tracks)
            removeStaleTracks(tracks)
            selectInitialCachedTracks()
            onRenderingEnabled()
        }

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            onTimelineUpdated(timeline)
            dispatchProgressIfChanged()
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
            // Only user seeks and seek adjustments start a seek; other discontinuities do not send
            // seeking.
            if (reason == Player.DISCONTINUITY_REASON_SEEK || reason == Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT) {
                onSeekStart()
            }
        }

        override fun onVolumeChanged(volume: Float) {
            // Reports the stored volume, so muting sends the unchanged level rather than Exo's
            // value of 0.
            dispatchEvent(VolumeChangeEvent(Date(), getCurrentTime(), this@Media3Player.volume))
        }

        override fun onMetadata(metadata: Metadata) {
            dispatchMetadata(metadata)
        }

        override fun onCues(cueGroup: CueGroup) {
            dispatchCues(cueGroup)
        }
    }

    /**
     * canPlaySource checks only the first source. It rejects the LEGACY pipeline and then accepts
     * the listed types, declared or guessed from the URL.
     */
    object Media3PlayerFactory : ContentPlayerFactory {
        override fun canPlaySource(source: SourceDescription): Boolean {
            val typedSource = source.sources?.firstOrNull() ?: return false
            if (typedSource.playbackPipeline == PlaybackPipeline.LEGACY) {
                return false
            }
            val sourceType = typedSource.type ?: SourceTypeGuesser.guessSourceTypeFromUrl(typedSource.src)
            when (sourceType) {
                SourceType.DASH,
                SourceType.HLS,
                SourceType.HLSX,
                SourceType.MP4,
                SourceType.AAC,
                SourceType.MKV,
                SourceType.MP3,
                SourceType.WAV,
                SourceType.HESP,
                -> {
                    return true
                }
                else -> {
                    return false
                }
            }
        }

        /**
         * The content protection init provider comes from the shared app instance, so every player
         * created here uses the same provider.
         */
        override fun createPlayer(
            context: Context,
            viewsHolder: ViewsHolder,
            config: ValsaFenConfig,
            lifecycleManager: LifecycleManager,
            network: NetworkClient,
        ): ContentPlayer {
            val instance = AppInstance.getSharedInstance(context)
            return Media3Player(
                context,
                viewsHolder,
                config,
                network,
                instance.contentProtectionIntegrationInitProvider,
            )
        }

        override fun getContentPlayerType(): ContentPlayerType {
            return ContentPlayerType.MEDIA3
        }
    }

}
