/*
 * Models the creator and linked paywalls that Moshi reads from the server's JSON. Most fields have
 * defaults, so a reply without them still parses, with empty images and text. publicId falls back
 * to id, and paywallType, which Moshi skips, stays CREATOR unless set in code. The nested classes
 * group the background images, the text block and the localized labels.
 */
package com.mirivan.api.model

import com.mirivan.api.model.paywall.ProductGroup
import com.mirivan.paywall.LegalCitations
import com.mirivan.paywall.PaywallDisplayOptions
import com.squareup.moshi.Json

/**
 * A paywall of the older, non-component kinds (made in the creator, or linked).
 */
data class Paywall(
    @Json(name = "id") override val id: String,
    @Json(name = "name") override val name: String?,
    @Json(name = "status") override val status: PaywallStatus = PaywallStatus.PUBLISHED,
    @Json(ignore = true) override val paywallType: PaywallType = PaywallType.CREATOR,
    @Json(name = "sku_menus") override val productGroups: List<ProductGroup>? = null,
    @Json(name = "public_id") val publicId: String = id,
    @Json(name = "background_image") val backgroundImage: BackgroundImage = BackgroundImage(),
    @Json(name = "background_images") val backgroundImages: BackgroundImages = BackgroundImages(),
    @Json(name = "text_block") val textBlock: TextBlock = TextBlock(),
    @Json(name = "legal_citations") val legalCitations: LegalCitations? = null,
    @Json(name = "display_options") val displayOptions: PaywallDisplayOptions? = null,
    @Json(name = "title_template") val titleTemplate: String? = null,
    @Json(name = "style_data") val styleData: Map<String, Any>? = null,
    @Json(name = "locale_config") val localeConfig: LocaleConfig? = null,
) : Paywall2() {
    /**
     * One background image, by its remote URL and its local path; the default has both null.
     */
    data class BackgroundImage(
        @Json(name = "url") val imageUrl: String? = null,
        @Json(name = "local_path") val imageLocalPath: String? = null,
    )

    /**
     * Background images for each form factor, under the JSON's phone and tablet keys.
     */
    data class BackgroundImages(
        @Json(name = "phone") val phone: String? = null,
        @Json(name = "tablet") val tablet: String? = null,
    )

    /**
     * The headline and subheadline, plus the server's custom_values map of further values.
     */
    data class TextBlock(
        @Json(name = "headline") val headline: String? = null,
        @Json(name = "subheadline") val subheadline: String? = null,
        @Json(name = "custom_values") val customValues: Map<String, Any>? = null,
    )

    /**
     * Localized labels for the paywall's close, sign-in, restore and legal-terms controls, each
     * null when absent.
     */
    data class LocaleConfig(
        @Json(name = "close") val close: String? = null,
        @Json(name = "sign_in") val signIn: String? = null,
        @Json(name = "restore_purchases") val restorePurchases: String? = null,
        @Json(name = "terms_label") val termsLabel: String? = null,
        @Json(name = "privacy_label") val privacyLabel: String? = null,
        @Json(name = "show_terms_text") val showTermsText: String? = null,
        @Json(name = "hide_terms_text") val hideTermsText: String? = null,
    )
}
