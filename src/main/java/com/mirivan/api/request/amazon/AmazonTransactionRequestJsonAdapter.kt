/*
 * Converts AmazonTransactionRequest to and from a JSON object of eight string fields using Moshi's
 * streaming API. fromJson reads names in any order and stores each known one by its index in the
 * option table. It skips names it does not recognise. toJson writes every key in declaration order
 * through the same shared string adapter.
 */
package com.mirivan.api.request.amazon

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import java.io.IOException

internal class AmazonTransactionRequestJsonAdapter(moshi: Moshi) :
    JsonAdapter<AmazonTransactionRequest>() {
  /**
   * The index order must match fromJson's when branches: for example, "source" is position 5, so
   * its value lands in source.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("impression",
      "sku", "localized_price", "marketplace_country", "marketplace_user_id",
      "source", "purchase_env", "receipt_id")
  private val stringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "impressionId")

  /**
   * Capacity 46 is 21 for the prefix, 24 for the class name and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(46) {
      append("GeneratedJsonAdapter(").append("AmazonTransactionRequest").append(')')
    }

  @Throws(IOException::class)
  override fun fromJson(reader: JsonReader): AmazonTransactionRequest {
    // Every field defaults to null, so an empty object {} builds a request with all eight values
    // null.
    var impressionId: String? = null
    var sku: String? = null
    var localizedPrice: String? = null
    var marketplaceCountry: String? = null
    var marketplaceUserId: String? = null
    var source: String? = null
    var purchaseEnv: String? = null
    var receiptId: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> impressionId = stringAdapter.fromJson(reader)
        1 -> sku = stringAdapter.fromJson(reader)
        2 -> localizedPrice = stringAdapter.fromJson(reader)
        3 -> marketplaceCountry = stringAdapter.fromJson(reader)
        4 -> marketplaceUserId = stringAdapter.fromJson(reader)
        5 -> source = stringAdapter.fromJson(reader)
        6 -> purchaseEnv = stringAdapter.fromJson(reader)
        7 -> receiptId = stringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping the name and then the whole value, including any nested object or array,
          // keeps the reader aligned on the next name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return AmazonTransactionRequest(
        impressionId = impressionId,
        sku = sku,
        localizedPrice = localizedPrice,
        marketplaceCountry = marketplaceCountry,
        marketplaceUserId = marketplaceUserId,
        source = source,
        purchaseEnv = purchaseEnv,
        receiptId = receiptId
    )
  }

  @Throws(IOException::class)
  override fun toJson(writer: JsonWriter, value: AmazonTransactionRequest?) {
    if (value == null) {
      // A null request is rejected here; callers that need null output must wrap the adapter with
      // nullSafe().
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // Null field values are still passed to the writer, which by Moshi's default omits that name
    // and null pair unless serializeNulls is enabled.
    writer.name("impression")
    stringAdapter.toJson(writer, value.impressionId)
    writer.name("sku")
    stringAdapter.toJson(writer, value.sku)
    writer.name("localized_price")
    stringAdapter.toJson(writer, value.localizedPrice)
    writer.name("marketplace_country")
    stringAdapter.toJson(writer, value.marketplaceCountry)
    writer.name("marketplace_user_id")
    stringAdapter.toJson(writer, value.marketplaceUserId)
    writer.name("source")
    stringAdapter.toJson(writer, value.source)
    writer.name("purchase_env")
    stringAdapter.toJson(writer, value.purchaseEnv)
    writer.name("receipt_id")
    stringAdapter.toJson(writer, value.receiptId)
    writer.endObject()
  }
}
