/*
 * TheoLiveSource is a TypedSource whose type is always HESP, and only src, headers,
 * latencyConfiguration and playbackPipeline can be set on it. The remaining base fields take
 * whatever defaults TypedSource gives them. Both copy methods rebuild the object from just those
 * four values. As a result, other settings passed through the base copy signature are dropped.
 * Equality adds the fixed THEOLIVE integration value to the base comparison.
 */
package com.valsafen.android.api.theolive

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

import java.util.Objects

class TheoLiveSource(
        src: String,
        headers: Map<String, String>? = null,
        latencyConfiguration: LatencyConfiguration? = null,
        playbackPipeline: PlaybackPipeline? = null) : TypedSource(
        src = src,
        type = SourceType.HESP,
        headers = headers,
        latencyConfiguration = latencyConfiguration,
        playbackPipeline = playbackPipeline,
) {
    /**
     * Set to THEOLIVE for every instance and compared in equals and hashCode.
     */
    private val integration: SourceIntegration = SourceIntegration.THEOLIVE

    /**
     * Produces a source with src as an empty string and the other arguments at their defaults; it
     * can only be called from inside this class.
     */
    private constructor() : this("")

    fun copy(
        src: String = this.src,
        headers: Map<String, String>? = this.headers,
        latencyConfiguration: LatencyConfiguration? = this.latencyConfiguration,
        playbackPipeline: PlaybackPipeline? = this.playbackPipeline
    ): TheoLiveSource {
        return TheoLiveSource(src, headers, latencyConfiguration, playbackPipeline)
    }

    /**
     * Only src, headers, latencyConfiguration and playbackPipeline are forwarded. A call that
     * passes drm or type = DASH still returns a HESP source without that drm.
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
    ) = copy(src, headers, latencyConfiguration, playbackPipeline)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TheoLiveSource) return false
        if (!super.equals(other)) return false
        // The base fields were already checked by super.equals above, so only the integration
        // value is left to compare.
        return integration == other.integration
    }

    override fun hashCode(): Int {
        // Combines the base hash with integration, matching the fields that equals checks.
        return Objects.hash(super.hashCode(), integration)
    }
}
