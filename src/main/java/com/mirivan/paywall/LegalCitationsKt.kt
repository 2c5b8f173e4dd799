/*
 * Turns legal text into a SpannableString in which the terms and privacy labels become clickable
 * LinkSpans, each tied to its own optional listener.
 */
@file:JvmName("LegalCitationsKt")

package com.mirivan.paywall

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ClickableSpan
import android.view.View

fun LegalCitations.getLinkifiedLegalCitations(
    text: CharSequence?,
    tosLinkListener: ((View, String, String) -> Unit)?,
    ppLinkListener: ((View, String, String) -> Unit)?,
): SpannableString? {
    // Null or empty text gives null rather than an empty spannable.
    if (text.isNullOrEmpty()) {
        return null
    }
    // If both labels are equal, the privacy entry replaces the terms entry in the map, so only one
    // span is set.
    val tosPlaceholder: String = tosText ?: ""
    val ppPlaceholder: String = privacyText ?: ""
    // A link is added only when its URL is present, so a null URL leaves its label as plain text.
    val linksAndListeners = mutableMapOf<String, ClickableSpan>().also {
        this.tosUrl?.let { url ->
            it[tosPlaceholder] = LinkSpan(url, tosPlaceholder, tosLinkListener)
        }
        this.privacyUrl?.let { url ->
            it[ppPlaceholder] = LinkSpan(url, ppPlaceholder, ppLinkListener)
        }
    }
    val spannable = SpannableString(text)
    // Only the first occurrence of each label is linked, and a label not found gets no span; for
    // example, "Terms" found at index 10 spans 10 until 15.
    linksAndListeners.entries.forEach { (placeholder, link) ->
        val placeholderIndex: Int = spannable.indexOf(placeholder)
        if (placeholderIndex >= 0)
            spannable.setSpan(link,
                placeholderIndex,
                placeholderIndex + placeholder.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    }
    return spannable
}
