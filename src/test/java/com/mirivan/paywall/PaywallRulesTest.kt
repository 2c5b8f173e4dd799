package com.mirivan.paywall

import androidx.compose.ui.graphics.Color
import com.evlato.AppRunner
import com.mirivan.api.model.component.ContainerComponent
import com.mirivan.api.model.component.custom.ContentAlignment
import com.mirivan.api.model.component.custom.expandTemplate
import com.mirivan.api.model.paywall.InitialState
import com.mirivan.paywall.component.utils.LinearGradientBrush
import com.mirivan.paywall.component.utils.ShadowData
import com.mirivan.paywall.component.utils.parseBackground
import com.mirivan.paywall.component.utils.parseTextShadow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the paywall screen draws by: CSS colours and gradients, smart-text placeholders and attribute overrides. */
@RunWith(AppRunner::class)
class PaywallRulesTest {

    @Test
    fun cssColoursGradientsAndShadows() {
        assertEquals(Color(255, 0, 0, 127), parseBackground("rgb(255 0 0 / 0.5)"))
        // Upper case and padding, and a colour without alpha, which is opaque.
        assertEquals(Color(0, 0, 255), parseBackground(" RGB(0 0 255) "))
        assertEquals(Color(0xFF00FF00), parseBackground("#00ff00"))
        assertEquals(Color.Transparent, parseBackground(null))
        // What can't be parsed shows green.
        assertEquals(Color.Green, parseBackground("no colour"))
        assertTrue(parseBackground("linear-gradient(45deg, rgb(0 0 0) 0%, rgb(255 255 255 / 1) 100%)") is LinearGradientBrush)
        assertEquals(Color.Green, parseBackground("linear-gradient(45deg, rgb(0 0 0) 0%)"))
        // A radial gradient, too, needs two colours.
        assertEquals(Color.Green, parseBackground("radial-gradient(circle, rgb(0 0 0 / 1) 0%)"))
        // An opaque shadow is softened to 0.9, and no blur is a blur of 1.
        assertEquals(ShadowData(2, -3, 1, Color.Black.value.toLong(), 0.9f), parseTextShadow("2 -3 0 rgb(0 0 0)"))
    }

    @Test
    fun smartTextPlaceholders() {
        val sku = NamiSKU("monthly", "com.evlato.monthly", NamiSKUType.SUBSCRIPTION, name = "Monthly")
        val state = InitialState(null, null, mapOf("g-1" to "monthly"), "g-1", null, termsAccepted = true)
        val skuVariables = mapOf("monthly" to mapOf<String, Any?>("badge" to "Best value", "badge0" to "Save 20%"))
        val attributes = mapOf("a" to mapOf("a" to "inner"))
        fun expand(text: String) = text.expandTemplate(sku, listOf(sku), attributes, state, null, skuVariables)
        assertEquals("Monthly: Best value", expand("Monthly: \${sku.badge}"))
        assertEquals("Save 20%", expand("\${sku.badge0}"))
        // A path walks down to its last name, even where a name repeats.
        assertEquals("inner", expand("\${context.a.a}"))
        // A text with a SKU value that can't be filled (no store details here) is left out whole.
        assertEquals("", expand("Monthly: \${sku.price}"))
        assertEquals("g-1 monthly true", expand("\${state.currentGroupId} \${ state.selectedProducts.g-1 } \${state.termsAccepted}"))
        // A variable of no known object reads as its own name.
        assertEquals("Hi friend.name", expand("Hi \${friend.name}"))
    }

    @Test
    fun anOverrideSetsAnAlignment() {
        assertEquals(ContentAlignment.LEFT, ContainerComponent(null).overwrite(mapOf("alignment" to "left")).alignment)
    }
}
