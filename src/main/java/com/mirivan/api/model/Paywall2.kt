/*
 * Defines the paywall kinds and the base that every paywall model extends. The component kind
 * fixes its own type, while the base exposes status and product groups through plain functions as
 * well as properties.
 */
package com.mirivan.api.model

import com.mirivan.api.model.paywall.ProductGroup
import com.mirivan.paywall.model.PAYWALL_TYPE_COMPONENT
import com.mirivan.paywall.model.PAYWALL_TYPE_CREATOR
import com.mirivan.paywall.model.PAYWALL_TYPE_LINKED
import com.squareup.moshi.Json

/**
 * Each kind's JSON name and its typeName() are the same constant, so a kind written by its name
 * reads back as the same kind.
 */
enum class PaywallType(private val typeName: String) {
    @Json(name = PAYWALL_TYPE_CREATOR) CREATOR(PAYWALL_TYPE_CREATOR),
    @Json(name = PAYWALL_TYPE_LINKED) LINKED(PAYWALL_TYPE_LINKED),
    @Json(name = PAYWALL_TYPE_COMPONENT) COMPONENT(PAYWALL_TYPE_COMPONENT);

    fun typeName(): String = typeName
}

/**
 * A paywall from the server; "paywall_type" picks the subtype (see NamiContext's Moshi), which
 * is why no subtype reads or writes that key itself.
 */
abstract class Paywall2 {
    abstract val id: String
    abstract val name: String?
    abstract val status: PaywallStatus
    abstract val paywallType: PaywallType
    abstract val productGroups: List<ProductGroup>?

    fun status(): PaywallStatus = status

    fun productGroups(): List<ProductGroup>? = productGroups

    /**
     * Returns the same list as productGroups(), under another name.
     */
    fun skuGroups(): List<ProductGroup>? = productGroups
}

/**
 * A component paywall: a template of components, with its fonts.
 */
data class ComponentPaywall(
    @Json(name = "id") override val id: String,
    @Json(name = "name") override val name: String?,
    @Json(name = "status") override val status: PaywallStatus = PaywallStatus.PUBLISHED,
    @Json(name = "sku_menus") override val productGroups: List<ProductGroup>? = null,
    @Json(name = "template") val template: Template? = null,
    @Json(name = "fonts") val customFonts: Map<String, CustomFont>? = null,
) : Paywall2() {
    /**
     * Fixed rather than read, since paywall_type has already chosen this subtype.
     */
    override val paywallType: PaywallType get() = PaywallType.COMPONENT
}

/**
 * A font in a component paywall's fonts map, with its name and url.
 */
data class CustomFont(
    @Json(name = "id") val fontId: String?,
    @Json(name = "name") val name: String,
    @Json(name = "url") val url: String,
)
