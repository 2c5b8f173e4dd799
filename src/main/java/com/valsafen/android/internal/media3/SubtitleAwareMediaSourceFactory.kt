/*
 * Builds a Media3 MediaSource for a MediaItem by choosing an HLS, DASH, HESP or progressive
 * factory from the item's MIME type. It then merges one progressive source per side-loaded
 * subtitle with the main source. The four format factories are created lazily on first use, and
 * each is configured once with the shared subtitle parser factory, the CMCD configuration factory
 * and subtitle parsing during extraction. The DRM and load-error setters only store their values,
 * which are applied to the chosen factory on each createMediaSource call, so they must be set
 * before sources are created. CMCD settings come from the TypedSource serialized in the item's
 * metadata extras.
 */
package com.valsafen.android.internal.media3

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.Metadata
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.CmcdConfiguration
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.text.SubtitleExtractor
import com.valsafen.android.api.cmcd.CMCDTransmissionMode
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.internal.cmcd.CmcdConstants
import com.valsafen.android.internal.dash.DashManifestParser
import com.valsafen.android.internal.dashtracks.UriMetadataEntry
import com.valsafen.android.internal.hespstream.HespMediaSources
import com.valsafen.android.internal.subtitle.FormatSubtitleExtractor
import com.valsafen.android.internal.subtitle.SubtitleParserExtractor
import java.util.UUID

/**
 * A [MediaSource.Factory] that also attaches the side-loaded subtitles of a [MediaItem].
 */
