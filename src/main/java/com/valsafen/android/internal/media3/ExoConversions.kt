/*
 * Converts the player's source and side-loaded text-track descriptions into Media3 types, and
 * exposes Media3 containers as Kotlin lists. Each text track becomes a subtitle configuration
 * whose role flag comes from the track kind. Source types become the MIME strings Media3 uses to
 * choose a media source. The list views read through to the wrapped Metadata or TrackGroup on
 * every access and copy nothing.
 */
package com.valsafen.android.internal.media3

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.Metadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackGroup
import com.valsafen.android.api.player.track.texttrack.TextTrackKind
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.TextTrackDescription

fun TextTrackDescription.createExoSubtitleConfiguration(): MediaItem.SubtitleConfiguration {
    val builder = MediaItem.SubtitleConfiguration.Builder(Uri.parse(src))

    srclang?.let(builder::setLanguage)
    label?.let(builder::setLabel)

    // Example: kind METADATA with label "thumbnails" gets the trick-play role. METADATA with any
    // other label, or any kind not listed, gets the supplementary role.
    val role = when (kind) {
        TextTrackKind.SUBTITLES -> C.ROLE_FLAG_SUBTITLE
        TextTrackKind.CAPTIONS -> C.ROLE_FLAG_CAPTION
        TextTrackKind.DESCRIPTIONS -> C.ROLE_FLAG_DESCRIBES_VIDEO
        else -> if (kind == TextTrackKind.METADATA && label == "thumbnails") C.ROLE_FLAG_TRICK_PLAY else C.ROLE_FLAG_SUPPLEMENTARY
    }

    builder.setRoleFlags(role)
    // Selection flags are replaced rather than merged, so a non-default track gets 0.
    builder.setSelectionFlags(if (isDefault) C.SELECTION_FLAG_DEFAULT else 0)

    return builder.build()
}

/**
 * Returns the first element that is an R, or null when none is or the iterable is empty.
 */
inline fun <reified R : Any> Iterable<*>.findIsInstance(): R? =
        firstOrNull { it is R } as R?

fun SourceType.getAsExoMimeType() = when (this) {
    // Both HLS variants map to the same M3U8 MIME type. Any other type keeps its own mimeType.
    SourceType.HLS, SourceType.HLSX -> MimeTypes.APPLICATION_M3U8
    SourceType.DASH -> MimeTypes.APPLICATION_MPD
    else -> mimeType
}

/**
 * A new view is built on every property read, and size and get ask the Metadata each time.
 */
val Metadata.entries: List<Metadata.Entry>
    get() =
        object : AbstractList<Metadata.Entry>() {

            override val size: Int get() = this@entries.length()
            override fun get(index: Int): Metadata.Entry = this@entries.get(index)
        }

val TrackGroup.formats: List<Format>
    get() =
        object : AbstractList<Format>() {

            override val size: Int get() = this@formats.length
            override fun get(index: Int): Format = this@formats.getFormat(index)
        }
