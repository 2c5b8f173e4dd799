package com.mirivan.paywall.component

/**
 * Semantics block that sets no properties
 */
internal object EmptySemanticsBlock : (androidx.compose.ui.semantics.SemanticsPropertyReceiver) -> Unit {
    /**
     * A shared singleton for use wherever a semantics block is required.
     */
    override fun invoke(receiver: androidx.compose.ui.semantics.SemanticsPropertyReceiver) {
        // no semantics properties are set
    }
}
