package com.mirivan.api.model.component.custom;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonClass;

@JsonClass(generateAdapter = false)
public enum PaywallAction {

    /**
     * Nami pre-defined action which will dismiss the current paywall
     */
    @Json(name = "namiClosePaywall")
    NAMI_CLOSE_PAYWALL,

    /**
     * Nami pre-defined action which will trigger a restore purchases for current user
     */
    @Json(name = "namiRestorePurchases")
    NAMI_RESTORE_PURCHASES,

    /**
     * Nami pre-defined action will start the current account sign-in flow
     */
    @Json(name = "namiSignIn")
    NAMI_SIGN_IN,

    /**
     * Nami pre-defined action which will initiate a Nami Deep Link
     */
    @Json(name = "namiDeeplink")
    NAMI_DEEP_LINK,

    /**
     * Nami pre-defined action which will purchase a specific sku
     */
    @Json(name = "namiBuySKU")
    NAMI_BUY_SKU,

    /**
     * Nami pre-defined action for the assignment of one or more states for a screen
     */
    @Json(name = "setState")
    SET_STATE,

    /**
     * Nami pre-defined action which will select a specific sku to be bought
     */
    @Json(name = "namiSelectSKU")
    NAMI_SELECT_SKU,

    /**
     * Nami pre-defined action which will purchase a previously selected sku
     */
    @Json(name = "namiPurchaseSelectedSKU")
    NAMI_PURCHASE_SELECTED_SKU,

    /**
     * Nami pre-defined action which move the currently displayed screen to the specified resulting screen
     */
    @Json(name = "namiNavigateToScreen")
    NAMI_NAVIGATE_TO_SCREEN,

    /**
     * Nami pre-defined action which will cause the campaign to re-fetch attached products, purchases and
     * entitlements
     */
    @Json(name = "namiReloadProducts")
    NAMI_RELOAD_PRODUCTS,

    /**
     * Opening and closing a drawer are two separate values; there is no toggle action.
     */
    @Json(name = "namiCollapsibleDrawerOpen")
    NAMI_COLLAPSIBLE_DRAWER_OPEN,

    @Json(name = "namiCollapsibleDrawerClose")
    NAMI_COLLAPSIBLE_DRAWER_CLOSE,

    /// Media player actions
    @Json(name = "namiPlayVideo")
    NAMI_PLAY_VIDEO,

    /**
     * Play and pause, and mute and unmute, are separate values rather than one action with a flag.
     */
    @Json(name = "namiPauseVideo")
    NAMI_PAUSE_VIDEO,

    @Json(name = "namiMuteVideo")
    NAMI_MUTE_VIDEO,

    @Json(name = "namiUnmuteVideo")
    NAMI_UNMUTE_VIDEO,

    // MARK: - Fallback

    /**
     * Fallback value for unsupported or missing actions
     */
    @Json(name = "")
    UNSUPPORTED

}
