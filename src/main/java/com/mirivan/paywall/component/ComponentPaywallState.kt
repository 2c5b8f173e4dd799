/*
 * Immutable snapshot of a component paywall screen: the paywall, its initial state, products and
 * menus, campaign identifiers, navigation target and loader flags, with defaults so an empty state
 * can exist before loading.
 */
package com.mirivan.paywall.component

import com.mirivan.api.model.paywall.InitialState
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.SkuMenu
import com.mirivan.paywall.VideoPaywallPlayer
import com.mirivan.paywall.model.NamiComponentPaywall

/**
 * copy() keeps the same VideoPaywallPlayer reference, so only a state built with the default
 * creates a new player.
 */
internal data class ComponentPaywallState(
    val paywall: NamiComponentPaywall? = null,
    val initialState: InitialState? = null,
    val skus: List<NamiSKU> = listOf(),
    val skuMenus: List<SkuMenu> = listOf(),
    val campaignId: String? = null,
    val campaignLabel: String? = null,
    val screenToNavigate: String? = null,
    val showButtonLoader: Boolean = false,
    val previousGroupId: String? = null,
    val paywallVideoManager: VideoPaywallPlayer = VideoPaywallPlayer(),
)
