package com.valsafen.android.internal.player

import android.content.Context

import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.c1.NetworkClient
import com.valsafen.android.internal.theolive.ContentPlayerType
import com.valsafen.android.internal.n2.LifecycleManager
import com.valsafen.android.internal.p2.ViewsHolder

/**
 * Makes content players of one contentPlayerType. createPlayer is given no source, so whether a
 * source suits this factory must be checked through canPlaySource before a player is created.
 */
interface ContentPlayerFactory {

    /**
     * The content player type this factory supports.
     */
    val contentPlayerType : ContentPlayerType

    /**
     * Check if the factory supports creating a content player for the given source.
     */
    fun canPlaySource(source: SourceDescription): Boolean

    /**
     * Create the content player for the given config.
     */
    fun createPlayer(
        context: Context,
        viewsHolder: ViewsHolder,
        config: ValsaFenConfig,
        lifecycleManager: LifecycleManager,
        network: NetworkClient
    ): ContentPlayer
}