internal class SubtitleAwareMediaSourceFactory(private val dataSourceFactory: DataSource.Factory) :
    MediaSource.Factory {

    private val extractorsFactory: ExtractorsFactory = DefaultExtractorsFactory()

    private val subtitleParserFactory = DefaultSubtitleParserFactory()

    private var drmSessionManagerProvider: DrmSessionManagerProvider? = null

    private var loadErrorHandlingPolicy: LoadErrorHandlingPolicy? = null

    /**
     * Chunkless preparation is disabled, so track information is taken from loaded media chunks
     * rather than from the playlist alone.
     */
    val hlsMediaSourceFactory by lazy {
        HlsMediaSource.Factory(dataSourceFactory).apply {
            configureFactory()
            @Suppress("DEPRECATION")
            setAllowChunklessPreparation(false)
        }
    }

    val dashMediaSourceFactory by lazy {
        DashMediaSource.Factory(dataSourceFactory).apply {
            configureFactory()
            // DASH manifests are parsed with the internal DashManifestParser instead of the
            // factory's default parser.
            setManifestParser(DashManifestParser())
        }
    }

    val hespMediaSourceFactory by lazy {
        HespMediaSources.HespMediaSourceFactory(dataSourceFactory).apply { configureFactory() }
    }

    val progressiveMediaSourceFactory by lazy {
        ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).apply { configureFactory() }
    }

    /**
     * Invoked by each configured factory for the item it builds. See createCmcdConfiguration for
     * the extras it requires.
     */
    private val cmcdConfigurationFactory = CmcdConfiguration.Factory { createCmcdConfiguration(it) }


    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        // Both checks throw IllegalStateException: the item needs a local configuration and a MIME
        // type.
        val localConfiguration = checkNotNull(mediaItem.localConfiguration)
        val source = checkNotNull(localConfiguration.mimeType)

        // Example: an APPLICATION_M3U8 item picks the HLS factory, and any MIME type not matched
        // here falls back to progressive.
        val mediaSourceFactory = when (source) {
            MimeTypes.APPLICATION_M3U8 -> hlsMediaSourceFactory
            MimeTypes.APPLICATION_MPD -> dashMediaSourceFactory
            SourceType.HESP.mimeType -> hespMediaSourceFactory
            else -> progressiveMediaSourceFactory
        }

        // The factories are shared, so these settings are reapplied on every call. Only the chosen
        // factory receives them.
        drmSessionManagerProvider?.let { mediaSourceFactory.setDrmSessionManagerProvider(it) }
        loadErrorHandlingPolicy?.let { mediaSourceFactory.setLoadErrorHandlingPolicy(it) }

        val mediaSource = mediaSourceFactory.createMediaSource(mediaItem)

        // With no subtitle configurations the main source is returned as is, without a
        // MergingMediaSource.
        return if (localConfiguration.subtitleConfigurations.isNotEmpty()) {
            attachSubtitles(mediaSource, localConfiguration.subtitleConfigurations)
        } else {
            mediaSource
        }
    }

    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider) = apply {
        this.drmSessionManagerProvider = drmSessionManagerProvider
    }

    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy) = apply {
        this.loadErrorHandlingPolicy = loadErrorHandlingPolicy
    }

    override fun getSupportedTypes(): IntArray {
        return intArrayOf(C.TYPE_HLS, C.TYPE_DASH, C.TYPE_OTHER)
    }

    fun attachSubtitles(mediaSource: MediaSource, subtitleConfigs: List<MediaItem.SubtitleConfiguration>) : MediaSource {
        // The main source comes first in the merge, followed by one source per subtitle in list
        // order. Example: two subtitle configurations give a MergingMediaSource of three sources.
        // Each subtitle Format carries its URI as a UriMetadataEntry.
        return MergingMediaSource(mediaSource, *subtitleConfigs.mapIndexed { index, subtitleConfiguration ->

            val format = Format.Builder()
                    .setSampleMimeType(subtitleConfiguration.mimeType)
                    .setLanguage(subtitleConfiguration.language)
                    .setSelectionFlags(subtitleConfiguration.selectionFlags)
                    .setRoleFlags(subtitleConfiguration.roleFlags)
                    .setLabel(subtitleConfiguration.label)
                    .setId(subtitleConfiguration.id)
                    .setMetadata(Metadata(UriMetadataEntry(subtitleConfiguration.uri)))
                    .build()

            // A new factory is needed per subtitle because its extractors factory captures that
            // subtitle's format. These factories get only the load-error policy, not DRM or CMCD
            // settings.
            ProgressiveMediaSource
                    .Factory(dataSourceFactory, ExtractorsFactory {
                        createSubtitleExtractors(this, format)
                    })
                    .also { loadErrorHandlingPolicy?.let { l -> it.setLoadErrorHandlingPolicy(l) } }
                    .createMediaSource(MediaItem.fromUri(subtitleConfiguration.uri))
        }.toTypedArray())
    }

    /**
     * Parsing during extraction makes the factory turn in-stream subtitles into samples with the
     * shared subtitleParserFactory.
     */
    fun MediaSource.Factory.configureFactory(): MediaSource.Factory = apply {
        setSubtitleParserFactory(subtitleParserFactory)
        setCmcdConfigurationFactory(cmcdConfigurationFactory)
        experimentalParseSubtitlesDuringExtraction(true)
    }

    /**
     * Overrides nothing, so the interface's default request behaviour applies.
     */
    private class DefaultRequestConfig : CmcdConfiguration.RequestConfig

    companion object {
        private fun createCmcdConfiguration(mediaItem: MediaItem): CmcdConfiguration {
            // Throws when the item has no extras or they lack a serialized TypedSource. Items
            // built by these factories therefore need a SourceBundle in their metadata extras.
            val extras = checkNotNull(mediaItem.mediaMetadata.extras)
            val transmissionMode = SourceBundle.fromBundle(extras).typedSource.cmcdTransmissionMode

            val dataTransmissionMode: Int
            // DISABLED returns the shared null configuration early. The other modes choose
            // request-header or query-parameter transmission.
            when (transmissionMode) {
                CMCDTransmissionMode.DISABLED -> return CmcdConstants.nullCmcdConfiguration
                CMCDTransmissionMode.HTTP_HEADER -> dataTransmissionMode = CmcdConfiguration.MODE_REQUEST_HEADER
                CMCDTransmissionMode.QUERY_ARGUMENT -> dataTransmissionMode = CmcdConfiguration.MODE_QUERY_PARAMETER
            }

            // Each call creates a fresh random session ID and uses the media ID as the content ID.
            return CmcdConfiguration(UUID.randomUUID().toString(), mediaItem.mediaId, DefaultRequestConfig(), dataTransmissionMode)
        }

        // Uses the subtitle parser when it supports the format, otherwise falls back to the custom extractors.
        private fun createSubtitleExtractors(sourceFactory: SubtitleAwareMediaSourceFactory, format: Format): Array<Extractor> =
                if (sourceFactory.subtitleParserFactory.supportsFormat(format)) {
                    arrayOf<Extractor>(SubtitleExtractor(sourceFactory.subtitleParserFactory.create(format), format))
                } else {
                    // Both fallback extractors are given the same format, and
                    // SubtitleParserExtractor is listed first.
                    arrayOf<Extractor>(SubtitleParserExtractor(format, sourceFactory.subtitleParserFactory), FormatSubtitleExtractor(format))
                }
    }
}
