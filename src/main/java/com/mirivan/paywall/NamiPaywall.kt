package com.mirivan.paywall

import android.graphics.Bitmap
import com.mirivan.paywall.model.NamedEntity

/**
 * A paywall of the older, non-component kinds, ready to show: texts with their placeholders
 * filled, its background and its SKUs.
 */
data class NamiPaywall(
    val paywallId: String,
    override val name: String?,
    val paywallType: String,
    val paywallBackgroundImage: Bitmap?,
    val backgroundImageUrl: String?,
    val backgroundImageLocalPath: String?,
    val title: String?,
    val subTitle: String?,
    val legalCitations: LegalCitations?,
    val displayOptions: PaywallDisplayOptions?,
    val titleTemplate: String?,
    val customValues: Map<String, Any>?,
    val styleData: Map<String, Any>?,
    val namiSkus: List<NamiSKU>,
    val localeConfig: NamiLocaleConfig,
) : NamedEntity {
    override val id: String get() = paywallId
}
