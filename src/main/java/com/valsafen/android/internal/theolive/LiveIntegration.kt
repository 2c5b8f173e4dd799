/*
 * Plays sources that contain a TheoLiveSource through a live-publication flow, and hands every
 * other source to the base integration's setSource. For a live source, setSource resets state,
 * fetches the publication on a main-thread coroutine scope, attaches a HESP listener and then
 * starts endpoint selection. Selection tries weighted endpoints first, then unweighted ones, then
 * the current endpoint; if none is live it waits CHECK_LIVE_INTERVAL and starts again. Forwarded
 * player events drive recovery: a stall longer than MAX_ALLOWED_STALL_TIME, a recoverable error
 * code, or more than three latency recovery seeks within RECOVERY_SEEK_WINDOW each restart
 * selection. publicationService is created only by the backingPlayer setter, so that setter has to
 * run before a publication is loaded.
 */
package com.valsafen.android.internal.theolive

import android.content.Context
import android.util.Log

import com.valsafen.android.api.IntegrationType
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.event.player.ErrorEvent
import com.valsafen.android.api.event.player.PlayerEvent
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.event.player.theolive.TheoLiveEvent
import com.valsafen.android.api.hesp.HespApi
import com.valsafen.android.api.latency.LatencyConfiguration
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.KeySystemConfiguration
import com.valsafen.android.api.source.hesp.HespPlaybackConfiguration
import com.valsafen.android.api.theolive.THEOLiveConfig
import com.valsafen.android.api.theolive.TheoLiveSource
import com.valsafen.android.internal.session.LiveSession
import com.valsafen.android.internal.network.NetworkClient
import com.valsafen.android.internal.cmcd.CmcdProvider
import com.valsafen.android.internal.playerevent.ErrorEventImpl
import com.valsafen.android.internal.model.Endpoint
import com.valsafen.android.internal.model.EndpointType
import com.valsafen.android.internal.model.LivePublication
import com.valsafen.android.internal.liveevent.IntentToFallbackEvent
import com.valsafen.android.internal.liveevent.PublicationLoadStartEvent
import com.valsafen.android.internal.liveevent.PublicationLoadedEvent
import com.valsafen.android.internal.liveevent.PublicationOfflineEvent
import com.valsafen.android.internal.integration.RoutableIntegration
import com.valsafen.android.internal.live.PublicationClient
import com.valsafen.android.internal.common.DeviceUtils
import com.valsafen.android.internal.common.LoggingConfig.IS_LOGGING_ENABLED
import com.valsafen.android.internal.lifecycle.LifecycleManager
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.util.ResultCallback
import com.valsafen.android.internal.emitter.EventEmitter

