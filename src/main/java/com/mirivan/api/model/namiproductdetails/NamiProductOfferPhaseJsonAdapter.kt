/*
 * Converts NamiProductOfferPhase objects to and from JSON objects for Moshi. Each field is handed
 * to a typed adapter that is obtained from the Moshi instance at construction. Reading fills five
 * locals and a bitmask that records which names appeared. When all five names were seen, the
 * object is built directly; otherwise it goes through the Kotlin defaults constructor. Writing
 * emits the same five names in a fixed order.
 */
package com.mirivan.api.model.namiproductdetails

import com.mirivan.paywall.SubscriptionPeriod
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class NamiProductOfferPhaseJsonAdapter(moshi: Moshi) : JsonAdapter<NamiProductOfferPhase>() {

    /**
     * Names are matched by position, so index 0 to 4 here must line up with the when branches in
     * fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "phase_ref_id",
        "paymentMode",
        "prices",
        "numberOfPeriods",
        "subscriptionPeriod"
    )

    /**
     * Shared by phase_ref_id and numberOfPeriods, so numberOfPeriods is read and written as a
     * string.
     */
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "phase_ref_id"
    )

    private val paymentModeAdapter: JsonAdapter<NamiProductOfferPhaseType?> = moshi.adapter(
        NamiProductOfferPhaseType::class.java,
        emptySet(),
        "paymentMode"
    )

    /**
     * The map's values are boxed Doubles, and prices is the only field whose explicit JSON null
     * fromJson rejects.
     */
    private val pricesAdapter: JsonAdapter<Map<String, Double>> = moshi.adapter(
        Types.newParameterizedType(
            MutableMap::class.java, String::class.java,
            Double::class.javaObjectType
        ),
        emptySet(),
        "prices"
    )

    private val subscriptionPeriodAdapter: JsonAdapter<SubscriptionPeriod?> =
        moshi.adapter(
            SubscriptionPeriod::class.java,
            emptySet(),
            "subscriptionPeriod"
        )

    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("NamiProductOfferPhase").append(')')
    }

    override fun fromJson(reader: JsonReader): NamiProductOfferPhase? {
        var phase_ref_id: String? = null
        var paymentMode: NamiProductOfferPhaseType? = null
        var prices: Map<String, Double>? = null
        var numberOfPeriods: String? = null
        var subscriptionPeriod: SubscriptionPeriod? = null
        // Starts as all ones. Each field read clears its own bit, from bit 0 for phase_ref_id
        // through bit 4 for subscriptionPeriod, even when the value read is null.
        var `$mask0` = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    phase_ref_id = stringAdapter.fromJson(reader)
                    `$mask0` = `$mask0` and 0xfffffffe.toInt()
                }
                1 -> {
                    paymentMode = paymentModeAdapter.fromJson(reader)
                    `$mask0` = `$mask0` and 0xfffffffd.toInt()
                }
                2 -> {
                    // An explicit null here fails with a JsonDataException that names the field
                    // and the reader's path.
                    prices = pricesAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "prices",
                        "prices",
                        reader
                    )
                    `$mask0` = `$mask0` and 0xfffffffb.toInt()
                }
                3 -> {
                    numberOfPeriods = stringAdapter.fromJson(reader)
                    `$mask0` = `$mask0` and 0xfffffff7.toInt()
                }
                4 -> {
                    subscriptionPeriod = subscriptionPeriodAdapter.fromJson(reader)
                    `$mask0` = `$mask0` and 0xffffffef.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Clearing all five bits leaves 0xffffffe0, which means every name was present. For
        // example, JSON holding only prices leaves 0xfffffffb, so it takes the defaults branch
        // instead.
        return if (`$mask0` == 0xffffffe0.toInt()) {
            @Suppress("UNCHECKED_CAST")
            NamiProductOfferPhase(
                phase_ref_id = phase_ref_id,
                paymentMode = paymentMode,
                prices = prices!!,
                numberOfPeriods = numberOfPeriods,
                subscriptionPeriod = subscriptionPeriod
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor with the mask and marker
            @Suppress("UNCHECKED_CAST")
            val constructor =
                this.constructorRef ?: NamiProductOfferPhase::class.java.getDeclaredConstructor(
                    String::class.java,
                    NamiProductOfferPhaseType::class.java,
                    Map::class.java,
                    String::class.java,
                    SubscriptionPeriod::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }
            // The mask is passed unchanged, and the Kotlin defaults constructor uses a parameter's
            // declared default wherever its bit is still set. The trailing null fills the marker
            // slot.
            val localInstance = constructor.newInstance(
                phase_ref_id,
                paymentMode,
                prices,
                numberOfPeriods,
                subscriptionPeriod,
                `$mask0`,
                null
            )
            localInstance as NamiProductOfferPhase
        }
    }

    /**
     * Writes every name whatever its value, and null fields go through each adapter's own null
     * handling.
     */
    override fun toJson(writer: JsonWriter, value: NamiProductOfferPhase?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("phase_ref_id")
        stringAdapter.toJson(writer, value.phase_ref_id)
        writer.name("paymentMode")
        paymentModeAdapter.toJson(writer, value.paymentMode)
        writer.name("prices")
        pricesAdapter.toJson(writer, value.prices)
        writer.name("numberOfPeriods")
        stringAdapter.toJson(writer, value.numberOfPeriods)
        writer.name("subscriptionPeriod")
        subscriptionPeriodAdapter.toJson(writer, value.subscriptionPeriod)
        writer.endObject()
    }

    /**
     * Filled on the first read that takes the defaults path and reused after that; it is volatile
     * so other threads see the cached constructor.
     */
    @Volatile
    private var constructorRef: Constructor<NamiProductOfferPhase>? = null
}
