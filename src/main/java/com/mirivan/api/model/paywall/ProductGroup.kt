/*
 * Holds one product group decoded from JSON, with an optional id and product list and a required
 * ref; toString renders it as ProductGroup(id=…, products=…, ref=…).
 */
package com.mirivan.api.model.paywall

import com.mirivan.api.model.PaywallSKU
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ProductGroup(
  @Json(name = "id")
  val id: String?,
  @Json(name = "products")
  val products: List<PaywallSKU>?,
  @Json(name = "ref")
  val ref: String,
) {
  override fun toString(): String = buildString(34) {
    append("ProductGroup").append('(')
    append("id=").append(this@ProductGroup.id).append(',').append(' ')
    append("products=").append(this@ProductGroup.products).append(',').append(' ')
    append("ref=").append(this@ProductGroup.ref)
    append(')')
  }
}
