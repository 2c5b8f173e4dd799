/*
 * Reads and writes a Promotion as a JSON object through Moshi. fromJson walks the object's keys
 * and hands each known one to its field adapter, keeping the last value seen, then builds the
 * Promotion only after the object closes. toJson writes both keys in a fixed order. Nested plans
 * go through the list adapter Moshi resolves for PromotionPlan.
 */
package com.mirivan.api.model.namiamazonproducts

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class PromotionJsonAdapter(moshi: Moshi) : JsonAdapter<Promotion>() {
  /**
   * selectName returns the position in this list, so 0 means promotionType and 1 means
   * promotionPlans; reordering requires matching the when branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("promotionType",
      "promotionPlans")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "promotionType")

  private val promotionPlansAdapter: JsonAdapter<List<PromotionPlan>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, PromotionPlan::class.java),
      emptySet(), "promotionPlans")

  override fun fromJson(reader: JsonReader): Promotion {
    var promotionType: String? = null
    var promotionPlans: List<PromotionPlan>? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> promotionType = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("promotionType", "promotionType", reader)
        // A JSON null is accepted here, and a missing key also leaves the list null.
        1 -> promotionPlans = promotionPlansAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Only promotionType is required, and a missing one is reported only after the whole object is
    // read.
    return Promotion(
        promotionType = promotionType ?: throw Util.missingProperty("promotionType",
            "promotionType", reader),
        promotionPlans = promotionPlans)
  }

  override fun toJson(writer: JsonWriter, value_: Promotion?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("promotionType")
    stringAdapter.toJson(writer, value_.promotionType)
    writer.name("promotionPlans")
    promotionPlansAdapter.toJson(writer, value_.promotionPlans)
    writer.endObject()
  }

  /**
   * Capacity 31 matches the length of "GeneratedJsonAdapter(Promotion)": 21 + 9 + 1 characters.
   */
  public override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("Promotion").append(')') }
}
