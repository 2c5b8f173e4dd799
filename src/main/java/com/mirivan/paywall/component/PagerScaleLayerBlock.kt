/*
 * Layer block that shrinks a carousel page vertically unless it is the pager's current page,
 * easing every other page back toward full height as the scroll offset grows in either direction.
 */
package com.mirivan.paywall.component

import androidx.compose.ui.graphics.GraphicsLayerScope

import com.google.accompanist.pager.PagerState
import com.google.android.material.math.MathUtils
import com.mirivan.api.model.component.CarouselContainerComponent

import kotlin.math.abs

class PagerScaleLayerBlock(
    private val pagerState: PagerState,
    private val pageIndex: Int,
    private val component: CarouselContainerComponent,
) : Function1<GraphicsLayerScope, Unit> {
    override fun invoke(v: GraphicsLayerScope) {
        v.apply {
            val scale = if (this@PagerScaleLayerBlock.pagerState.currentPage == this@PagerScaleLayerBlock.pageIndex) {
                1.0f
            } else {
                // A non-current page starts at the component's inactive scale, 0.9 when unset, and
                // interpolates toward 1 by the offset's magnitude: offset -0.5 gives 0.9 + 0.5 ×
                // 0.1 = 0.95.
                val scale = this@PagerScaleLayerBlock.component.inactiveSlideScale?.toFloat() ?: 0.9f
                MathUtils.lerp(
                    scale,
                    1.0f,
                    abs(this@PagerScaleLayerBlock.pagerState.currentPageOffset),
                )
            }
            // Only the vertical axis is scaled here; scaleX is left as the layer has it.
            scaleY = scale
        }
    }
}
