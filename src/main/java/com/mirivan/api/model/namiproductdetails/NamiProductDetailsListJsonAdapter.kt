/*
 * Converts a JSON object holding a single "product_details" array to and from
 * NamiProductDetailsList, passing the list itself to an adapter obtained from Moshi. Reading
 * matches names against precomputed options and skips unknown keys. The array must be present and
 * non-null. Writing emits only that one key.
 */
package com.mirivan.api.model.namiproductdetails

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class NamiProductDetailsListJsonAdapter(moshi: Moshi) : JsonAdapter<NamiProductDetailsList>() {
  private val options: JsonReader.Options = JsonReader.Options.of("product_details")

  private val productDetailsAdapter: JsonAdapter<List<NamiProductDetails>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, NamiProductDetails::class.java),
      emptySet(), "productDetails")

  override fun fromJson(reader: JsonReader): NamiProductDetailsList {
    var productDetails: List<NamiProductDetails>? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns 0 for "product_details" and -1 for any other name, so extra keys in the
      // payload are skipped instead of causing a failure.
      when (reader.selectName(options)) {
        0 -> productDetails =
            productDetailsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("productDetails",
                "product_details", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If the key never appeared, productDetails is still null and this throws, but only after the
    // whole object has been consumed.
    return NamiProductDetailsList(
        productDetails = productDetails ?: throw Util.missingProperty("productDetails", "product_details",
            reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: NamiProductDetailsList?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in " +
          ".nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("product_details")
    productDetailsAdapter.toJson(writer, value_.productDetails)
    writer.endObject()
  }

  override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("NamiProductDetailsList").append(')')
  }
}
