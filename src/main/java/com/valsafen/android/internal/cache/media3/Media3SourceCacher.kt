/*
 * Caches one source for offline playback through Media3's DownloadHelper and the
 * ExoDownloadManager from CacheHolder, and can also fetch a persistent Widevine license for it.
 * init builds a MediaItem and a DownloadHelper, then starts an async preparation. That preparation
 * loads the manifest, reads the duration and enqueues a DownloadRequest whose id is the task id.
 * start, pause, removeFiles and license requests each await that preparation before touching the
 * manager. Download callbacks store the latest Download, map its state to a CachingTaskStatus, and
 * start or stop a 100 ms progress poll; the poll pauses the download once the requested amount is
 * cached. Coroutines are launched on a Main-dispatcher scope, and listener events are posted to
 * the main thread.
 */
package com.valsafen.android.internal.cache.media3

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.DefaultRendererCapabilitiesList
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.dash.manifest.DashManifest
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.OfflineLicenseHelper
import androidx.media3.exoplayer.hls.HlsManifest
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.source.MediaSource
import com.valsafen.android.api.ValsaFenGlobal
import com.valsafen.android.api.cache.CacheStorageType
import com.valsafen.android.api.cache.CachingParameters
import com.valsafen.android.api.cache.CachingTaskError
import com.valsafen.android.api.cache.CachingTaskStatus
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.LicenseType
import com.valsafen.android.core.cache.SourceCacher
import com.valsafen.android.core.jsenv.http.HttpClientBridge
import com.valsafen.android.core.player.TimeRanges
import com.valsafen.android.internal.cache.CacheAmount
import com.valsafen.android.internal.cache.SourceCacherFactory
import com.valsafen.android.internal.common.LoggingConfig
import com.valsafen.android.internal.common.SourceTypeGuesser
import com.valsafen.android.internal.drm.DrmSessionManagerProvider
import com.valsafen.android.internal.drm.getKeyIds
import com.valsafen.android.internal.drm.hasNonNullWidevineSchemaData
import com.valsafen.android.internal.global.AppInstance
import com.valsafen.android.internal.media3.SourceBundle
import com.valsafen.android.internal.media3.SubtitleAwareMediaSourceFactory
import com.valsafen.android.internal.media3.asExoMimeType
import com.valsafen.android.internal.media3.createExoSubtitleConfiguration
import com.valsafen.android.internal.network.NetworkClient
import com.valsafen.android.internal.offline.CachingTaskFinder
import com.valsafen.android.internal.offline.awaitPrepared
import com.valsafen.android.internal.theolive.ContentPlayerType
import com.valsafen.android.internal.util.gson.ValsaFenSerializer
import com.valsafen.mediacodec.bridge.DrmOfflineSessionStorage
import com.valsafen.mediacodec.bridge.MediaControllerFactory
import java.util.Arrays
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlin.time.DurationUnit
import kotlin.time.Duration.Companion.microseconds
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One instance serves one caching task; init must run before any other member, because the
 * lateinit fields and prepareJob are only assigned there.
 */
