/*
 * Supplies a shared loading slot for Coil's subcompose image. While the image loads, a light-grey
 * circular progress spinner is shown in a box that fills the available space.
 */
package com.mirivan.paywall.component.utils

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

object LoadingIndicatorHolder {

    val loadingIndicator: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ){
            // The spinner's own align(Center) overrides the box's TopStart content alignment, so
            // it sits in the middle.
            CircularProgressIndicator(
                modifier = Modifier
                    .align(Alignment.Center),
                color = Color.LightGray
            )
        }
    }

}
