/*
 * Maps internal paywall models to public types, choosing by runtime class. A Paywall gets
 * placeholder-filled text and default locale labels. A ComponentPaywall receives every SKU group.
 * Any other class becomes UnsupportedNamiPaywall. fetchSkuGroups supplies the groups: cached
 * pending-request groups come first, with product groups as a fallback. The object also holds
 * nullable paywall callbacks and an active flag.
 */
package com.mirivan.internal

import android.app.Activity
import android.graphics.Bitmap
import com.mirivan.Nami
import com.mirivan.api.model.ComponentPaywall
import com.mirivan.api.model.Paywall
import com.mirivan.api.model.Paywall2
import com.mirivan.api.model.backgroundImageUrl
import com.mirivan.api.model.paywall.ProductGroup
import com.mirivan.api.model.resolveProductGroups
import com.mirivan.paywall.LegalPlaceholderReplacer
import com.mirivan.paywall.NamiLocaleConfig
import com.mirivan.paywall.NamiPaywall
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.SkuGroupMapper
import com.mirivan.paywall.SkuMenu
import com.mirivan.paywall.replaceIndexedPlaceholders
import com.mirivan.paywall.model.NamedEntity
import com.mirivan.paywall.model.NamiComponentPaywall
import com.mirivan.paywall.model.NamiPaywallEvent
import com.mirivan.paywall.model.UnsupportedNamiPaywall
import com.mirivan.store.StoreState

/**
 * Converts internal paywall models into the public [NamiPaywall] /
 * [NamiComponentPaywall] types and resolves a paywall's SKU groups
 * (from the store cache, or from its product groups). Also holds the
 * paywall callbacks.
 */
internal object PaywallConverter {

    var onPaywallShown: ((Activity) -> Unit)? = null
    var onPaywallEvent: ((NamiPaywallEvent) -> Unit)? = null
    var onPaywallClosed: ((Activity) -> Unit)? = null
    var onPaywallDismissed: ((Activity) -> Unit)? = null
    var onSkuSelected: ((Activity, String) -> Unit)? = null
    var onSkuPurchased: ((Activity, NamiSKU) -> Unit)? = null
    var onRestoreResult: ((Boolean) -> Unit)? = null

    var isPaywallActive: Boolean = false

    fun toNamiPaywall(
        paywall: Paywall2,
        namiSkuGroups: List<SkuMenu>
    ): NamedEntity = when (paywall) {
        is Paywall -> {
            // A classic paywall uses only the first SKU group. Without any group, skus is empty
            // and placeholders are filled with no SKUs.
            val skuGroup = namiSkuGroups.firstOrNull()
            val skus = skuGroup?.let { SkuGroupMapper.toSkus(it) } ?: emptyList()
            NamiPaywall(
                paywallId = paywall.id,
                name = paywall.name,
                paywallType = paywall.paywallType.typeName(),
                paywallBackgroundImage = StoreState.images[paywall.backgroundImageUrl],
                backgroundImageUrl = paywall.backgroundImage.imageUrl,
                backgroundImageLocalPath = paywall.backgroundImage.imageLocalPath,
                title = paywall.textBlock.headline.replaceIndexedPlaceholders(skus),
                subTitle = paywall.textBlock.subheadline.replaceIndexedPlaceholders(skus),
                legalCitations = paywall.legalCitations?.let { citations ->
                    val clickWrapText = citations.clickWrapText?.let {
                        // Matches tokens such as ${legal.terms}. Here (legal) matches, (LEGAL)
                        // matches zero times, the dot matches any single character, and the
                        // letters and underscores up to the closing brace are handed to
                        // LegalPlaceholderReplacer. A missing clickWrapText becomes an empty
                        // string.
                        Regex("\\\$\\{(legal)*(LEGAL)*.([a-zA-Z\\_]*)\\}")
                            .replace(it, LegalPlaceholderReplacer(citations))
                    } ?: ""
                    // copy keeps every other citation field and swaps in only the replaced text.
                    citations.copy(clickWrapText = clickWrapText)
                },
                displayOptions = paywall.displayOptions,
                titleTemplate = paywall.legalCitations?.let { citations ->
                    paywall.titleTemplate.replaceIndexedPlaceholders(skus)?.let {
                        Regex("\\\$\\{(legal)*(LEGAL)*.([a-zA-Z\\_]*)\\}")
                            .replace(it, LegalPlaceholderReplacer(citations))
                    }
                },
                customValues = paywall.textBlock.customValues,
                styleData = paywall.styleData,
                namiSkus = skus,
                localeConfig = NamiLocaleConfig(
                    paywall.localeConfig?.close ?: "Close",
                    paywall.localeConfig?.signIn ?: "Sign In",
                    paywall.localeConfig?.restorePurchases ?: "Restore Purchases",
                    paywall.localeConfig?.termsLabel ?: "",
                    paywall.localeConfig?.privacyLabel ?: "",
                    paywall.localeConfig?.showTermsText ?: "Show Terms and Privacy Policy",
                    paywall.localeConfig?.hideTermsText ?: "Hide Terms and Privacy Policy"
                )
            )
        }

        is ComponentPaywall -> NamiComponentPaywall(
            id = paywall.id,
            type = paywall.paywallType.typeName(),
            name = paywall.name,
            template = paywall.template,
            namiSkuGroups = namiSkuGroups,
            fonts = paywall.customFonts
        )

        else -> UnsupportedNamiPaywall()
    }

    /**
     * Cached groups for this paywall id come first. An empty cached list counts as missing. In
     * development mode the groups are then built from this paywall's own product groups. Otherwise
     * the paywall is looked up by id in the purchase repository, and an empty list is returned if
     * it is not found.
     */
    fun Paywall2.fetchSkuGroups(): List<SkuMenu> {
        var namiSkuGroups = StoreState.pendingRequests[id] ?: emptyList()

        if (namiSkuGroups.isEmpty()) {
            if (Nami.refs.settings.developmentMode) {
                namiSkuGroups = resolveProductGroups().map { it.toSkuGroup() }
            } else {
                namiSkuGroups = Nami.refs.purchaseRepository.value.findPaywallById(id)?.resolveProductGroups()?.map { it.toSkuGroup() } ?: emptyList()
            }
        }

        return namiSkuGroups
    }

    private fun ProductGroup.toSkuGroup(): SkuMenu {
        // Products are keyed by skuId, so when two products share an id the later one wins. Null
        // products give an empty map.
        val skus = (products ?: emptyList()).associateBy(
            keySelector = { it.skuId },
            valueTransform = { NamiSKU.create(it, null, null) }
        )
        return SkuMenu(id, ref, skus)
    }
}
