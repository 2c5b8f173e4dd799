/*
 * Converts NamiProductOffer to and from a JSON object with four snake_case keys. While reading, a
 * bit mask records which keys were seen. If all four appeared, the primary constructor is called.
 * Otherwise a cached default-argument constructor takes the mask and fills the absent properties
 * with their declared defaults. Writing emits all four keys in a fixed order.
 */
package com.mirivan.api.model.namiproductdetails

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class NamiProductOfferJsonAdapter(moshi: Moshi) : JsonAdapter<NamiProductOffer>() {
  private val options: JsonReader.Options = JsonReader.Options.of("offer_ref_id", "offer_type",
      "offer_phases", "offer_base_plan_id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "offer_ref_id")

  private val offerTypeAdapter: JsonAdapter<NamiProductOfferType?> =
      moshi.adapter(NamiProductOfferType::class.java, emptySet(), "offer_type")

  private val offerPhasesAdapter: JsonAdapter<List<NamiProductOfferPhase>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, NamiProductOfferPhase::class.java),
      emptySet(), "offer_phases")

  @Volatile
  private var constructorRef: Constructor<NamiProductOffer>? = null

  override fun fromJson(reader: JsonReader): NamiProductOffer {
    var offer_ref_id: String? = null
    var offer_type: NamiProductOfferType? = null
    var offer_phases: List<NamiProductOfferPhase>? = null
    var offer_base_plan_id: String? = null
    // mask0 starts with all bits set. Each recognized key clears its own bit, from bit 0 for
    // offer_ref_id to bit 3 for offer_base_plan_id. For example, reading only offer_type and
    // offer_phases leaves 0xfffffff9.
    var mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          offer_ref_id = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          offer_type = offerTypeAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          // Of the four keys, only offer_phases rejects an explicit JSON null.
          offer_phases = offerPhasesAdapter.fromJson(reader) ?: throw Util.unexpectedNull("offer_phases",
              "offer_phases", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          offer_base_plan_id = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The mask equals 0xfffffff0 only when all four low bits were cleared, so every key was read
    // and offer_phases is non-null for the cast.
    return if (mask0 == 0xfffffff0.toInt()) {
      @Suppress("UNCHECKED_CAST")
      NamiProductOffer(
          offer_ref_id = offer_ref_id,
          offer_type = offer_type,
          offer_phases = offer_phases as List<NamiProductOfferPhase>,
          offer_base_plan_id = offer_base_plan_id
      )
    } else {
      // The constructor is looked up on the first fallback and then cached. Concurrent first calls
      // may each look it up, and @Volatile makes the cached reference visible to other threads.
      val localConstructor: Constructor<NamiProductOffer> = this.constructorRef ?:
          NamiProductOffer::class.java.getDeclaredConstructor(String::class.java,
              NamiProductOfferType::class.java, List::class.java, String::class.java, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The mask tells the constructor which arguments to replace with defaults. For example, a
      // missing offer_phases leaves bit 2 set, so the list becomes empty. The final null fills the
      // marker parameter.
      localConstructor.newInstance(
          offer_ref_id,
          offer_type,
          offer_phases,
          offer_base_plan_id,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: NamiProductOffer?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in " +
          ".nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("offer_ref_id")
    stringAdapter.toJson(writer, value_.offer_ref_id)
    writer.name("offer_type")
    offerTypeAdapter.toJson(writer, value_.offer_type)
    writer.name("offer_phases")
    offerPhasesAdapter.toJson(writer, value_.offer_phases)
    writer.name("offer_base_plan_id")
    stringAdapter.toJson(writer, value_.offer_base_plan_id)
    writer.endObject()
  }

  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("NamiProductOffer").append(')')
  }
}
