/*
 * Builds an AnnotatedString in one regex pass: plain runs between matches are copied as they are,
 * and each match's inner text is appended in bold or italic. Compose Text then renders the result
 * with the given colour, size, alignment, font and style. Nothing is kept between calls.
 */
package com.mirivan.util.markdown

import android.graphics.Typeface
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit

/** Text with markdown emphasis: **bold**, and *italic* or _italic_; a tap on it calls onTap. */
object MarkdownText {
    /**
     * Alternatives are tried left to right, so ** wins over a single *. The lazy groups stop at
     * the first closing marker, so "**a** and **b**" gives two bold runs.
     */
    private val emphasis = Regex("""\*\*(.+?)\*\*|\*(.+?)\*|_(.+?)_""")

    /** The text in the base style, its emphasis applied; baseTextAlignment is ContentAlignmentMapper's text alignment. */
    @Composable
    fun Render(
        text: String,
        modifier: Modifier,
        baseTextColor: Color,
        baseFontSize: TextUnit,
        baseTextAlignment: Int,
        baseTextStyle: TextStyle,
        customTypeFace: Typeface?,
        onTap: () -> Unit
    ) {
        val styled = buildAnnotatedString {
            var end = 0
            emphasis.findAll(text).forEach { match ->
                append(text.substring(end, match.range.first))
                // Only the group of the matched alternative is non-empty, so appending all three
                // below yields just the inner text. An empty bold group means italic, from either
                // marker.
                val (bold, italic, underscored) = match.destructured
                withStyle(if (bold.isNotEmpty()) SpanStyle(fontWeight = FontWeight.Bold) else SpanStyle(fontStyle = FontStyle.Italic)) {
                    append(bold + italic + underscored)
                }
                // The range's last index is inclusive, hence +1. For "a *b* c" the match spans
                // 2..4, so the next plain run starts at 5.
                end = match.range.last + 1
            }
            append(text.substring(end))
        }
        // baseTextAlignment must be 1, 2 or 3, which picks Left, Right or Center.
        Text(
            text = styled,
            modifier = modifier.pointerInput(onTap) { detectTapGestures { onTap() } },
            color = baseTextColor,
            fontSize = baseFontSize,
            textAlign = TextAlign.Companion.run { listOf(Left, Right, Center)[baseTextAlignment - 1] },
            fontFamily = customTypeFace?.let { FontFamily(it) },
            style = baseTextStyle
        )
    }
}
