/*
 * Streams one HESP track by downloading an initialization request and then a chain of continuation
 * requests. Each continuation is keyed by an HspcIndex, and every download is parsed by one shared
 * fragmented MP4 extractor into three sample queues: primary, embedded captions and embedded
 * timecodes. continueLoading builds the next MediaLoadable and hands it to the Loader. The Loader
 * callbacks report the outcome and ask the callback to continue loading, which closes the loop.
 * Seeks and track switches clear hasInitializer and hspcIndex, so the chain restarts with a fresh
 * initialization request. A seek during a running load sets pendingResetPositionUs, and the
 * reading methods treat the stream as empty until onLoadCanceled clears it.
 */
package com.valsafen.android.internal.hespstream

import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.TrackGroup
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.exoplayer.FormatHolder
import androidx.media3.exoplayer.LoadingInfo
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSourceEventListener
import androidx.media3.exoplayer.source.SampleQueue
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.exoplayer.source.SequenceableLoader
import androidx.media3.exoplayer.source.chunk.MediaChunkIterator
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Allocator
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.Loader
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.mp4.FragmentedMp4Extractor
import androidx.media3.extractor.text.SubtitleParser
import com.valsafen.android.internal.hesp.TimestampsHandler
import com.valsafen.android.internal.media3.getFormats
import java.io.IOException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.microseconds

