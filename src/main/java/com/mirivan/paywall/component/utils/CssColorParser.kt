/*
 * Turns CSS-like color strings into Compose and Android colors. parseBackground picks a path by
 * prefix. Linear and radial gradients must match a whole-string pattern, are split into an angle
 * or shape word plus stops, and each stop goes through parseColorStops. Anything else falls to
 * parseRgbColor. Colors use the space-separated form rgb(r g b) or rgb(r g b / a), and other
 * strings go to Android's parseColor. A failure gives green, null for shadows, or a skipped stop,
 * instead of throwing.
 */
package com.mirivan.paywall.component.utils

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import com.mirivan.internal.NamiLog

/**
 * Returns Any because the result is either a Compose Color or a Brush; a null input gives
 * Transparent.
 */
fun parseBackground(background: String?): Any {
    if (background == null) return Color.Transparent

    return when {
        background.startsWith("linear-gradient") -> {
            // Lowercasing here lets 'RGB(' stops still match the lowercase patterns below.
            val stripped = background.removePrefix("linear-gradient(").removeSuffix(")").lowercase()

            val colorStopsRegex =
                Regex("^(\\d{1,3}(?:\\.\\d+)?)deg,\\s*(((?:rgba|rgb)\\((\\d{1,3})\\s+(\\d{1,3})\\s+(\\d{1,3})(?:(?:\\s+/\\s+([0-1](?:\\.\\d+)?))?)\\)\\s+(\\d{1,3}(?:\\.\\d+)?)%,?\\s*)+)$")

            // Stops use spaces inside rgb(), so splitting on commas separates just the angle and
            // each stop: '90deg, rgb(255 0 0) 0%, rgb(0 0 255) 100%' gives three parts.
            val splitGroups = if (stripped.matches(colorStopsRegex)) {
                stripped.split(",").map { it.trim() }
            } else {
                emptyList<String>()
            }

            // More than two parts means the angle plus at least two stops; a body that fails the
            // pattern gives an empty list and fails here.
            if (splitGroups.size > 2) {
                val angleInput = splitGroups.first()
                // This check takes whole degrees only, so '45.5deg' passes the pattern above but
                // ends in the angle warning.
                val angleMatches = Regex("^([0-9]{1,3}?)(deg)$").matches(angleInput)

                val degreeValue = if (angleMatches) {
                    Regex("^([0-9]{1,3}?)(deg)$")
                        .find(splitGroups.first())
                        ?.destructured
                        ?.toList()
                        ?.first()
                        ?.toFloatOrNull() ?: 90f
                } else {
                    null
                }

                if (degreeValue != null) {
                    // The angle part is dropped first; stops that fail are skipped, so the count
                    // is checked again.
                    val colorStops = parseColorStops(splitGroups.takeLast(splitGroups.size - 1))
                    if (colorStops.size >= 2) {
                        LinearGradientBrush(colorStops, TileMode.Clamp, degreeValue, true)
                    } else {
                        NamiLog.warn("Linear gradient color stops are less than two: $background")
                        Color.Green
                    }
                } else {
                    NamiLog.warn("Linear gradient failed to parse angle: $background")
                    Color.Green
                }
            } else {
                NamiLog.warn("Linear gradient split groups is less than three: $background")
                Color.Green
            }
        }

        background.startsWith("radial-gradient") -> {
            val stripped = background
                .removePrefix("radial-gradient(")
                .removeSuffix(")")
            // Nothing is lowercased here; the inline (?i) makes the rest of the pattern
            // case-insensitive, and each stop must carry ' / alpha'.
            val colorStopsRegex =
                Regex("^\\w*,(?: (?i)rgb\\([0-9]* [0-9]* [0-9]* / [0-9.]*\\) [0-9.]*%,?)*$")
            val splitGroups = if (stripped.matches(colorStopsRegex)) {
                // The shape word, such as 'circle', stays as the first part; parseColorStops logs
                // and skips it, so only real stops count below.
                stripped.split(", ")
            } else {
                emptyList<String>()
            }
            if (splitGroups.size >= 2) {
                val colorStops = parseColorStops(splitGroups)
                if (colorStops.size >= 2) {
                    Brush.radialGradient(colorStops = colorStops.toTypedArray())
                } else {
                    NamiLog.warn("Radial gradient color stops are less than two: $background")
                    Color.Green
                }
            } else {
                NamiLog.warn("Radial gradient color stops are less than two: $background")
                Color.Green
            }
        }

        else -> parseRgbColor(background)
    }
}

fun parseTextShadow(shadow: String): ShadowData? {
    val lowercaseShadow = shadow.lowercase().trim()
    // Offsets and blur may each be empty, followed by one rgb color: '2 4 0 rgb(0 0 0)' gives
    // offsets 2 and 4, blur 1, black and alpha 0.9.
    val singleShadowRegex =
        Regex("^(|-?\\d+) (|-?\\d+) (|-?\\d+) ((?:rgba|rgb)\\((\\d{1,3})\\s+(\\d{1,3})\\s+(\\d{1,3})(?:(?:\\s+/\\s+([0-1](?:\\.\\d+)?))?)\\))$")
    return if (lowercaseShadow.matches(singleShadowRegex)) {
        try {
            singleShadowRegex
                .find(lowercaseShadow)
                ?.destructured
                ?.toList()
                ?.let {
                    // Indices 0–2 hold the offsets and blur, 3 the whole color, 4–6 its components
                    // and 7 the alpha, opaque when missing. An empty offset makes toInt throw, and
                    // the result is null.
                    ShadowData(
                        it[0].toInt(),
                        it[1].toInt(),
                        it[2].toInt().run { if (this == 0) 1 else this },
                        parseRgbColor(it[3]).value.toLong(),
                        (it[7].toFloatOrNull() ?: 1f).run {
                            // An alpha of exactly 1, given or defaulted, is stored as 0.9; any
                            // other alpha is kept.
                            if (this == 1f) 0.9f else this
                        }
                    )
                }
        } catch (e: Exception) {
            NamiLog.warn("Failed to parse shadow: $shadow")
            null
        }
    } else {
        null
    }
}

