package com.mirivan.api.model

import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.api.model.paywall.InitialState
import com.squareup.moshi.JsonClass

/**
 * A component paywall's layout: its header, content and footer components, its pages, initial
 * state and the capabilities it uses.
 */
@JsonClass(generateAdapter = true)
data class Template(
    val footer: List<BasePaywallComponent>?,
    val header: List<BasePaywallComponent>?,
    val contentContainer: BasePaywallComponent?,
    val backgroundContainer: BasePaywallComponent?,
    val skuContexts: Map<String, Any>?,
    val initialState: InitialState?,
    val displaySingleGroup: Boolean? = false,
    val paywallPages: List<PaywallPage>?,
    val capabilities: List<String> = emptyList(),
)

/**
 * One page of a multi-page paywall.
 */
data class PaywallPage(
    val name: String?,
    val id: String?,
    val route: String?,
    val background: BasePaywallComponent?,
    val header: List<BasePaywallComponent>?,
    val content: BasePaywallComponent?,
    val footer: List<BasePaywallComponent>?,
)
