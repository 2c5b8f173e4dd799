/*
 * Converts NamiAmazonProduct to and from a JSON object through Moshi. Each key is matched by its
 * position in a fixed name table, and values go to two sub-adapters taken from the Moshi instance
 * at construction. Reading gathers every property into a nullable local and builds the product
 * only after the whole object is consumed. So a missing key fails after endObject, while an
 * explicit JSON null fails as soon as it is read. Writing emits all ten keys in one fixed order,
 * and the adapter keeps no state besides its options and sub-adapters.
 */
package com.mirivan.api.model.namiamazonproducts

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class NamiAmazonProductJsonAdapter(
  moshi: Moshi
) : JsonAdapter<NamiAmazonProduct>() {
  /**
   * selectName returns the index of the matched key in this table, so this order must match
   * branches 0 to 9 in fromJson. Reordering the names would silently read values into the wrong
   * properties.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("originalJson",
      "originalPrice", "iconUrl", "title", "localizedPrice", "price", "type", "description",
      "productId", "currency")

  private val originalJsonAdapter: JsonAdapter<OriginalJson> =
      moshi.adapter(OriginalJson::class.java, emptySet(), "originalJson")

  /**
   * This one String adapter is reused for all nine string properties, not only originalPrice.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "originalPrice")

  /**
   * Returns a product or throws. A key seen twice keeps its last value, because each branch just
   * reassigns its local.
   */
  override fun fromJson(reader: JsonReader): NamiAmazonProduct? {
    var originalJson: OriginalJson? = null
    var originalPrice: String? = null
    var iconUrl: String? = null
    var title: String? = null
    var localizedPrice: String? = null
    var price: String? = null
    var type: String? = null
    var description: String? = null
    var productId: String? = null
    var currency: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // A known key whose value is JSON null hits that branch's unexpectedNull throw instead of
      // leaving the local null. For example, "title": null fails here even if a valid title came
      // earlier.
      when (reader.selectName(options)) {
        0 -> originalJson = originalJsonAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "originalJson", "originalJson", reader)
        1 -> originalPrice = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "originalPrice", "originalPrice", reader)
        2 -> iconUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("iconUrl",
            "iconUrl", reader)
        3 -> title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title", "title",
            reader)
        4 -> localizedPrice = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "localizedPrice", "localizedPrice", reader)
        5 -> price = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("price", "price",
            reader)
        6 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
            reader)
        7 -> description = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("description",
            "description", reader)
        8 -> productId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("productId",
            "productId", reader)
        9 -> currency = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("currency",
            "currency", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipName alone leaves the value unread, so skipValue must follow to keep the reader
          // positioned at the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Each ?: throw turns a key that never appeared into a missingProperty error naming it. For
    // example, an object without "currency" is read to its end and then fails here.
    return NamiAmazonProduct(
        originalJson = originalJson ?: throw Util.missingProperty("originalJson", "originalJson",
            reader),
        originalPrice = originalPrice ?: throw Util.missingProperty("originalPrice",
            "originalPrice", reader),
        iconUrl = iconUrl ?: throw Util.missingProperty("iconUrl", "iconUrl", reader),
        title = title ?: throw Util.missingProperty("title", "title", reader),
        localizedPrice = localizedPrice ?: throw Util.missingProperty("localizedPrice",
            "localizedPrice", reader),
        price = price ?: throw Util.missingProperty("price", "price", reader),
        type = type ?: throw Util.missingProperty("type", "type", reader),
        description = description ?: throw Util.missingProperty("description", "description",
            reader),
        productId = productId ?: throw Util.missingProperty("productId", "productId", reader),
        currency = currency ?: throw Util.missingProperty("currency", "currency", reader)
    )
  }

  /**
   * Writes every property unconditionally, in the same order as options. A null product throws
   * instead of writing JSON null.
   */
  override fun toJson(writer: JsonWriter, value: NamiAmazonProduct?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("originalJson")
    originalJsonAdapter.toJson(writer, value.originalJson)
    writer.name("originalPrice")
    stringAdapter.toJson(writer, value.originalPrice)
    writer.name("iconUrl")
    stringAdapter.toJson(writer, value.iconUrl)
    writer.name("title")
    stringAdapter.toJson(writer, value.title)
    writer.name("localizedPrice")
    stringAdapter.toJson(writer, value.localizedPrice)
    writer.name("price")
    stringAdapter.toJson(writer, value.price)
    writer.name("type")
    stringAdapter.toJson(writer, value.type)
    writer.name("description")
    stringAdapter.toJson(writer, value.description)
    writer.name("productId")
    stringAdapter.toJson(writer, value.productId)
    writer.name("currency")
    stringAdapter.toJson(writer, value.currency)
    writer.endObject()
  }

  /**
   * Capacity 39 is the exact length: 21 characters for GeneratedJsonAdapter(, 17 for
   * NamiAmazonProduct and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("NamiAmazonProduct").append(')')
    }
}