fun parseRgbColor(color: String): Color {
    val lowercaseColor = color.lowercase().trim()
    val rgbRegex =
        Regex("^(?:rgba|rgb)\\((\\d{1,3})\\s+(\\d{1,3})\\s+(\\d{1,3})(?:(?:\\s+/\\s+([0-1](?:\\.\\d+)?))?)\\)$")
    return if (lowercaseColor.matches(rgbRegex)) {
        try {
            rgbRegex.find(lowercaseColor)?.let { matchResult ->
                val colorGroups = matchResult.destructured.toList()
                // The 0–1 alpha is scaled to 0–255 and truncated, so '/ 0.5' gives 127.
                val alpha: Float = colorGroups[3].toFloatOrNull() ?: 1.0f
                Color(
                    red = colorGroups[0].toInt(),
                    green = colorGroups[1].toInt(),
                    blue = colorGroups[2].toInt(),
                    alpha = (alpha * 255).toInt()
                )
            } ?: Color.Green
        } catch (e: Exception) {
            NamiLog.warn("Failed to parse rgb color: $color")
            Color.Green
        }
    } else {
        // This compares the original string, not the trimmed lowercase one, so only exactly
        // 'transparent' matches; other text such as '#FF0000' goes to Android's parseColor, which
        // throws on unknown input.
        if (color == "transparent") {
            Color.Transparent
        } else {
            try {
                Color(android.graphics.Color.parseColor(color))
            } catch (e: Exception) {
                NamiLog.warn("Failed to parse color: $color")
                Color.Green
            }
        }
    }
}

/**
 * Same parsing as parseRgbColor, but the result is a packed Android ARGB Int with Int fallbacks.
 */
fun parseColorInt(color: String): Int {
    val lowercaseColor = color.lowercase().trim()
    val singleShadowRegex =
        Regex("^(?:rgba|rgb)\\((\\d{1,3})\\s+(\\d{1,3})\\s+(\\d{1,3})(?:(?:\\s+/\\s+([0-1](?:\\.\\d+)?))?)\\)$")
    return if (lowercaseColor.matches(singleShadowRegex)) {
        try {
            singleShadowRegex.find(lowercaseColor)?.let { matchResult ->
                val colorGroups = matchResult.destructured.toList()
                val alpha: Float = colorGroups[3].toFloatOrNull() ?: 1.0f

                android.graphics.Color.argb(
                    (alpha * 255).toInt(),
                    colorGroups[0].toInt(),
                    colorGroups[1].toInt(),
                    colorGroups[2].toInt(),
                )
            } ?: android.graphics.Color.GREEN
        } catch (e: Exception) {
            NamiLog.warn("Failed to parse rgb color: $color")
            android.graphics.Color.GREEN
        }
    } else {
        if (color == "transparent") {
            android.graphics.Color.TRANSPARENT
        } else {
            try {
                android.graphics.Color.parseColor(color)
            } catch (e: Exception) {
                NamiLog.warn("Failed to parse graphic color: $color")
                android.graphics.Color.GREEN
            }
        }
    }
}

/**
 * Keeps input order and turns the percent into a 0–1 position: 'rgb(0 0 255 / 0.5) 100%' becomes
 * 1.0 with blue at alpha 127. Only lowercase rgb/rgba matches, and failed entries are logged and
 * skipped, so the list may be shorter or empty.
 */
fun parseColorStops(colorStops: List<String>): ArrayList<Pair<Float, Color>> {
    val colorStopRegex =
        Regex("^(?:rgba|rgb)\\((\\d{1,3})\\s+(\\d{1,3})\\s+(\\d{1,3})(?:(?:\\s+/\\s+([0-1](?:\\.\\d+)?))?)\\)\\s+(\\d{1,3}(?:\\.\\d+)?)%$")
    val setColorStops = arrayListOf<Pair<Float, Color>>()
    colorStops.forEach { colorStop ->
        colorStopRegex.find(colorStop)
            ?.destructured
            ?.toList()
            .orEmpty()
            .apply {
                // A match always yields five groups, with the alpha group empty when absent, and
                // no match gives an empty list, so this test means the pattern matched.
                if (size == 5) {
                    // The alpha group is optional and defaults to opaque.
                    try {
                        setColorStops +=
                            Pair(
                                last().toFloat() / 100,
                                Color(
                                    red = this[0].toInt(),
                                    green = this[1].toInt(),
                                    blue = this[2].toInt(),
                                    alpha = ((this[3].toFloatOrNull() ?: 1f) * 255).toInt()
                                )
                            )
                    } catch (e: Exception) {
                        NamiLog.warn("Failed to parse color part: $colorStop")
                    }
                } else {
                    NamiLog.warn("Failed to parse color stop: $colorStop")
                }
            }
    }
    return setColorStops
}

/**
 * The elvis only covers null input; a bad non-null string still comes back green from
 * parseRgbColor.
 */
fun parseColorOrDefault(color: String?): Color = color?.run(::parseRgbColor) ?: Color.Transparent
