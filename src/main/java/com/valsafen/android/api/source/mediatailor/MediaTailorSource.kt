/*
 * MediaTailorSource is a TypedSource that carries every base playback setting plus an optional map
 * of ad parameters, and it is tagged with a fixed MEDIATAILOR integration value. Copies go through
 * the typed copy. The inherited copy, which has no ad-parameter argument, forwards to it with the
 * current adParams, so copying through the base type keeps them. equals and hashCode extend the
 * base comparison with the integration value and adParams. Builder gathers adParams next to the
 * inherited builder fields and passes them all to the primary constructor by name.
 */
package com.valsafen.android.api.source.mediatailor

import com.valsafen.android.api.cmcd.CMCDTransmissionMode
import com.valsafen.android.api.latency.LatencyConfiguration
import com.valsafen.android.api.source.PlaybackPipeline
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.api.source.dash.DashPlaybackConfiguration
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.hls.HlsPlaybackConfiguration
import com.valsafen.android.api.source.ssai.SsaiDescription
import com.valsafen.android.internal.source.SourceIntegration

import java.util.Collections
import java.util.Objects

class MediaTailorSource(
        src: String,
        drm: DRMConfiguration? = null,
        type: SourceType? = null,
        headers: Map<String, String>? = null,
        liveOffset: Double? = null,
        ssai: SsaiDescription? = null,
        hlsDateRange: Boolean? = null,
        timeServer: String? = null,
        lowLatency: Boolean? = null,
        latencyConfiguration: LatencyConfiguration? = null,
        hls: HlsPlaybackConfiguration? = null,
        dash: DashPlaybackConfiguration? = null,
        cmcdTransmissionMode: CMCDTransmissionMode = CMCDTransmissionMode.DISABLED,
        playbackPipeline: PlaybackPipeline? = null,
        adParams: Map<String, String>? = null) : TypedSource(
        src = src,
        drm = drm,
        type = type,
        headers = headers,
        liveOffset = liveOffset,
        ssai = ssai,
        hlsDateRange = hlsDateRange,
        timeServer = timeServer,
        lowLatency = lowLatency,
        latencyConfiguration = latencyConfiguration,
        hls = hls,
        dash = dash,
        cmcdTransmissionMode = cmcdTransmissionMode,
        playbackPipeline = playbackPipeline
) {
    /**
     * Set to MEDIATAILOR for every instance and included in both equals and hashCode.
     */
    private val integration: SourceIntegration = SourceIntegration.MEDIATAILOR

    // Kept as a read-only view of the given map
    val adParams: Map<String, String>? = adParams?.let { Collections.unmodifiableMap(it) }

    /**
     * Builds an instance whose src is an empty string and whose other fields keep their defaults;
     * being private, only code in this class can call it.
     */
    private constructor() : this("")

    /**
     * Each parameter defaults to the current value, so copy(src = "b") changes only src and keeps
     * drm, headers, adParams and the rest.
     */
    fun copy(
        src: String = this.src,
        drm: DRMConfiguration? = this.drm,
        type: SourceType? = this.type,
        headers: Map<String, String>? = this.headers,
        liveOffset: Double? = this.liveOffset,
        ssai: SsaiDescription? = this.ssai,
        hlsDateRange: Boolean? = this.isHlsDateRange,
        timeServer: String? = this.timeServer,
        lowLatency: Boolean? = this.isLowLatency,
        latencyConfiguration: LatencyConfiguration? = this.latencyConfiguration,
        hls: HlsPlaybackConfiguration? = this.hls,
        dash: DashPlaybackConfiguration? = this.dash,
        cmcdTransmissionMode: CMCDTransmissionMode = this.cmcdTransmissionMode,
        playbackPipeline: PlaybackPipeline? = this.playbackPipeline,
        adParams: Map<String, String>? = this.adParams
    ): MediaTailorSource {
        // Arguments are positional, so their order must match the primary constructor's order
        // exactly, with adParams last.
        return MediaTailorSource(src, drm, type, headers, liveOffset, ssai, hlsDateRange, timeServer, lowLatency,
                latencyConfiguration, hls, dash, cmcdTransmissionMode, playbackPipeline, adParams)
    }

    /**
     * The base signature has no adParams, so this passes this.adParams; the returned object is
     * still a MediaTailorSource.
     */
    override fun copy(
        src: String,
        drm: DRMConfiguration?,
        type: SourceType?,
        headers: Map<String, String>?,
        liveOffset: Double?,
        ssai: SsaiDescription?,
        hlsDateRange: Boolean?,
        timeServer: String?,
        lowLatency: Boolean?,
        latencyConfiguration: LatencyConfiguration?,
        hls: HlsPlaybackConfiguration?,
        dash: DashPlaybackConfiguration?,
        cmcdTransmissionMode: CMCDTransmissionMode,
        playbackPipeline: PlaybackPipeline?
    ): TypedSource = copy(src, drm, type, headers, liveOffset, ssai, hlsDateRange, timeServer, lowLatency,
            latencyConfiguration, hls, dash, cmcdTransmissionMode, playbackPipeline, adParams)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MediaTailorSource) return false
        // The inherited source fields are compared by the base class before the fields added here.
        if (!super.equals(other)) return false
        if (integration != other.integration) return false
        // Map equality compares entries, so two distinct maps with the same keys and values are
        // equal; null equals only null.
        if (adParams != other.adParams) return false
        return true
    }

    override fun hashCode(): Int {
        // Hashes the same fields that equals compares, so equal sources give equal hash codes.
        return Objects.hash(super.hashCode(), integration, adParams)
    }

    class Builder(src: String): TypedSource.Builder(src) {
        private var adParams: Map<String, String>? = null

        /**
         * Stores the caller's map reference; it is wrapped as read-only only when build passes it
         * to the constructor.
         */
        fun adParams(adParams: Map<String, String>): Builder {
            this.adParams = adParams
            return this
        }

        override fun build(): MediaTailorSource {
            // adParams stays null if adParams() was never called.
            return MediaTailorSource(src = src, drm = drm, type = type, headers = headers, liveOffset = liveOffset, ssai = ssai, hlsDateRange = hlsDateRange, timeServer = timeServer, lowLatency = lowLatency, latencyConfiguration = latencyConfiguration, hls = hls, dash = dash, cmcdTransmissionMode = cmcdTransmissionMode, playbackPipeline = playbackPipeline, adParams = adParams)
        }
    }

}