import java.util.Date
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class LiveIntegration(
    private val valsaFen: PlayerImpl,
    val network: NetworkClient,
    val lifecycleManager: LifecycleManager,
    context: Context,
) : BaseIntegration(
    defaults = IntegrationDefaults(),
), RoutableIntegration {

    /**
     * Load-start, loaded, offline and intent-to-fallback events go out here, and the same emitter
     * is handed to each CmcdProvider.
     */
    val events = EventEmitter<TheoLiveEvent<*>>()
    /**
     * Created once in init from externalSessionId, and reset never replaces it, so one session
     * spans every source set on this integration.
     */
    var session: LiveSession
        private set
    /**
     * Built for each loaded publication and destroyed in reset.
     */
    var cmcdProvider: CmcdProvider? = null

    private var _badNetworkMode = false

    /**
     * Any device type other than "tv" counts as mobile, and only mobile devices get the maxBitrate
     * cap in buildSourceDescription.
     */
    private val isMobile = DeviceUtils.getDeviceType(context) != "tv"

    /**
     * Created per THEOlive source and cancelled in reset. Every launch goes through scope?.launch,
     * so after a reset the stall timers and fallback requests do nothing.
     */
    private var scope: CoroutineScope? = null
    /**
     * True only while a THEOlive source is set; while false, forwarded events pass straight to the
     * base handling.
     */
    private var isActive = false
    var publication: LivePublication? = null
        private set
    /**
     * Last endpoint switched to. The first fallback passes leave it out, and it is tried again
     * only after every other endpoint fails.
     */
    private var currentEndpoint: Endpoint? = null
    /**
     * Wall-clock timestamps in milliseconds of latency recovery seeks, pruned to
     * RECOVERY_SEEK_WINDOW by trimRecoverySeeks.
     */
    private val recoverySeeks = mutableListOf<Long>()
    /**
     * At most one pending stall timer; a non-null value means a WAITING event is already being
     * timed.
     */
    private var stallHandler: Job? = null

    private var theoLiveSource: TheoLiveSource? = null
    private var sourceDescription: SourceDescription? = null
    /**
     * The first applySourceDescription passes this to the base setSource and then clears it, so
     * the caller is answered once. If it is still pending, reset answers it with null.
     */
    private var setSourceCallback: ResultCallback<Void>? = null
    private var config: THEOLiveConfig

    private val hespEventListener = object : HespApi.EventListener {
        override fun onGoLive() {
            if (IS_LOGGING_ENABLED) {
                Log.d("THEO_Live","Go Live!")
            }
        }

        // Each seek is recorded before trimming, so the seek that has just happened counts toward
        // the limit.
        override fun onLatencyRecoverySeek() {
            recoverySeeks.add(System.currentTimeMillis())
            if (IS_LOGGING_ENABLED) {
                Log.d("THEO_Live","Latency recovery seek nr ${recoverySeeks.size}.")
            }
            trimRecoverySeeks()
        }
    }

    /**
     * Exposes this integration as the content player, while backingPlayer returns the underlying
     * player().
     */
    override val contentPlayer: ContentPlayer = this

    lateinit var publicationService: PublicationClient
        private set

    init {
        // Falls back to a default-built config when the player config carries no THEOlive
        // configuration.
        config = valsaFen.config.getTHEOLiveConfiguration() ?: THEOLiveConfig.Builder().build()
        session = LiveSession(config.externalSessionId)
    }

    override fun destroy(force: Boolean, callback: ResultCallback<Void>?) {
        if (IS_LOGGING_ENABLED) {
            Log.d("THEO_Live","Destroy TheoLiveImpl")
        }
        reset()
        super.destroy(force, callback)
    }

    override val type: IntegrationType
        get() = IntegrationType.THEO_LIVE

    /**
     * Returning true marks the event as handled here, so the base integration does not process it.
     */
    override fun handleForwardedPlayerEvent(event: PlayerEvent<*>): Boolean {
        if (!isActive) {
            return super.handleForwardedPlayerEvent(event)
        }
        if (event.type == PlayerEventTypes.WAITING) {
            // A repeated WAITING while a timer is pending is swallowed without restarting it, so
            // the stall time counts from the first WAITING.
            if (stallHandler != null) {
                return true
            }
            stallHandler = scope?.launch {
                delay(LiveTimings.MAX_ALLOWED_STALL_TIME)
                if (IS_LOGGING_ENABLED) {
                    Log.d("THEO_Live","Trying to recover from stall because player failed to do so.")
                }
                tryFallbackEndpoints(true)
            }
            return true
        }

        if (event.type == PlayerEventTypes.PLAYING) {
            cancelStallHandler()
        } else if (event.type == PlayerEventTypes.PAUSE) {
            cancelStallHandler()
        } else if (event.type == PlayerEventTypes.ERROR) {
            // An unrecoverable error is still consumed. It is re-dispatched through dispatchError
            // as THEO_LIVE_UNKNOWN_ERROR, carrying the original message or "Unknown error.".
            val errorEvent = event as ErrorEvent
            if (isRecoverableError(errorEvent)) {
                if (IS_LOGGING_ENABLED) {
                    Log.d("THEO_Live","Recoverable error: ${errorEvent.errorObject.message}")
                }
                tryFallbackEndpoints(true)
                return true
            } else {
                if (IS_LOGGING_ENABLED) {
                    Log.d("THEO_Live","Unrecoverable error: ${errorEvent.errorObject.message}")
                }
                dispatchError(
                    ValsaFenException(
                        ErrorCode.THEO_LIVE_UNKNOWN_ERROR,
                        errorEvent.errorObject.message ?: "Unknown error."
                    )
                )
            }
            return true
        }
        return super.handleForwardedPlayerEvent(event)
    }

    fun reset() {
        if (IS_LOGGING_ENABLED) {
            Log.d("THEO_Live","Reset")
        }
        // Dropping isActive first makes any later forwarded event take the base path.
        isActive = false
        cmcdProvider?.destroy()
        cmcdProvider = null
        recoverySeeks.clear()
        stallHandler?.cancel()
        stallHandler = null
        currentEndpoint = null
        _badNetworkMode = false

        theoLiveSource = null
        sourceDescription = null
        // A caller still waiting on setSource is answered with null before the scope holding its
        // load coroutine is cancelled.
        setSourceCallback?.onResult(null)
        setSourceCallback = null
        // Cancelling the scope also stops a running fallback loop or an offline retry delay.
        scope?.cancel()
        scope = null
        publication = null
        player().hespApi.removeEventListener(hespEventListener)
        cancelStallHandler()
    }

    fun preloadPublications(publicationIds: List<String>): Deferred<List<LivePublication>> {
        return publicationService.preloadPublications(publicationIds)
    }

    override var backingPlayer: ContentPlayer
        get() = player()
        set(value) {
            // Every assignment builds a fresh PublicationClient over the same network client
            // before swapping the player.
            publicationService = PublicationClient(network)
            swapPlayer(value)
        }

    override fun setSource(
        sourceDescription: SourceDescription?,
        config: ValsaFenConfig,
        setSourceCallback: ResultCallback<Void>?
    ) {
        // Clears state from any previous source, including a pending callback and running
        // coroutines, whether or not the new source is THEOlive.
        reset()

        // Only the first TheoLiveSource is used; buildSourceDescription later replaces the whole
        // sources list with a single endpoint source.
        val theoLiveSource = sourceDescription
            ?.sources
            ?.filterIsInstance<TheoLiveSource>()
            ?.firstOrNull()

        // Not a THEOlive source: use the regular source handling
        if (theoLiveSource == null) {
            super.setSource(sourceDescription, config, setSourceCallback)
            return
        }

        isActive = true

        this.theoLiveSource = theoLiveSource
        this.sourceDescription = sourceDescription
        this.setSourceCallback = setSourceCallback

        // A fresh Main-dispatcher scope, so publication loading, stall timers and endpoint
        // switching all run on the main thread.
        this.scope = CoroutineScope(Dispatchers.Main)
        this.scope?.launch {
            try {
                val loadId = theoLiveSource.src
                if (IS_LOGGING_ENABLED) {
                    Log.d("THEO_Live","PUBLICATION_LOAD_START")
                }
                events.dispatchEvent(PublicationLoadStartEvent(loadId))
                if (IS_LOGGING_ENABLED) {
                    Log.d("THEO_Live","load id $loadId")
                }

                // A source without headers sends an empty map instead of null.
                val authenticationTokenHeader = theoLiveSource.headers ?: emptyMap()
                publication = publicationService.getPublication(
                    id = loadId,
                    authenticationTokenHeader = authenticationTokenHeader
                )
                // Built only once the publication has been fetched, because it needs that
                // publication together with the player, network, events, session and lifecycle
                // manager.
                cmcdProvider = CmcdProvider(this@LiveIntegration.player(), network, this@LiveIntegration.events, publication!!, session, lifecycleManager)

                attachPlayerListeners()

                // The first endpoint selection follows the player's autoplay setting, while stall
                // and error recovery always pass true.
                tryFallbackEndpoints(valsaFen.isAutoplay())

            } catch (e: Exception) {
                // A cancellation caused by reset or a new source is ignored, so replacing a source
                // does not report a missing channel.
                if (e !is CancellationException) {
                    // Clears the player source, answering any pending setSource callback, before
                    // the channel error is dispatched.
                    applySourceDescription(null)
                    val error = ValsaFenException(
                        ErrorCode.THEO_LIVE_CHANNEL_NOT_FOUND,
                        e.message ?: "Error loading channel"
                    )
                    dispatchError(error)
                }
            }
        }
    }

    override fun setup() {
        // Do nothing
    }

    fun attachPlayerListeners() {
        player().hespApi.addEventListener(hespEventListener)
    }

    fun removeHespListener() {
        player().hespApi.removeEventListener(hespEventListener)
    }

    /**
     * Any source applied through here, including null, consumes the pending setSource callback.
     */
    fun applySourceDescription(sourceDescription: SourceDescription?) {
        super.setSource(sourceDescription, valsaFen.config, setSourceCallback)
        setSourceCallback = null
    }

    /**
     * Polls an offline publication: tryFallbackEndpoints launches a new coroutine, so each round
     * is a separate job in the scope. Polling continues until an endpoint is live or the scope is
     * cancelled.
     */
    private suspend fun retryPublicationOffline(autoplay: Boolean) {
        if (IS_LOGGING_ENABLED) {
            Log.d("THEO_Live","PUBLICATION_OFFLINE")
        }
        events.dispatchEvent(PublicationOfflineEvent(publication!!.id))
        delay(LiveTimings.CHECK_LIVE_INTERVAL)
        tryFallbackEndpoints(autoplay)
    }

    /**
     * With a window W, entries older than now minus W are dropped. For example, a fourth seek
     * inside W makes the size 4, which is more than 3, so the list is cleared and selection
     * restarts with autoplay.
     */
    private fun trimRecoverySeeks() {
        val threshold =
            System.currentTimeMillis() - LiveTimings.RECOVERY_SEEK_WINDOW.inWholeMilliseconds
        recoverySeeks.removeAll { it < threshold }
        if (recoverySeeks.size > 3) {
            if (IS_LOGGING_ENABLED) {
                Log.d("THEO_Live","Too many recovery seeks. Resetting the source now.")
            }
            recoverySeeks.clear()
            tryFallbackEndpoints(true)
        }
    }

    private fun cancelStallHandler() {
        stallHandler?.cancel()
        stallHandler = null
    }

    /**
     * Only these four codes are treated as transient; any other error code is reported to the
     * player as a THEO_LIVE_UNKNOWN_ERROR.
     */
    private fun isRecoverableError(event: ErrorEvent): Boolean {
        return setOf(
            ErrorCode.MEDIA_LOAD_ERROR,
            ErrorCode.MEDIA_DECODE_ERROR,
            ErrorCode.NETWORK_ERROR,
            ErrorCode.NETWORK_TIMEOUT,
        ).contains(event.errorObject.code)
    }

    /**
     * Returns true only when the endpoint reports live and switching to it does not throw. Either
     * failure clears the player source before returning false.
     */
    private suspend fun tryEndpoint(endpoint: Endpoint, autoplay: Boolean): Boolean {
        val isLive = publicationService.isEndpointLive(endpoint)
        if (!isLive) {
            // Endpoint is not live: clear the source
            applySourceDescription(null)
            return false
        }
        try {
            switchEndpoint(endpoint, autoplay)
        } catch (e: Exception) {
            applySourceDescription(null)
            return false
        }
        return true
    }

    /**
     * Example: endpoints A (weight 2), B (weight 0) and C (weight 1) with A current. C is tried,
     * then IntentToFallbackEvent is sent, then B, then A, and finally the offline retry runs.
     */
    private fun tryFallbackEndpoints(autoplay: Boolean) {
        scope?.launch {
            val endpoints = publication!!.endpoints.filter { it.src != currentEndpoint?.src }
            val (weighted, notWeighted) = endpoints.shuffled().partition { it.weight > 0 }
            val weightedEndpoints = weighted.toMutableList()
            val notWeightedEndpoints = notWeighted.toMutableList()

            while (weightedEndpoints.isNotEmpty()) {
                // The loop ends only as takeFirst shrinks weightedEndpoints on each round.
                val endpoint = LiveTimings.takeFirst(weightedEndpoints)
                val hasLoad = tryEndpoint(endpoint, autoplay)
                if (hasLoad) {
                    return@launch
                }
            }

            if (IS_LOGGING_ENABLED) {
                Log.d("THEO_Live","INTENT_TO_FALLBACK")
            }
            // Sent whenever every weighted endpoint fails, even if no unweighted endpoints remain.
            events.dispatchEvent(IntentToFallbackEvent())

            for (endpoint in notWeightedEndpoints) {
                val hasLoad = tryEndpoint(endpoint, autoplay)
                if (hasLoad) {
                    return@launch
                }
            }

            if (currentEndpoint != null) {
                val hasLoad = tryEndpoint(currentEndpoint!!, autoplay)
                if (hasLoad) {
                    return@launch
                }
            }

            retryPublicationOffline(autoplay)
        }
    }

    fun buildSourceDescription(
        endpoint: Endpoint,
        source: TheoLiveSource,
        sourceDescription: SourceDescription
    ): SourceDescription {
        val sourceType = when (endpoint.type) {
            EndpointType.HLS -> SourceType.HLS
            EndpointType.THEO_LIVE -> SourceType.HESP
        }

        // Only Widevine is configured. A missing Widevine entry or license URL throws inside
        // switchEndpoint, and tryEndpoint treats that throw as a failed endpoint.
        val contentProtection = endpoint.contentProtection?.let {
            DRMConfiguration.Builder().widevine(
                KeySystemConfiguration.Builder(it.widevine!!.licenseUrl!!).build()
            ).build()
        }

        val latencyConfig = source.latencyConfiguration ?: run {
            // Used when the source does not provide the latency settings
            val targetLatency = endpoint.targetLatency ?: 0.45
            // With the 0.45 default this gives 0.45, 0.2, 0.7, 3.45, 0.92 and 1.08.
            LatencyConfiguration(
                targetLatency,
                targetLatency - 0.25,
                targetLatency + 0.25,
                targetLatency + 3,
                0.92,
                1.08
            )
        }

        val playbackConfig = HespPlaybackConfiguration.Builder()
        // The bitrate cap only applies to non-TV devices
        val maxMobileBitrate = publication?.maxMobileBitrate
        if (maxMobileBitrate != null && isMobile) {
            playbackConfig.addCustomConfigurationProperty("maxBitrate", maxMobileBitrate)
        }

        // The copy keeps the caller's other description fields and swaps in one typed source for
        // the chosen endpoint.
        return sourceDescription.copy(
            sources = listOf(
                TypedSource(
                    src = endpoint.src,
                    drm = contentProtection,
                    type = sourceType,
                    latencyConfiguration = latencyConfig,
                    playbackConfiguration = playbackConfig.build(),
                    playbackPipeline = source.playbackPipeline
                )
            )
        )
    }

    fun switchEndpoint(endpoint: Endpoint, autoplay: Boolean) {
        cancelStallHandler()
        // Set before the null checks, so the endpoint is recorded even if this call throws.
        currentEndpoint = endpoint
        val theoLiveSource = checkNotNull(theoLiveSource)
        val sourceDescription = checkNotNull(sourceDescription)

        // Seeks counted against the previous endpoint must not push the new one over the limit.
        recoverySeeks.clear()

        if (IS_LOGGING_ENABLED) {
            Log.d("THEO_Live","PUBLICATION_LOADED")
        }
        events.dispatchEvent(PublicationLoadedEvent(publication!!.id))

        applySourceDescription(
            buildSourceDescription(
                endpoint,
                theoLiveSource,
                sourceDescription
            )
        )
        if (autoplay) {
            player().play()
        }
    }

    /**
     * Reported through the player's event dispatch, not the THEOlive emitter.
     */
    fun dispatchError(error: ValsaFenException) {
        if (IS_LOGGING_ENABLED) {
            Log.d("THEO_Live","ERROR ${error.message}")
        }
        valsaFen.dispatchEvent(ErrorEventImpl(Date(), error))
    }

}