class Media3SourceCacher(
    private val context: Context,
    network: NetworkClient
) : SourceCacher, ExoDownloadManager.Listener {

    /**
     * Obtained eagerly at construction; this instance registers as its listener at the end of
     * prepareDownloadHelper and unregisters in onDownloadRemoved.
     */
    private val downloadManager: ExoDownloadManager = CacheHolder.getDownloadManager(context, network)

    private val dataSourceFactory: DataSource.Factory by lazy {
        // Wraps CacheHolder's cache data source factory as the upstream, so manifest and media
        // reads made during preparation go through that factory.
        DefaultDataSource.Factory(context, CacheHolder.getCacheDataSourceFactory(context, network))
    }

    private val drmSessionManagerProvider: DrmSessionManagerProvider by lazy {
        // The cast assumes the shared instance is an AppInstance; being lazy, it is only evaluated
        // when a license is first requested.
        val appInstance = ValsaFenGlobal.getSharedInstance(context) as AppInstance
        DrmSessionManagerProvider(
            network,
            null,
            appInstance.contentProtectionIntegrationInitProvider
        )
    }

    private val mediaSourceFactory: MediaSource.Factory by lazy {
        // Only used for non-progressive types, because progressive sources are given to
        // DownloadHelper without a MediaSource.
        SubtitleAwareMediaSourceFactory(dataSourceFactory)
    }

    private lateinit var id: String
    private lateinit var source: SourceDescription
    private lateinit var typedSource: TypedSource
    private lateinit var parameters: CachingParameters
    private lateinit var amount: CacheAmount

    private lateinit var downloadHelper: DownloadHelper
    private lateinit var prepareJob: Deferred<Unit>

    /**
     * Seconds, or -1 while unknown; updateDuration sets it after preparation, and secondsCached
     * treats any negative value as unknown.
     */
    override var duration: Double = -1.0
        private set

    /**
     * Replaced when a download callback arrives and when a new keySetId is attached, so it always
     * holds the latest request for this id.
     */
    private var request: DownloadRequest? = null
    private var download: Download? = null

    /**
     * Remembered so that onProgress fires only on the transition into DONE, not on every later
     * DONE callback.
     */
    private var lastStatus: CachingTaskStatus = CachingTaskStatus.IDLE

    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
    private var progressJob: Job? = null
    private var licenseJob: Job? = null

    private var eventsListener: SourceCacher.EventsListener? = null

    override fun init(
        id: String,
        source: SourceDescription,
        parameters: CachingParameters,
        httpClientBridge: HttpClientBridge,
        mediaControllerFactory: MediaControllerFactory
    ) {
        this.id = id
        this.source = source
        this.parameters = parameters

        // Only the first TypedSource is cached; an empty source list throws IllegalStateException
        // here.
        this.typedSource = checkNotNull(source.sources.firstOrNull())
        this.amount = CacheAmount.parse(parameters.amount)

        // An explicit type wins; otherwise the type is guessed from the URL, and that decides both
        // the MIME type and whether a MediaSource is built.
        val sourceType = typedSource.type ?: SourceTypeGuesser.guessSourceTypeFromUrl(typedSource.src)

        val mediaItem = MediaItem.Builder()
            .setUri(Uri.parse(this.typedSource.src))
            .setMimeType(sourceType.asExoMimeType)
            .setSubtitleConfigurations(
                source.textTracks.map { it.createExoSubtitleConfiguration() }
            )
            .setMediaMetadata(MediaMetadata.Builder().setExtras(SourceBundle(this.typedSource).toBundle()).build())
            .build()

        // A null MediaSource makes DownloadHelper handle the item as progressive, so it has no
        // manifest and updateDuration later yields -1.
        val mediaSource =
            if (SourceTypeGuesser.isProgressiveSourceType(sourceType)) null
            else mediaSourceFactory.createMediaSource(mediaItem)

        val trackSelectorParams = DownloadHelper.getDefaultTrackSelectorParameters(context)
            .buildUpon()
        // Negative bandwidths fail the range check, and so does infinity, which toLong turns into
        // Long.MAX_VALUE; both leave bitrates uncapped. For example, 2_500_000.0 caps audio and
        // video at 2,500,000 bps each.
        if (parameters.bandwidth.toLong() in 0 until Long.MAX_VALUE) {
            trackSelectorParams.setMaxAudioBitrate(parameters.bandwidth.toLong().toInt())
            trackSelectorParams.setMaxVideoBitrate(parameters.bandwidth.toLong().toInt())
        }
        if (parameters.preferredTrackSelection.audioTrackSelection.isNotEmpty()) {
            // The language array is spread into the vararg setter, and its order sets preference.
            trackSelectorParams.setPreferredAudioLanguages(*parameters.preferredTrackSelection.audioTrackSelection)
        }
        if (parameters.preferredTrackSelection.textTrackSelection.isNotEmpty()) {
            trackSelectorParams.setPreferredTextLanguages(*parameters.preferredTrackSelection.textTrackSelection)
        }

        val renderersFactory = DefaultRenderersFactory(context)
        // Capabilities of the default renderers let DownloadHelper select only tracks this device
        // can decode.
        val rendererCapabilitiesList = DefaultRendererCapabilitiesList.Factory(renderersFactory)
            .createRendererCapabilitiesList()
        downloadHelper = DownloadHelper(mediaItem, mediaSource, trackSelectorParams.build(), rendererCapabilitiesList)

        // Preparation starts immediately, and every later operation awaits this Deferred. If it
        // fails, those awaits throw CancellationException, which ends their coroutines before they
        // reach the download manager.
        prepareJob = scope.async {
            try {
                prepareDownloadHelper()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                notifyListener { it.onError(CachingTaskError(ErrorCode.CACHE_SOURCE_ERROR, exception.message ?: "An error occurred while caching.", exception)) }
                // Completing as cancelled keeps the shared scope active for later calls.
                throw CancellationException(exception.message, exception)
            }
        }
    }

    /**
     * The helper must be prepared first, because the manifest for the duration and the selected
     * tracks for the request only exist afterwards.
     */
    private suspend fun prepareDownloadHelper() {
        downloadHelper.awaitPrepared()

        updateDuration()

        // Serialize the SourceDescription to serve as metadata in Download object.
        val metaData = ValsaFenSerializer.toJson(source).toByteArray()
        // The request id is the task id, which both download callbacks compare against to ignore
        // other downloads.
        val request = downloadHelper.getDownloadRequest(id, metaData)
        this.request = request

        downloadManager.ensureInitialized()

        // Enqueue the new download
        downloadManager.addOrUpdateDownload(request)
        // The listener is added after the request is enqueued, and it stays registered until
        // onDownloadRemoved.
        downloadManager.addListener(this)
    }

    /**
     * Resumes the download and fetches a persistent license if none is stored yet; if preparation
     * failed, nothing after the await runs.
     */
    override fun start() {
        scope.launch {
            prepareJob.await()
            downloadManager.ensureInitialized()

            // Resume the download unless the requested amount is already cached.
            if (!amount.isComplete(this@Media3SourceCacher)) {
                // request is non-null here because a successful preparation always sets it.
                downloadManager.resumeDownload(checkNotNull(request).id)
            }

            // With forceRenewal false, updateLicense skips the request when a keySetId already
            // exists in the request or in session storage.
            updateLicense(typedSource.drm, forceRenewal = false)
        }
    }

    override fun pause() {
        scope.launch {
            prepareJob.await()
            downloadManager.ensureInitialized()
            // As in start, the request id is used, so this only affects this task's download.
            downloadManager.pauseDownload(checkNotNull(request).id)
        }
    }

    override fun removeFiles() {
        scope.launch {
            prepareJob.await()
            downloadManager.ensureInitialized()
            downloadManager.removeDownloadedFiles(checkNotNull(request))
        }
    }

    override fun removeAll() {
        // Cancellation is synchronous, but the removal below runs later in a coroutine; if
        // preparation never built a request, no removal is attempted.
        prepareJob.cancel() // Cancels ongoing preparation and manifest loading.
        licenseJob?.cancel() // Cancels ongoing license requests.
        request?.let {
            scope.launch {
                downloadManager.ensureInitialized()
                downloadManager.removeDownload(it)
            }
        }
        // Released right away, even while the launched removal may still be pending.
        downloadHelper.release()
    }

    override fun renew(configuration: DRMConfiguration?) {
        // Falls back to the source's DRM configuration, and forces a fresh license so the old
        // keyset is released first.
        updateLicense(configuration ?: typedSource.drm, forceRenewal = true)
    }

    override fun setEventsListener(eventsListener: SourceCacher.EventsListener) {
        this.eventsListener = eventsListener
    }

    override fun onDownloadChanged(download: Download, finalException: Exception?) {
        // Callbacks for any other request id are ignored.
        if (download.request.id != id) {
            return // Not meant for this task.
        }
        this.download = download
        val request = download.request
        // Keeping the manager's request keeps keySetId current for findKeySetId.
        this.request = request // Update the request in case the license data was added.
        // This runs before the status mapping, so polling starts or stops on every state change of
        // this download.
        updateProgressPolling()

        // The else branch covers QUEUED and STOPPED. For example, a stopped download that already
        // holds the requested amount reports DONE; otherwise it reports IDLE.
        val status: CachingTaskStatus = when (download.state) {
            Download.STATE_DOWNLOADING -> CachingTaskStatus.LOADING
            Download.STATE_COMPLETED -> CachingTaskStatus.DONE
            Download.STATE_FAILED -> CachingTaskStatus.ERROR
            Download.STATE_REMOVING -> CachingTaskStatus.IDLE
            Download.STATE_RESTARTING -> CachingTaskStatus.LOADING // This corresponds to a retry.
            // ExoPlayer doesn't provide this, we need to synthesize this state using the amount parameter.
            else -> if (amount.isComplete(this)) CachingTaskStatus.DONE else CachingTaskStatus.IDLE
        }
        // QUEUED is not forwarded, so listeners see no IDLE before the download actually starts.
        if (download.state != Download.STATE_QUEUED) {
            notifyListener { it.onStateChange(status) }
        }
        // One final onProgress on entering DONE lets listeners read the completed numbers even if
        // the poll missed the last bytes; IDLE→DONE fires it, DONE→DONE does not.
        if (status == CachingTaskStatus.DONE && lastStatus != CachingTaskStatus.DONE) {
            notifyListener { it.onProgress() }
        }
        lastStatus = status

        if (finalException != null) {
            // The error is reported in addition to the state change above, and the message falls
            // back to a fixed text when the exception has none.
            notifyListener { it.onError(CachingTaskError(ErrorCode.CACHE_SOURCE_ERROR, finalException.message ?: "An error occurred while caching.", finalException)) }
        }
    }

    override fun onDownloadRemoved(download: Download) {
        if (download.request.id != id) {
            return
        }
        // Clearing download stops polling and makes bytes, bytesCached and percentage report their
        // unknown or zero values.
        this.download = null
        updateProgressPolling()
        this.downloadManager.removeListener(this)
        notifyListener { it.onStateChange(CachingTaskStatus.EVICTED) }
        lastStatus = CachingTaskStatus.EVICTED
    }

    override val bytes: Double
        get() = download?.contentLength?.takeIf { it != C.LENGTH_UNSET.toLong() }?.toDouble() ?: -1.0

    override val bytesCached: Double
        get() = download?.bytesDownloaded?.toDouble() ?: 0.0

    override val cached: TimeRanges
        get() {
            val secondsCached = secondsCached
            return when (secondsCached) {
                // An exact 0.0 gives the empty ranges; any other value is reported as a single
                // range starting at zero.
                0.0 -> TimeRanges.empty
                else -> SecondsCachedTimeRanges(secondsCached)
            }
        }

    override val percentageCached: Double
        get() = download?.percentDownloaded?.takeIf { it != C.PERCENTAGE_UNSET }?.div(100.0) ?: 0.0

    override val secondsCached: Double
        get() {
            val duration = duration
            // Derived from percentage: 0.25 of a 600 s duration gives 150 s. Unknown, NaN or
            // infinite durations give 0, so cached is then empty.
            return when {
                duration.isInfinite() -> 0.0
                duration.isNaN() -> 0.0
                duration < 0.0 -> 0.0
                else -> percentageCached * duration
            }
        }

    /**
     * For example, a DASH durationMs of 600000 gives 600.0, and an HLS durationUs of 90_000_000
     * gives 90.0. Progressive items have no manifest and get -1, as does any duration equal to
     * TIME_UNSET.
     */
    fun updateDuration() {
        duration = when (val manifest = downloadHelper.manifest) {
            is HlsManifest ->
                manifest.mediaPlaylist.durationUs
                    .takeIf { it != C.TIME_UNSET }
                    ?.microseconds
            is DashManifest ->
                manifest.durationMs
                    .takeIf { it != C.TIME_UNSET }
                    ?.milliseconds
            else -> null
        }?.toDouble(DurationUnit.SECONDS) ?: -1.0
    }

    /**
     * Describes exactly one range, so the index argument is ignored.
     */
    private class SecondsCachedTimeRanges(private val secondsCached: Double) : TimeRanges {
         override val length = 1
         override fun getStart(i: Int): Double = 0.0
         override fun getEnd(i: Int): Double = secondsCached
    }

    /**
     * Starts or stops polling download progress depending on whether the download state is DOWNLOADING or not.
     */
    private fun updateProgressPolling() {
        val shouldPollDownloadProgress = download?.state == Download.STATE_DOWNLOADING
        val isPollingRunning = progressJob?.isActive ?: false
        // Update polling state depending on whether the current download state matches what is currently polling.
        if (shouldPollDownloadProgress == isPollingRunning) {
            // No change in expected/active polling, continue with the current polling job, wait for new updates.
            return
        }
        when (shouldPollDownloadProgress) {
            // The poll runs on the main scope and exits on its own once the state leaves
            // DOWNLOADING.
            true -> progressJob = scope.launch { pollDownloadProgress() }
            false -> progressJob?.let {
                // Cancelling and clearing the job lets a later DOWNLOADING state start a fresh
                // poll.
                it.cancel()
                progressJob = null
            }
        }
    }

    private fun notifyListener(fn: (SourceCacher.EventsListener) -> Unit) {
        // The listener is read at call time, and events are dropped while none is set; the
        // callback runs later on main, never inline.
        eventsListener?.let {
            scope.launch(Dispatchers.Main) { fn(it) }
        }
    }

    private fun isPersistentLicense(drm: DRMConfiguration): Boolean {
        // Only a Widevine configuration with PERSISTENT type counts, and other DRM systems are
        // ignored.
        return drm.widevine?.licenseType == LicenseType.PERSISTENT
    }

    private fun updateLicense(drm: DRMConfiguration?, forceRenewal: Boolean = false) {
        // While a license job is active, further calls, including a forced renew, return without
        // queuing anything.
        if (drm == null || ! isPersistentLicense(drm)) return
        // Fetch or renew license.
        if (licenseJob?.isActive == true) {
            // Already trying to fetch or renew a license.
            return
        }
        licenseJob = scope.launch {
            // Wait for metadata of download to be available. We need this to find the relevant DRM initialization data.
            prepareJob.await()

            if (!forceRenewal && findKeySetId() != null) {
                return@launch
            }

            requestOfflineLicense(drm, forceRenewal)
        }
    }

    /**
     * Returns the offline keySetId of the current download, either from its request or from the
     * stored offline DRM sessions of this task.
     */
    private fun findKeySetId(): ByteArray? {
        // A keySetId on the request wins; otherwise the stored sessions for this task id are
        // searched, and the first one that has a keySetId is used.
        request?.keySetId?.let { return it }
        // Throws IllegalStateException if the session storage singleton has not been created.
        val sessionStorage = checkNotNull(DrmOfflineSessionStorage.getInstance())
        return sessionStorage.getTaskDrmData(id).firstNotNullOfOrNull { sessionStorage.getOfflineKeySetId(it) }
    }

    /**
     * Requests a new offline keyset for the current download.
     *
     * @param drmConfiguration The DRM configuration used to request the license.
     * @param isRenewal Whether the license is requested as a renewal.
     */
    private suspend fun requestOfflineLicense(drmConfiguration: DRMConfiguration, isRenewal: Boolean = false): ByteArray? {
        // Without any format carrying DRM init data, this returns null without any listener
        // events.
        val format = CachingTaskFinder.getFirstFormatWithDrmInitData(downloadHelper) ?: return null
        val drmInitData = checkNotNull(format.drmInitData)
        if (drmInitData.hasNonNullWidevineSchemaData().not()) {
            if (LoggingConfig.IS_LOGGING_ENABLED) {
                Log.w("THEO_Cache", "Cannot cache offline DRM license because no DRM init data found in manifest.")
            }
            return null
        }

        // Start is only signalled after the checks pass, and End then always follows in the
        // finally block, whether the request succeeds or fails.
        notifyListener { it.onLicenseRequestStart() }

        try {
            // The blocking license exchange runs on IO, and the helper is released in every case.
            val keySetId = withContext(Dispatchers.IO) {
                val offlineLicenseHelper = OfflineLicenseHelper(
                    drmSessionManagerProvider.build(drmConfiguration),
                    DrmSessionEventListener.EventDispatcher()
                )
                val keySetId: ByteArray
                try {
                    // Release a previously downloaded offline license before requesting a new one.
                    findKeySetId()?.let {
                        // The previous keyset is handed back before the new download, so a renewal
                        // does not leave two licenses stored for this task.
                        CachingTaskFinder.releaseOrRemoveLicense(offlineLicenseHelper, it)
                    }

                    keySetId = offlineLicenseHelper.downloadLicense(format)
                } finally {
                    offlineLicenseHelper.release()
                }
                keySetId
            }

            // Only Widevine key ids are taken from the init data, and they are both stored and
            // reported to the listener.
            val keyIds = drmInitData.getKeyIds(C.WIDEVINE_UUID)
            saveKeySetId(keySetId, keyIds)

            notifyListener { it.onLicenseRequestSuccess(keyIds, isRenewal) }

            return keySetId
        } catch (exception: DrmSession.DrmSessionException) {
            // Only DRM session failures are turned into an error event; other exceptions propagate
            // after the End event.
            notifyListener { it.onLicenseRequestError(exception, isRenewal) }
            return null
        } finally {
            notifyListener { it.onLicenseRequestEnd() }
        }
    }

    /**
     * Polls the current download for progress and notifies listeners whenever the number of
     * downloaded bytes changes. Stops once the download is no longer downloading or the
     * requested amount is cached.
     */
    private suspend fun pollDownloadProgress() {
        // Starting at 0 means the first non-zero read always produces a progress event.
        var bytesDownloaded = 0L
        while (coroutineContext.isActive) {
            // We poll the current request periodically to update on the progress.
            // ExoPlayer doesn't provide a listener for this, so this is needed.
            val download = this.download ?: break

            if (download.state != Download.STATE_DOWNLOADING) {
                break
            }

            // Check if we have new bytes downloaded before sending a notification.
            val newBytesDownloaded = download.bytesDownloaded
            if (newBytesDownloaded != bytesDownloaded) {
                notifyListener { it.onProgress() }

                // Completion is checked only when bytes changed. pause() launches the pause after
                // preparation, and the loop exits at once.
                if (amount.isComplete(this))  {
                    // The requested amount is cached, so stop downloading.
                    pause()
                    break
                }
                bytesDownloaded = newBytesDownloaded
            }
            // At most about ten progress events per second.
            delay(100.milliseconds)
        }
    }

    /**
     * Save the offline KeySetId for the current Download.
     *
     * @param keySetId The keySetId to link to the Download.
     * @param keyIds The key ids the keySetId belongs to.
     */
    private fun saveKeySetId(keySetId: ByteArray, keyIds: List<UUID>) {
        // Called only after preparation, so request must already exist.
        val request = checkNotNull(this.request)
        // Arrays.equals compares content, so the download is re-enqueued only when the keyset
        // actually differs, including when the request had none.
        if (!Arrays.equals(request.keySetId, keySetId)) {
            // Make sure the keySetId on the request is set for EXO use.
            val newRequest: DownloadRequest = request.copyWithKeySetId(keySetId)
            this.request = newRequest
            downloadManager.addOrUpdateDownload(newRequest)
        }
        val sessionStorage = checkNotNull(DrmOfflineSessionStorage.getInstance())
        // The session storage maps the key ids to this keySetId, which findKeySetId can later
        // reach through this task's stored DRM data.
        sessionStorage.saveSessions(keyIds, keySetId, null)
    }

    /**
     * Chosen purely by storage type: any source whose parameters ask for MEDIA3 is accepted, and
     * each call returns a new cacher.
     */
    object Media3SourceCacherFactory : SourceCacherFactory {
        private val contentPlayerType = ContentPlayerType.MEDIA_PLAYER

        override fun canCacheSource(
            source: SourceDescription,
            parameters: CachingParameters
        ): Boolean {
            return parameters.storageType == CacheStorageType.MEDIA3
        }

        override fun getContentPlayerType(): ContentPlayerType = contentPlayerType

        override fun createSourceCacher(
            context: Context,
            network: NetworkClient
        ): Media3SourceCacher = Media3SourceCacher(context, network)
    }
}
