/*
 * Converts NamiAmazonProductList to and from a JSON object whose single known key, "products",
 * holds the product array. The array is handed to a list adapter built once from the Moshi
 * instance, and unknown keys are skipped.
 */
package com.mirivan.api.model.namiamazonproducts

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class NamiAmazonProductListJsonAdapter(
  moshi: Moshi
) : JsonAdapter<NamiAmazonProductList>() {
  private val options: JsonReader.Options = JsonReader.Options.of("products")

  /**
   * The parameterized type makes Moshi supply a List adapter that reads each element as a
   * NamiAmazonProduct, so one bad element fails the whole list.
   */
  private val productListAdapter: JsonAdapter<List<NamiAmazonProduct>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, NamiAmazonProduct::class.java),
      emptySet(), "productList")

  override fun fromJson(reader: JsonReader): NamiAmazonProductList? {
    var productList: List<NamiAmazonProduct>? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // Errors name both the property (productList) and the JSON key (products). An empty array
        // is accepted and yields an empty list.
        0 -> productList = productListAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "productList", "products", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return NamiAmazonProductList(
        productList = productList ?: throw Util.missingProperty("productList", "products", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: NamiAmazonProductList?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("products")
    productListAdapter.toJson(writer, value.productList)
    writer.endObject()
  }

  /**
   * 43 is exactly 21 + 21 + 1 characters: the prefix, the class name and the closing parenthesis.
   */
  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("NamiAmazonProductList").append(')')
    }
}
