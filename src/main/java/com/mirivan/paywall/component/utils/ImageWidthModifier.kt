/*
 * Chooses how a percent width is laid out. An ImageComponent whose alignment is anything but
 * CENTER wraps its content width. Every other component, centred images included, fills the
 * available width.
 */
package com.mirivan.paywall.component.utils

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.api.model.component.ImageComponent
import com.mirivan.api.model.component.custom.ContentAlignment

class ImageWidthModifier(
    val component: BasePaywallComponent,
) : @Composable (Modifier) -> Modifier {
    @Composable
    override operator fun invoke(modifier: Modifier): Modifier {
        // The alignment is read only after the ImageComponent check succeeds, so other component
        // types never reach it.
        val result = if (component is ImageComponent && component.alignment != ContentAlignment.CENTER) {
            modifier.wrapContentWidth()
        } else {
            modifier.fillMaxWidth()
        }
        return result
    }
}
