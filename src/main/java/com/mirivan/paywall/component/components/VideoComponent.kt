/*
 * Shows a paywall video inside a Compose layout through an ExoPlayer StyledPlayerView whose player
 * is held by a shared VideoPaywallPlayer. One LaunchedEffect merges conditional attributes into
 * the component, expands its URL template and copies the playback settings onto the manager. A
 * second effect, keyed on the resulting URL, asks the manager to load it. While the manager
 * reports IDLE or LOADING, a fallback image or progress drawable is emitted with the same
 * modifier. A DisposableEffect keeps a lifecycle observer attached to the current lifecycle for as
 * long as the composable stays in the composition.
 */
package com.mirivan.paywall.component.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.google.android.exoplayer2.Player.REPEAT_MODE_ALL
import com.google.android.exoplayer2.Player.REPEAT_MODE_OFF
import com.google.android.exoplayer2.Player.REPEAT_MODE_ONE
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.mirivan.R
import com.mirivan.api.model.component.VideoComponent
import com.mirivan.api.model.component.custom.ImageFitCompat
import com.mirivan.api.model.component.custom.ImageFitMapper
import com.mirivan.api.model.component.custom.expandTemplate
import com.mirivan.api.model.paywall.InitialState
import com.mirivan.paywall.NamiPaywallManager
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.PlayerState
import com.mirivan.paywall.SkuMenu
import com.mirivan.paywall.VideoPaywallPlayer
import com.mirivan.paywall.component.ConditionalModifiers
import com.mirivan.paywall.component.utils.UiUtils
import com.mirivan.paywall.model.PaywallLaunchContext

/**
 * focused is only forwarded to the padding and modifier helpers, while the remaining context
 * parameters feed condition merging, template expansion and aspect-ratio resolution.
 */
