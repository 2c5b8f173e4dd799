/*
 * Data class holding a component paywall's identity, optional template, SKU menu groups and fonts
 * keyed by name; its empty companion lets companion extensions be declared.
 */
package com.mirivan.paywall.model

import com.mirivan.api.model.CustomFont
import com.mirivan.api.model.Template
import com.mirivan.paywall.SkuMenu

data class NamiComponentPaywall constructor(
    override val id: String,
    val type: String,
    override val name: String?,
    val template: Template?,
    val namiSkuGroups: List<SkuMenu>,
    val fonts: Map<String, CustomFont>?
) : NamedEntity {
    companion object
}
