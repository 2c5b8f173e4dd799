/*
 * Semantics block that sets a node's contentDescription to the given text, or to an empty string
 * when the text is null.
 */
package com.mirivan.paywall.component

import androidx.compose.ui.semantics.contentDescription

/**
 * Content description setter.
 * Sets the content description for accessibility.
 */
internal class ContentDescriptionSetter(
    private val contentDescription: String?
) : (androidx.compose.ui.semantics.SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: androidx.compose.ui.semantics.SemanticsPropertyReceiver) {
        receiver.contentDescription = contentDescription ?: ""
    }
}
