/*
 * Classifies media formats by checking their sample MIME type.
 */
package com.valsafen.android.internal.hespstream

import androidx.media3.common.Format

internal fun Format.isVideo(): Boolean = sampleMimeType?.contains("video") ?: false

private const val MAX_RETRIES = 6
