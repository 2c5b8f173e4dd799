/*
 * Effect body that turns the current video player state into a paywall video action. When an
 * action applies, it sends that action to the activity together with the metadata returned by the
 * paywall video manager.
 */
package com.mirivan.paywall.component

import androidx.compose.runtime.State
import com.mirivan.paywall.PlayerState
import com.mirivan.paywall.model.NamiPaywallAction
import kotlinx.coroutines.CoroutineScope

internal class VideoActionDispatcher(
    private val `$viewState`: ComponentPaywallState,
    private val `$activity`: ComponentPaywallBaseActivity,
    private val `$playerState$delegate`: State<PlayerState>
) : suspend (CoroutineScope) -> Unit {
     override suspend fun invoke(
         coroutineScope: CoroutineScope
     ) {
         // Each listed player state maps to one action, and any other state yields null. In that
         // case no event is sent, although the metadata is still fetched.
         val videoAction = when (`$playerState$delegate`.value) {
             PlayerState.PLAYING -> NamiPaywallAction.NAMI_VIDEO_STARTED
             PlayerState.PAUSED -> NamiPaywallAction.NAMI_VIDEO_PAUSED
             PlayerState.ENDED -> NamiPaywallAction.NAMI_VIDEO_ENDED
             PlayerState.CHANGED -> NamiPaywallAction.NAMI_VIDEO_CHANGED
             PlayerState.CUED -> NamiPaywallAction.NAMI_VIDEO_RESUMED
             else -> null
         }
         val media = `$viewState`.paywallVideoManager.getVideoMetadata()
         videoAction?.let {
             `$activity`.sendPaywallEvent(it, media)
         }
     }
}
