/*
 * Carries a video's identity, playback settings and timing as plain values; only the three flags
 * are non-null.
 */
package com.mirivan.paywall.model

data class NamiPaywallEventVideoMetadata(
    val id: String?,
    val name: String?,
    val url: String?,
    val loopVideo: Boolean,
    val muteByDefault: Boolean,
    val autoplayVideo: Boolean,
    val contentTimecode: Double?,
    val contentDuration: Double?
)
