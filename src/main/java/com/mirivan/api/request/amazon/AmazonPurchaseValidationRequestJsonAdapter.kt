/*
 * Converts AmazonPurchaseValidationRequest to and from a JSON object with Moshi's streaming reader
 * and writer. Reading walks the object's names and matches each one against a fixed option table.
 * Matched values are decoded through one shared nullable string adapter. Writing emits all five
 * keys in a fixed order.
 */
package com.mirivan.api.request.amazon

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import java.io.IOException

internal class AmazonPurchaseValidationRequestJsonAdapter(moshi: Moshi) :
    JsonAdapter<AmazonPurchaseValidationRequest>() {
  /**
   * The positions here are the indices that selectName returns, so the when branches in fromJson
   * depend on this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("localized_price",
      "marketplace_country", "purchase_env", "receipt_id", "user_id")
  /**
   * One nullable String adapter serves all five fields, since every field has the same type.
   */
  private val stringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "localizedPrice")

  /**
   * Capacity 53 is the exact length of the result: 21 for the prefix, 31 for the class name and 1
   * for the closing parenthesis.
   */
  override fun toString(): String = buildString(53) {
      append("GeneratedJsonAdapter(").append("AmazonPurchaseValidationRequest").append(')')
    }

  @Throws(IOException::class)
  override fun fromJson(reader: JsonReader): AmazonPurchaseValidationRequest {
    // Each field starts as null, so a key missing from the input yields null rather than an error;
    // a repeated key keeps its last value.
    var localizedPrice: String? = null
    var marketplaceCountry: String? = null
    var purchaseEnv: String? = null
    var receiptId: String? = null
    var userId: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> localizedPrice = stringAdapter.fromJson(reader)
        1 -> marketplaceCountry = stringAdapter.fromJson(reader)
        2 -> purchaseEnv = stringAdapter.fromJson(reader)
        3 -> receiptId = stringAdapter.fromJson(reader)
        4 -> userId = stringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping both the name and the whole value, including any nested object or array,
          // keeps the reader on the next name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return AmazonPurchaseValidationRequest(
        localizedPrice = localizedPrice,
        marketplaceCountry = marketplaceCountry,
        purchaseEnv = purchaseEnv,
        receiptId = receiptId,
        userId = userId
    )
  }

  @Throws(IOException::class)
  override fun toJson(writer: JsonWriter, value: AmazonPurchaseValidationRequest?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Null field values still go to the writer, which by Moshi's default omits that name and null
    // pair unless serializeNulls is enabled.
    writer.beginObject()
    writer.name("localized_price")
    stringAdapter.toJson(writer, value.localizedPrice)
    writer.name("marketplace_country")
    stringAdapter.toJson(writer, value.marketplaceCountry)
    writer.name("purchase_env")
    stringAdapter.toJson(writer, value.purchaseEnv)
    writer.name("receipt_id")
    stringAdapter.toJson(writer, value.receiptId)
    writer.name("user_id")
    stringAdapter.toJson(writer, value.userId)
    writer.endObject()
  }
}
