/*
 * Converts a PromotionPlan to and from a JSON object. fromJson gathers each known key into a
 * nullable local, skips unknown keys, and builds the plan only after endObject. toJson writes all
 * three keys in a fixed order, so unknown input keys are not kept on a round trip.
 */
package com.mirivan.api.model.namiamazonproducts

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class PromotionPlanJsonAdapter(moshi: Moshi) : JsonAdapter<PromotionPlan>() {
  /**
   * Indexes 0, 1 and 2 from selectName map to these names in order; reordering requires changing
   * the when branches too.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("promotionPricePeriod",
      "promotionPrice", "promotionPriceCycles")

  /**
   * This adapter is shared by both string fields, promotionPricePeriod and promotionPrice.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "promotionPricePeriod")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "promotionPriceCycles")

  override fun fromJson(reader: JsonReader): PromotionPlan {
    var promotionPricePeriod: String? = null
    var promotionPrice: String? = null
    var promotionPriceCycles: Int? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> promotionPricePeriod = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("promotionPricePeriod", "promotionPricePeriod", reader)
        1 -> promotionPrice = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("promotionPrice", "promotionPrice", reader)
        // An explicit JSON null throws unexpectedNull rather than leaving the field unset.
        2 -> promotionPriceCycles = intAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("promotionPriceCycles", "promotionPriceCycles", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Every field is required, and the checks run in field order, so the first absent key is the
    // one reported. For example, {"promotionPrice":"1.99"} fails on promotionPricePeriod.
    return PromotionPlan(
        promotionPricePeriod = promotionPricePeriod ?: throw
            Util.missingProperty("promotionPricePeriod", "promotionPricePeriod", reader),
        promotionPrice = promotionPrice ?: throw Util.missingProperty("promotionPrice",
            "promotionPrice", reader),
        promotionPriceCycles = promotionPriceCycles ?:
            throw Util.missingProperty("promotionPriceCycles", "promotionPriceCycles", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: PromotionPlan?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("promotionPricePeriod")
    stringAdapter.toJson(writer, value_.promotionPricePeriod)
    writer.name("promotionPrice")
    stringAdapter.toJson(writer, value_.promotionPrice)
    writer.name("promotionPriceCycles")
    intAdapter.toJson(writer, value_.promotionPriceCycles)
    writer.endObject()
  }

  /**
   * Capacity 35 matches "GeneratedJsonAdapter(PromotionPlan)": 21 + 13 + 1 characters.
   */
  public override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("PromotionPlan").append(')') }
}
