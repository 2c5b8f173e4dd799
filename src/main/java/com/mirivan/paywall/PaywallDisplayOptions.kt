package com.mirivan.paywall

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Data class describing various options to be applied to the controls of the Nami Paywall UI
 *
 * @property restoreControl if true, a restore button will be shown on the paywall, false otherwise
 * @property signInControl if true, a sign-in control will be shown on the paywall, false otherwise
 * @property useBottomOverlay if true, the paywall will use a box below the entire visible pane of the paywall
 * @property scrollableRegionSize specifies the use of the scrollable box and the size of the scrollable box
 * @property shouldShowNamiPurchaseSuccessMessage if true, a Nami Purchase Success message will be shown on the paywall
 * @property showSkusInScrollableRegion if true, the SKUs on the paywall will be displayed in a scrollable region
 * @property allowClosing when true allows the paywall to be dismissed
 */
@JsonClass(generateAdapter = true)
data class PaywallDisplayOptions(
    @Json(name = "allow_closing") val allowClosing: Boolean,
    @Json(name = "restore_control") val restoreControl: Boolean,
    @Json(name = "sign_in_control") val signInControl: Boolean,
    @Json(name = "use_bottom_overlay") val useBottomOverlay: Boolean,
    @Json(name = "scrollable_region_size") val scrollableRegionSize: String,
    @Json(name = "show_nami_purchase_success_message") val shouldShowNamiPurchaseSuccessMessage: Boolean,
    @Json(name = "skus_in_scrollable_region") val showSkusInScrollableRegion: Boolean
    )
