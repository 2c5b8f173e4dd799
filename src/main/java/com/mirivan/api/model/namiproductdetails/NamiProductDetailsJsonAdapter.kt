/*
 * Converts NamiProductDetails to and from JSON with Moshi, using one delegate adapter per property
 * type. fromJson matches each name against options, stores the value and clears that property's
 * bit in a mask. Unknown names are skipped. If all five properties were read, the plain
 * constructor runs. Otherwise a reflected Kotlin defaults constructor gets the mask, so properties
 * that were not read take their declared defaults. toJson always writes the five names in a fixed
 * order.
 */
package com.mirivan.api.model.namiproductdetails

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class NamiProductDetailsJsonAdapter(
  moshi: Moshi
) : JsonAdapter<NamiProductDetails>() {
  /**
   * The order of these names fixes the indexes that selectName returns, so reordering them means
   * renumbering the cases and mask bits in fromJson.
   */
  @JvmField
  val options: JsonReader.Options = JsonReader.Options.of("product_ref_id", "product_type",
      "prices", "period", "offers")

  /**
   * Shared by both required string properties.
   */
  @JvmField
  val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "productRefId")

  @JvmField
  val pricesAdapter: JsonAdapter<Map<String, Double>> =
      moshi.adapter(Types.newParameterizedType(MutableMap::class.java, String::class.java,
      Double::class.javaObjectType), emptySet(), "prices")

  /**
   * Its result is stored without a null check, so a JSON null period is accepted.
   */
  @JvmField
  val periodAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "period")

  @JvmField
  val offersAdapter: JsonAdapter<List<NamiProductOffer>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, NamiProductOffer::class.java),
      emptySet(), "offers")

  @Volatile
  @JvmField
  var constructorRef: Constructor<NamiProductDetails>? = null

  override fun fromJson(
    reader: JsonReader
  ): NamiProductDetails {
    var productRefId: String? = null
    var productType: String? = null
    var prices: Map<String, Double>? = null
    var period: String? = null
    var offers: List<NamiProductOffer>? = null
    // Each cleared bit marks a property that was read; set bits take their defaults.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns a name's index in options, or -1 for any other name.
      when (reader.selectName(options)) {
        0 -> {
          productRefId = stringAdapter.fromJson(reader)
          if (productRefId == null) {
            throw Util.unexpectedNull("productRefId", "product_ref_id", reader)
          }
          // Bits 0 to 4 follow option order; each case clears only its own bit.
          mask = mask and 0xfffffffe.toInt()
        }
        1 -> {
          productType = stringAdapter.fromJson(reader)
          if (productType == null) {
            throw Util.unexpectedNull("productType", "product_type", reader)
          }
          mask = mask and 0xfffffffd.toInt()
        }
        2 -> {
          prices = pricesAdapter.fromJson(reader)
          if (prices == null) {
            throw Util.unexpectedNull("prices", "prices", reader)
          }
          mask = mask and 0xfffffffb.toInt()
        }
        3 -> {
          period = periodAdapter.fromJson(reader)
          mask = mask and 0xfffffff7.toInt()
        }
        4 -> {
          offers = offersAdapter.fromJson(reader)
          if (offers == null) {
            throw Util.unexpectedNull("offers", "offers", reader)
          }
          mask = mask and 0xffffffef.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    @Suppress("UNCHECKED_CAST")
    return if (mask == 0xffffffe0.toInt()) {
      NamiProductDetails(productRefId as String, productType as String,
          prices as Map<String, Double>, period, offers as List<NamiProductOffer>)
    } else {
      var localConstructor: Constructor<NamiProductDetails>? = constructorRef
      if (localConstructor == null) {
        // Kotlin's defaults constructor takes the five properties, the int mask and a trailing
        // marker; each set bit makes that parameter take its default.
        localConstructor = NamiProductDetails::class.java.getDeclaredConstructor(String::class.java,
            String::class.java, Map::class.java, String::class.java, List::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = localConstructor
      }
      // Example: reading only product_ref_id and prices leaves mask 0xfffffffa, so productType
      // becomes an empty string, period null and offers empty.
      localConstructor!!.newInstance(productRefId, productType, prices, period, offers, mask, null)
    }
  }

  /**
   * A null value throws instead of writing JSON null; period is passed on even when it is null.
   */
  override fun toJson(writer: JsonWriter, value: NamiProductDetails?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("product_ref_id")
    stringAdapter.toJson(writer, value.productRefId)
    writer.name("product_type")
    stringAdapter.toJson(writer, value.productType)
    writer.name("prices")
    pricesAdapter.toJson(writer, value.prices)
    writer.name("period")
    periodAdapter.toJson(writer, value.period)
    writer.name("offers")
    offersAdapter.toJson(writer, value.offers)
    writer.endObject()
  }

  override fun toString(): String = buildString(40) {
    append("GeneratedJsonAdapter(").append("NamiProductDetails").append(')')
  }
}
