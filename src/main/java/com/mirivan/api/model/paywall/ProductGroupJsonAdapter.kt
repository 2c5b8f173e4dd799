/*
 * Reads and writes ProductGroup as a JSON object with keys id, products and ref, matching each key
 * by its index in options and skipping any other key. fromJson gathers values into locals and
 * builds the object only after the closing brace, so ref is checked at the end. toJson writes the
 * three keys in the same order.
 */
package com.mirivan.api.model.paywall

import com.mirivan.api.model.PaywallSKU
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class ProductGroupJsonAdapter(moshi: Moshi) : JsonAdapter<ProductGroup>() {
  private val options: JsonReader.Options = JsonReader.Options.of(
    "id",
    "products",
    "ref"
  )

  private val idAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "id")

  private val productsAdapter: JsonAdapter<List<PaywallSKU?>?> = moshi.adapter(Types.newParameterizedType(
      MutableList::class.java, PaywallSKU::class.java), emptySet(), "products")

  private val refAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "ref")

  override fun fromJson(reader: JsonReader): ProductGroup {
    var id: String? = null
    var products: List<PaywallSKU?>? = null
    var ref: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> id = idAdapter.fromJson(reader)
        1 -> products = productsAdapter.fromJson(reader)
        // An explicit JSON null for ref fails here with unexpectedNull, while a missing ref is
        // caught only after the loop, with missingProperty.
        2 -> ref = refAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ref", "ref", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For example, {"id":"g1"} leaves ref null and throws missingProperty, while {"ref":"r","x":1}
    // gives ProductGroup(id=null, products=null, ref=r) with x skipped.
    return ProductGroup(
      id = id,
      products = products as List<PaywallSKU>?,
      ref = ref ?: throw Util.missingProperty("ref", "ref", reader)
    )
  }

  /**
   * A null value is rejected; wrap the adapter with nullSafe to write one.
   */
  override fun toJson(writer: JsonWriter, value_: ProductGroup?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    idAdapter.toJson(writer, value_.id)

    writer.name("products")
    productsAdapter.toJson(writer, value_.products)

    writer.name("ref")
    refAdapter.toJson(writer, value_.ref)

    writer.endObject()
  }

  override fun toString(): String = buildString(34) {
    append("GeneratedJsonAdapter(ProductGroup)")
  }
}
