/*
 * Builds a composable modifier extension that adds a graphics layer whose vertical scale comes
 * from PagerScaleLayerBlock, given the pager state, page index and carousel settings.
 */
package com.mirivan.paywall.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

import com.google.accompanist.pager.PagerState
import com.mirivan.api.model.component.CarouselContainerComponent

/**
 * The pager is read inside the layer block, so scrolling updates the layer at draw time.
 */
fun PagerScaleGraphicsLayerModifier(
    pagerState: PagerState,
    pageIndex: Int,
    component: CarouselContainerComponent,
): @Composable Modifier.() -> Modifier = {
    graphicsLayer(
        PagerScaleLayerBlock(pagerState, pageIndex, component)
    )
}