@Composable
internal fun VideoComponent(
    component: VideoComponent,
    focused: Boolean,
    sku: NamiSKU?,
    customData: Map<String, Any?>?,
    skus: List<NamiSKU>,
    componentStates: Map<String, Map<String, Any?>>?,
    initialState: InitialState?,
    launchContext: PaywallLaunchContext?,
    customFonts: Map<String, Any?>?,
    paywallPlayerManager: VideoPaywallPlayer,
    skuMenus: List<SkuMenu>,
    extraFlags: Map<String, Any?>? = null
) {
    val context = LocalContext.current
    val appSuppliedVideo = NamiPaywallManager.appSuppliedVideoState.collectAsState()
    // Starts as the raw, unexpanded template URL, so the load effect at the bottom first sees this
    // value until the effect below writes the expanded one.
    val url = remember { mutableStateOf(component.url) }

    // Re-resolve the component and its video URL when the app-supplied video or the component changes
    LaunchedEffect(key1 = appSuppliedVideo.value, key2 = component) {
        // The merged result is cast back to VideoComponent, which throws ClassCastException if the
        // helper ever returns another component type.
        val updatedVideoComponent = UiUtils.mergeConditionAttributes(
            component = component,
            sku = sku,
            launchContext = launchContext,
            initialState = initialState,
            skuMenus = skuMenus,
            customData = customData,
            skus = skus,
            extraFlags = extraFlags
        ) as VideoComponent

        url.value = updatedVideoComponent.url.expandTemplate(
            sku = sku,
            skus = skus,
            attributes = customData,
            state = initialState,
            context = launchContext,
            skuVariables = componentStates,
            skuMenus = skuMenus
        )

        val videoTitle = updatedVideoComponent.title
        val videoId = updatedVideoComponent.id

        // Absent flags default to unmuted, not looping and autoplaying.
        val mute = updatedVideoComponent.mute ?: false
        var looping = updatedVideoComponent.loopVideo ?: false
        val autoPlay = updatedVideoComponent.autoplayVideo ?: true

        paywallPlayerManager.context = context
        paywallPlayerManager.videoTitle = videoTitle
        paywallPlayerManager.videoId = videoId
        paywallPlayerManager.showControls = mute
        paywallPlayerManager.looping = looping
        paywallPlayerManager.autoPlay = autoPlay
        // muted is a state holder, so writing its value lets observers of the manager react,
        // unlike the plain property writes above.
        paywallPlayerManager.muted.value = mute

    }

    // Computed from the unmerged component, so conditional attribute overrides do not affect the
    // resize mode.
    val resizeMode = ImageFitCompat.getImageFitCompatMode(component.imageCropping, component.width, component.height)

    // Reuses the manager's existing player across recompositions and creates one only when none
    // exists yet.
    val player = paywallPlayerManager.player ?: paywallPlayerManager.initPlayer(context)

    val playerState = paywallPlayerManager.playbackState.collectAsState()

    // Built inside out: fillMaxSize only when neither height nor width is set, then padding, then
    // the component modifier, then an aspectRatio modifier appended only when aspectRatio is
    // present.
    val currentModifier = ConditionalModifiers.conditional(
        UiUtils.applyComponentModifier(
            UiUtils.setPadding(
                // if we were supplied a height or width, let's not fill the max size!
                ConditionalModifiers.conditional(
                    Modifier,
                    (component.height == null && component.width == null),
                    null,
                    { fillMaxSize() }
                ),
                focused,
                component
            ), focused, component, sku, skus, customData, initialState,
            launchContext, componentStates, skuMenus
        ),
        (component.aspectRatio != null),
        null,
        {
            val ratio = UiUtils.resolveDoubleValue(
                component.aspectRatio, sku, skus, customData, initialState,
                launchContext, componentStates, customFonts, skuMenus
            )
            // Throws if the ratio resolves to null even though aspectRatio itself was non-null.
            aspectRatio(ratio!!.toFloat())
        }
    )

    // The factory runs only when the view is first created and there is no update block, so later
    // component changes do not reapply these player settings.
    AndroidView(
        modifier = currentModifier,
        factory = {

            val playerView = StyledPlayerView(context).apply {
                this.player = player
                this.resizeMode = resizeMode
            }

            player.repeatMode = REPEAT_MODE_ONE

            // Starts player muted, if requested
            if (component.mute == true) {
                // Volume is only forced to zero here and is never raised back when mute is false.
                player.volume = 0.0f
            }

            // Enables the looping
            if (component.loopVideo == true) {
                // This overrides the REPEAT_MODE_ONE set just above, so only ALL or OFF remains in
                // effect.
                player.repeatMode = REPEAT_MODE_ALL
            } else {
                player.repeatMode = REPEAT_MODE_OFF
            }

            // Hides the built-in controller for "none" or "custom" controls
            if ((component.controlsType == "none") || (component.controlsType == "custom")) {
                // Any other controlsType value keeps StyledPlayerView's default controller.
                playerView.useController = false
            }
            playerView
        }
    )

    // While the player is idle or loading, show the fallback image or a progress indicator
    if ((playerState.value == PlayerState.IDLE) || (playerState.value == PlayerState.LOADING)) {
        // Emitted after the player view with the same modifier, so it takes the same size and
        // constraints as the video.
        Box(
            contentAlignment = Alignment.Center,
            modifier = currentModifier
        ) {
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier.fillMaxSize()
            ) {

                // Uses the same cropping setting as the resize mode above, so the placeholder
                // scales like the video would.
                val imageFit = ImageFitMapper.toContentScale(component.imageCropping)

                if (component.fallbackImage != null) {
                    AsyncImage(
                        model = ImageRequest.Builder(context).data(component.fallbackImage).build(),
                        contentDescription = "Video Not Available",
                        modifier = Modifier.fillMaxSize(),
                        alignment = Alignment.Center,
                        contentScale = imageFit,
                    )
                } else {
                    // Without a fallback image, a fixed 48dp indicator is centered in the space.
                    Image(
                        painter = painterResource(R.drawable.nami_process_indicator),
                        contentDescription = "Video Not Available",
                        modifier = Modifier.size(48.dp),
                        alignment = Alignment.Center,
                        contentScale = imageFit
                    )
                }
            }
        }
    }

    // set the lifecycle observer on the player
    val lifecycleOwner = rememberUpdatedState(LocalLifecycleOwner.current)

    // Keyed on Unit, so the observer is registered once with the lifecycle read at that moment,
    // even if the owner changes later.
    DisposableEffect(Unit) {
        val videoStateObserver = VideoLifecycleObserver(paywallPlayerManager)
        val lifecycle = lifecycleOwner.value.lifecycle
        lifecycle.addObserver(videoStateObserver)

        onDispose {
            // Detaching on dispose keeps the lifecycle from holding the observer and manager after
            // the video leaves the composition.
            lifecycle.removeObserver(videoStateObserver)
        }
    }

    // Reruns only when the URL string changes, so re-expanding to an equal URL does not reload the
    // video.
    LaunchedEffect(key1 = url.value) {
        // Load the video for the current URL
        paywallPlayerManager.loadVideo(url.value)
    }

}
