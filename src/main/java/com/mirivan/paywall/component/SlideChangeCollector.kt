/*
 * Turns each page index emitted by a flow into a slide map and shares it through a mutable
 * reference and the initial state, then fires the carousel's change actions.
 */
package com.mirivan.paywall.component

import com.mirivan.api.model.component.CarouselContainerComponent
import com.mirivan.api.model.component.custom.UserAction
import com.mirivan.api.model.paywall.InitialState
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.component.utils.invokeAction

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * On every page change, records the slide shown on that page as the active slide
 * and runs the carousel's onChange actions.
 */
class SlideChangeCollector(
    private val slideId: String?,
    private val activeSlide: Ref.ObjectRef<Map<String, Any>?>,
    private val slides: List<Map<String, Any>>,
    private val onAction: Function5<UserAction, NamiSKU?, String?, String?, String?, Unit>,
    private val component: CarouselContainerComponent,
    private val pageSlides: List<Map<String, Any>>,
    private val initialState: InitialState?,
) : FlowCollector<Int> {
    override suspend fun emit(page: Int) {
        // Without a slide id nothing happens, not even the onChange actions.
        if (this.slideId != null) {
            // Slides are matched by map equality, so the first slide with equal entries wins and
            // no match stores null; page must be a valid index into pageSlides, or get throws.
            this.activeSlide.element =
                this.slides.find { slide -> slide == this.pageSlides[page] }
            val current = this.activeSlide.element
            // When nothing matched, the shared reference is cleared but the initial state keeps
            // its previous active slide.
            if (current != null) {
                this.initialState?.activeSlide = current
            }
            // The change actions run even when no slide matched, with null passed for the three
            // string arguments.
            invokeAction(onAction, component.onChange, null, null, null)
        }
    }
}
