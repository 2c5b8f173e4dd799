/*
 * A Moshi-mapped PRODUCT_CONTAINER paywall component that pairs a SelectionMode and a subset group
 * name with three optional child lists: base, featured and general components. Only spacing has a
 * default, which is null.
 */
package com.mirivan.api.model.component

import com.mirivan.api.model.component.custom.ComponentType
import com.mirivan.api.model.component.custom.SelectionMode
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ProductContainerComponent(
    @Json(name = "products")                    val products: SelectionMode?,
    @Json(name = "subsetGroup")                 val subsetGroup: String?,
    @Json(name = "spacing")                     val spacing: Int?   = null,
    @Json(name = "productBaseComponents")       val productBaseComponents: List<BasePaywallComponent>?,
    @Json(name = "productFeaturedComponents")   val productFeaturedComponents: List<BasePaywallComponent>?,
    @Json(name = "components")                  val components: List<BasePaywallComponent>?
): BasePaywallComponent(ComponentType.PRODUCT_CONTAINER){
        /**
         * copy() builds a new object whose products, lists and child components are the same
         * instances as in this component.
         */
        override fun uCopy(): BasePaywallComponent = copy()
    }
