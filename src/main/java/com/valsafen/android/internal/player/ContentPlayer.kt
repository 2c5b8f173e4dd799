package com.valsafen.android.internal.player

import android.view.Surface

import com.valsafen.android.api.Integration
import com.valsafen.android.api.IntegrationType
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.event.player.PlayerEvent
import com.valsafen.android.api.player.RenderingTarget
import com.valsafen.android.core.player.BasicContentPlayer
import com.valsafen.android.internal.event.EventDispatcherWithAll
import com.valsafen.android.internal.p1.ComposeChangeFlags
import com.valsafen.android.internal.p1.VideoTracks
import com.valsafen.android.internal.w1.TextTracks

/**
 * A Content player.
 */
interface ContentPlayer : BasicContentPlayer, EventDispatcherWithAll<PlayerEvent<*>> {

    /**
     * The video tracks of this player.
     */
    val videoTracks: VideoTracks

    /**
    The audio tracks of this player.
     */
    val audioTracks: ComposeChangeFlags

    /**
    The text tracks of this player.
     */
    val textTracks: TextTracks

    /**
     * The rendering target of this player.
     */
    var renderingTarget: RenderingTarget

    /**
     * Get an integration by type
     */
    fun getIntegration(integrationType: IntegrationType): Integration?

    /**
     * Add an integration to the player
     */
    fun addIntegration(integration: Integration)

    /**
     * Remove an integration from the player
     */
    fun removeIntegration(integration: Integration)

    /**
     * Set to use custom surface.
     */
    fun setCustomSurface(surface: Surface, width: Int, height: Int)

    /**
     * Invalidates the player.
     */
    fun invalidatePlayer(exception: ValsaFenException)

    /**
     * Check if player is invalid.
     */
    val isInvalid: Boolean
}