class HespSampleStream(
    val primaryTrackType: Int,
    private var nextLoadPosition: Long,
    private val callback: SequenceableLoader.Callback<HespSampleStream>,
    private var trackSelection: ExoTrackSelection,
    private val latencyCalculator: LatencyCalculator,
    private val clock: ServerClock,
    private val dataSourceFactory: DataSource.Factory,
    private val transferListener: TransferListener,
    private val loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
    private val mediaSourceEventDispatcher: MediaSourceEventListener.EventDispatcher,
    allocator: Allocator,
    drmSessionManager: DrmSessionManager,
    drmEventDispatcher: DrmSessionEventListener.EventDispatcher,
    private val embeddedCaptions: TrackGroup?,
    private val embeddedTimecodes: TrackGroup?,
    private val tracksModel: TrackGroupMapper,
) : SampleStream, SequenceableLoader, TimestampsHandler, Loader.Callback<MediaLoadable> {
    /**
     * Runs at most one MediaLoadable at a time; continueLoading returns false while it is busy or
     * has failed fatally.
     */
    private val loader = Loader("HespSampleStream")
    /**
     * The three queues share one allocator and DRM manager; only this primary queue is read
     * through readData, skipData and isReady.
     */
    private val primarySampleQueue = SampleQueue.createWithDrm(allocator, drmSessionManager, drmEventDispatcher)
    /**
     * Filled by extractor tracks of type text, as routed by extractorOutput.
     */
    private val embeddedCaptionsSampleQueue = SampleQueue.createWithDrm(allocator, drmSessionManager, drmEventDispatcher)
    /**
     * Filled through emsgOutput; it gets no format from the extractor, so init sets it from
     * embeddedTimecodes.
     */
    private val embeddedTimecodesSampleQueue = SampleQueue.createWithDrm(allocator, drmSessionManager, drmEventDispatcher)
    /**
     * Format of the selected track; tracksModel maps it to the quality whose URLs are requested,
     * and updateTrackSelection compares against it to detect a real switch.
     */
    private var format: Format = trackSelection.trackGroup.getFormat(trackSelection.getSelectedIndexInTrackGroup())
    /**
     * False means the next load must be an initialization request; it is set true as soon as that
     * request is built.
     */
    private var hasInitializer = false
    /**
     * Next continuation number and byte offset; null until derived from emsg init data, and
     * cleared on seek or track switch.
     */
    private var hspcIndex: HspcIndex? = null
    /**
     * Load position of a seek made while a load was running. The queues are reset to it once that
     * load has been cancelled.
     */
    private var pendingResetPositionUs: Long = C.TIME_UNSET

    /**
     * Receives this stream as its timestamps handler and writes timecode samples; its emsgInitData
     * seeds the first HspcIndex.
     */
    private val emsgOutput = EmsgOutput(this, embeddedTimecodesSampleQueue)
    /**
     * The embedded caption formats are given to the extractor as closed caption formats, and
     * emsgOutput receives its emsg samples; the instance persists across loads and is rebuilt only
     * after a cancel.
     */
    private var extractor =
        FragmentedMp4Extractor(
            SubtitleParser.Factory.UNSUPPORTED,
            0 /* flags */,
            null,
            null,
            embeddedCaptions?.getFormats() ?: emptyList(),
            emsgOutput
        )
    /**
     * Text tracks go to the captions queue and every other track to PrimaryTrackOutput, which also
     * advances nextLoadPosition; a new wrapper is returned per call.
     */
    private val extractorOutput = object : ExtractorOutput {
        override fun track(id: Int, type: Int): TrackOutput {
            return when (type) {
                C.TRACK_TYPE_TEXT -> SampleQueueOutput(embeddedCaptionsSampleQueue)
                else -> PrimaryTrackOutput(primarySampleQueue)
            }
        }

        override fun endTracks() {}

        override fun seekMap(seekMap: SeekMap) {}
    }

    /**
     * The extractor must be initialized with its output before the first load reads into it.
     */
    init {
        embeddedTimecodes?.let {
            embeddedTimecodesSampleQueue.format(it.getFormat(0))
        }
        extractor.init(extractorOutput)
    }

    /**
     * The first call after a reset requests the initialization URL at nextLoadPosition. Later
     * calls request continuation chunks from the stored or emsg-derived index, and each started
     * load is followed by another call from the Loader callbacks.
     */
    override fun continueLoading(loadingInfo: LoadingInfo): Boolean {
        if (loader.isLoading() || loader.hasFatalError()) {
            return false
        }
        // A format with no matching quality yields no load.
        val quality = tracksModel.formatToQuality(format) ?: return false
        val loadable: MediaLoadable = if (!hasInitializer) {
            val url = quality.initializationUrl(nextLoadPositionUs.microseconds)
            val spec = DataSpec(url)
            hasInitializer = true
            MediaLoadable(
                dataSourceFactory,
                spec,
                extractor,
                transferListener,
                format,
                trackSelection,
                C.DATA_TYPE_MEDIA_INITIALIZATION,
            )
        } else {
            // If no index is stored and no emsg init data has arrived yet, nothing is loaded until
            // a later call.
            val hspcIndex = hspcIndex ?: emsgOutput.emsgInitData?.let {
                HspcIndex.from(it)
            } ?: return false
            val url = quality.continuationUrl(hspcIndex.number)
            val spec = DataSpec.Builder()
                .setUri(url)
                .setPosition(hspcIndex.offset ?: 0L)
                .setCustomData(HespRequestData(isFollowUp = true))
                .build()
            // The index is advanced before the load runs. For example, index (5, 1200) requests
            // chunk 5 from byte 1200 and stores (6, 0) for the next call.
            this.hspcIndex = HspcIndex(hspcIndex.number + 1L, 0L)
            MediaLoadable(
                dataSourceFactory,
                spec,
                extractor,
                transferListener,
                format,
                trackSelection,
                C.DATA_TYPE_MEDIA,
            )
        }
        loader.startLoading(loadable, this, /* defaultMinRetryCount= */ 6)
        return true
    }

    /**
     * Matches the group against the two embedded groups; any other group throws.
     */
    fun getEmbeddedSampleStream(trackGroup: TrackGroup): SampleStream {
        return when (trackGroup) {
            embeddedCaptions -> EmbeddedSampleStream(embeddedCaptionsSampleQueue)
            embeddedTimecodes -> EmbeddedSampleStream(embeddedTimecodesSampleQueue)
            else -> throw Exception("Unreachable")
        }
    }

    /**
     * Reads only from the primary queue; embedded queues are read through EmbeddedSampleStream.
     */
    override fun readData(formatHolder: FormatHolder, buffer: DecoderInputBuffer, readFlags: Int): Int {
        // Samples the cancelled load still writes before onLoadCanceled are not read.
        if (pendingResetPositionUs != C.TIME_UNSET) return C.RESULT_NOTHING_READ
        val result = primarySampleQueue.read(formatHolder, buffer, readFlags, false)
        // Each format read from the stream is combined with the manifest's selected format via
        // withManifestFormatInfo.
        if (result == C.RESULT_FORMAT_READ) {
            val currentFormat = formatHolder.format
            formatHolder.format = currentFormat?.withManifestFormatInfo(format)
        }
        return result
    }

    /**
     * @return `true` if track selection has changed or `false` otherwise.
     */
    fun updateTrackSelection(selection: ExoTrackSelection): Boolean {
        // Returns without side effects when the selection resolves to the current format, so
        // calling it with an unchanged selection is harmless.
        val newFormat = selection.trackGroup.getFormat(selection.getSelectedIndexInTrackGroup())
        if (format == newFormat) {
            return false
        }
        // Cancelling leads to onLoadCanceled, which rebuilds the extractor and requests loading
        // again; queues are not reset here because pendingResetPositionUs stays unset.
        if (loader.isLoading()) {
            loader.cancelLoading()
        }
        trackSelection = selection
        format = newFormat
        // The new quality starts with its own initialization request and re-derives its
        // continuation index.
        hasInitializer = false
        hspcIndex = null
        return true
    }

    /**
     * The queues are reset only for a cancel caused by a seek and only when the loader is not
     * being released; release frees them itself. The extractor is then rebuilt and loading is
     * requested again.
     */
    override fun onLoadCanceled(
        loadable: MediaLoadable,
        elapsedRealtimeMs: Long,
        loadDurationMs: Long,
        released: Boolean,
    ) {
        val loadEventInfo = LoadEventInfo(
            loadable.loadTaskId,
            loadable.dataSpec,
            loadable.dataSource.lastOpenedUri,
            loadable.dataSource.lastResponseHeaders,
            elapsedRealtimeMs,
            loadDurationMs,
            loadable.dataSource.bytesRead,
        )
        loadErrorHandlingPolicy.onLoadTaskConcluded(loadable.loadTaskId)
        if (pendingResetPositionUs != C.TIME_UNSET) {
            if (!released) {
                primarySampleQueue.reset()
                embeddedCaptionsSampleQueue.reset()
                embeddedTimecodesSampleQueue.reset()
            }
            // The seek position replaces whatever PrimaryTrackOutput wrote while the cancelled
            // load finished.
            nextLoadPosition = pendingResetPositionUs
            pendingResetPositionUs = C.TIME_UNSET
        }
        mediaSourceEventDispatcher.loadCanceled(
            loadEventInfo,
            loadable.dataType,
            primaryTrackType,
            loadable.trackFormat,
            loadable.trackSelection.selectionReason,
            loadable.trackSelection.selectionData,
            C.TIME_UNSET,
            C.TIME_UNSET,
        )
        extractor.release()
        extractor = FragmentedMp4Extractor(
            SubtitleParser.Factory.UNSUPPORTED,
            0 /* flags */,
            null,
            null,
            embeddedCaptions?.getFormats() ?: emptyList(),
            emsgOutput
        )
        extractor.init(extractorOutput)
        // Restarts the load chain from the new state.
        callback.onContinueLoadingRequested(this@HespSampleStream)
    }

    override fun onLoadCompleted(
        loadable: MediaLoadable,
        elapsedRealtimeMs: Long,
        loadDurationMs: Long,
    ) {
        val loadEventInfo = LoadEventInfo(
            loadable.loadTaskId,
            loadable.dataSpec,
            loadable.dataSource.lastOpenedUri,
            loadable.dataSource.lastResponseHeaders,
            elapsedRealtimeMs,
            loadDurationMs,
            loadable.dataSource.bytesRead,
        )
        loadErrorHandlingPolicy.onLoadTaskConcluded(loadable.loadTaskId)
        mediaSourceEventDispatcher.loadCompleted(
            loadEventInfo,
            loadable.dataType,
            primaryTrackType,
            loadable.trackFormat,
            loadable.trackSelection.selectionReason,
            loadable.trackSelection.selectionData,
            C.TIME_UNSET,
            C.TIME_UNSET,
        )
        /*
        It is *crucial* to call onContinueLoadingRequested so subsequent chunks are loaded.
         */
        callback.onContinueLoadingRequested(this@HespSampleStream)
    }

    override fun onLoadError(
        loadable: MediaLoadable,
        elapsedRealtimeMs: Long,
        loadDurationMs: Long,
        error: IOException,
        errorCount: Int,
    ): Loader.LoadErrorAction {
        val loadEventInfo = LoadEventInfo(
            loadable.loadTaskId,
            loadable.dataSpec,
            loadable.dataSource.lastOpenedUri,
            loadable.dataSource.lastResponseHeaders,
            elapsedRealtimeMs,
            loadDurationMs,
            loadable.dataSource.bytesRead,
        )
        // More than six errors is fatal regardless of policy. For example, errorCount 7 gives
        // DONT_RETRY_FATAL, while errorCount 3 uses the policy's delay.
        val loadErrorAction = if (errorCount > 6) {
            Loader.DONT_RETRY_FATAL
        } else {
            val retryDelay = loadErrorHandlingPolicy.getRetryDelayMsFor(
                LoadErrorHandlingPolicy.LoadErrorInfo(
                    loadEventInfo,
                    MediaLoadData(loadable.dataType),
                    error,
                    errorCount
                )
            )
            // A policy delay of TIME_UNSET means the policy refuses a retry.
            if (retryDelay == C.TIME_UNSET) {
                Loader.DONT_RETRY_FATAL
            } else {
                // Retries after retryDelay without resetting the error count.
                Loader.createRetryAction(false, retryDelay)
            }
        }
        val isRetry = loadErrorAction.isRetry
        mediaSourceEventDispatcher.loadError(
            loadEventInfo,
            loadable.dataType,
            primaryTrackType,
            loadable.trackFormat,
            loadable.trackSelection.selectionReason,
            loadable.trackSelection.selectionData,
            C.TIME_UNSET,
            C.TIME_UNSET,
            error,
            !isRetry,
        )
        // The load task counts as concluded only when no retry follows.
        if (!isRetry) {
            loadErrorHandlingPolicy.onLoadTaskConcluded(loadable.loadTaskId)
        }
        return loadErrorAction
    }

    /**
     * Runs the selection's own evaluation with zero positions and no chunk history. A positive
     * bitrate estimate means it had data to decide on, so its current choice is applied.
     */
    fun triggerAbr() {
        if (loader.hasFatalError()) {
            return
        }
        trackSelection.updateSelectedTrack(
            /* playbackPositionUs= */ 0,
            /* bufferedDurationUs= */ 0,
            /* availableDurationUs= */ -1,
            emptyList(),
            arrayOf(MediaChunkIterator.EMPTY),
        )
        if (trackSelection.latestBitrateEstimate > 0) {
            // Passes the same selection object; the switch happens only if its selected index now
            // maps to a different format.
            updateTrackSelection(trackSelection)
        }
    }

    override fun isReady(): Boolean {
        // Stays false while a seek waits for its cancelled load to finish.
        return pendingResetPositionUs == C.TIME_UNSET && primarySampleQueue.isReady(false)
    }

    override fun maybeThrowError() {
        loader.maybeThrowError()
        primarySampleQueue.maybeThrowError()
    }

    override fun skipData(positionUs: Long): Int {
        // Skips only within the primary queue; embedded queues are trimmed by discardBuffer and
        // reevaluateBuffer.
        val skipCount = primarySampleQueue.getSkipCount(positionUs, false)
        primarySampleQueue.skip(skipCount)
        return skipCount
    }

    override fun getBufferedPositionUs(): Long {
        val largestQueuedTimestampUs = primarySampleQueue.largestQueuedTimestampUs
        // Reports nextLoadPosition when the queue is empty (largest timestamp is Long.MIN_VALUE)
        // or a seek reset is pending.
        return if (largestQueuedTimestampUs == Long.MIN_VALUE || pendingResetPositionUs != C.TIME_UNSET) nextLoadPosition else largestQueuedTimestampUs
    }

    override fun getNextLoadPositionUs(): Long {
        return nextLoadPosition
    }

    override fun isLoading(): Boolean {
        return loader.isLoading()
    }

    override fun reevaluateBuffer(positionUs: Long) {
        // Each queue is discarded to the keyframe before positionUs, never past its read position.
        primarySampleQueue.discardTo(positionUs, true, true)
        embeddedCaptionsSampleQueue.discardTo(positionUs, true, true)
        embeddedTimecodesSampleQueue.discardTo(positionUs, true, true)
    }

    fun getAdjustedSeekPositionUs(positionUs: Long, parameters: SeekParameters): Long {
        // The position is returned unchanged for any SeekParameters.
        return positionUs
    }

    /**
     * Removes all samples up to `positionUs` from all three sample queues: the primary queue,
     * the embedded captions queue and the embedded timecodes queue.
     */
    fun discardBuffer(positionUs: Long, toKeyframe: Boolean) {
        primarySampleQueue.discardTo(
            positionUs,
            toKeyframe,
            /* stopAtReadPosition= */ true
        )
        embeddedCaptionsSampleQueue.discardTo(
            positionUs,
            toKeyframe,
            /* stopAtReadPosition= */ true
        )
        embeddedTimecodesSampleQueue.discardTo(
            positionUs,
            toKeyframe,
            /* stopAtReadPosition= */ true
        )
    }

    /**
     * If a load is running, queued samples are dropped and the full reset waits for
     * onLoadCanceled. Otherwise the queues are reset at once. Either way, the next load is an
     * initialization request at the new position.
     */
    fun seekToUs(nextLoadPosition: Long) {
        if (loader.isLoading()) {
            primarySampleQueue.discardToEnd()
            embeddedCaptionsSampleQueue.discardToEnd()
            embeddedTimecodesSampleQueue.discardToEnd()
            pendingResetPositionUs = nextLoadPosition
            loader.cancelLoading()
        } else {
            primarySampleQueue.reset()
            embeddedCaptionsSampleQueue.reset()
            embeddedTimecodesSampleQueue.reset()
        }
        hasInitializer = false
        hspcIndex = null
        this.nextLoadPosition = nextLoadPosition
    }

    override fun handleTimestamps(mediaTimeUs: Long, offset: Duration, presentationTimeUs: Long) {
        // clock.serverOffset plus the given offset is passed as the local absolute time paired
        // with mediaTimeUs.
        val serverUtcTimeUnix = clock.serverOffset
        val type = trackSelection.trackGroup.type
        // The track group type decides whether the reference is stored for video or for audio; any
        // non-video type counts as audio.
        if (type == C.TRACK_TYPE_VIDEO) {
            latencyCalculator.setLocalAbsoluteTimeAndServerMediaTimeEmsgVideoReference(
                serverUtcTimeUnix + offset, // LocalTimeUnix
                mediaTimeUs,
            )
        } else {
            latencyCalculator.setLocalAbsoluteTimeAndServerMediaTimeEmsgAudioReference(
                serverUtcTimeUnix + offset, // LocalTimeUnix
                mediaTimeUs
            )
        }
    }

    /**
     * preRelease runs at once; the queues and extractor are freed only in the loader's release
     * callback, after any running load has stopped.
     */
    fun release() {
        primarySampleQueue.preRelease()
        embeddedCaptionsSampleQueue.preRelease()
        embeddedTimecodesSampleQueue.preRelease()
        loader.release {
            primarySampleQueue.release()
            embeddedCaptionsSampleQueue.release()
            embeddedTimecodesSampleQueue.release()
            extractor.release()
        }
    }

    /**
     * Forwards every TrackOutput call unchanged to one sample queue; it is open so that
     * PrimaryTrackOutput can hook sample metadata.
     */
    open class SampleQueueOutput(private val sampleQueue: SampleQueue) : TrackOutput {
        override fun format(format: Format) {
            sampleQueue.format(format)
        }

        override fun sampleData(
            input: DataReader,
            length: Int,
            allowEndOfInput: Boolean,
            sampleDataPart: Int
        ): Int {
            return sampleQueue.sampleData(input, length, allowEndOfInput, sampleDataPart)
        }

        override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) {
            sampleQueue.sampleData(data, length, sampleDataPart)
        }

        override fun sampleMetadata(
            timeUs: Long,
            flags: Int,
            size: Int,
            offset: Int,
            cryptoData: TrackOutput.CryptoData?
        ) {
            sampleQueue.sampleMetadata(timeUs, flags, size, offset, cryptoData)
        }
    }

    /**
     * Inner, so it can write the enclosing nextLoadPosition. For example, a sample at 4,000,000 µs
     * makes getNextLoadPositionUs return 4,000,000, and a following initialization request uses
     * that position.
     */
    inner class PrimaryTrackOutput(sampleQueue: SampleQueue) : SampleQueueOutput(sampleQueue) {
        override fun sampleMetadata(
            timeUs: Long,
            flags: Int,
            size: Int,
            offset: Int,
            cryptoData: TrackOutput.CryptoData?,
        ) {
            super.sampleMetadata(timeUs, flags, size, offset, cryptoData)
            nextLoadPosition = timeUs
        }
    }
}
