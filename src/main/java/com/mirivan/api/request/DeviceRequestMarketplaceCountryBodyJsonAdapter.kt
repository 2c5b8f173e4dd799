/*
 * Reads and writes DeviceRequestMarketplaceCountryBody as a JSON object with the single key
 * marketplace_country. While reading, it tracks in a bitmask whether that key was present. It then
 * builds the body directly or through a cached reflective constructor that fills the default.
 */
package com.mirivan.api.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused", "PackageName")
class DeviceRequestMarketplaceCountryBodyJsonAdapter(moshi: Moshi) :
    JsonAdapter<DeviceRequestMarketplaceCountryBody>() {

    private val options: JsonReader.Options = JsonReader.Options.of("marketplace_country")

    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
        "marketplaceCountry")

    @Volatile
    private var constructorRef: Constructor<DeviceRequestMarketplaceCountryBody>? = null
    @Suppress("LongMethod", "CyclomaticComplexMethod", "ReturnCount")
    override fun fromJson(reader: JsonReader): DeviceRequestMarketplaceCountryBody {
        var marketplaceCountry: String? = null
        // Only bit 0 is used. It is cleared when marketplace_country is read, even if its value is
        // null.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    marketplaceCountry = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 1.shl(0).inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // An empty object {} keeps mask0 at -1, not -2, so the reflective constructor runs with
        // bit 0 set and marketplaceCountry gets its default of null. {"marketplace_country": "DE"}
        // clears the bit and takes the direct call.
        if (mask0 == 0.inv().shl(1)) {
            return DeviceRequestMarketplaceCountryBody(
                marketplaceCountry = marketplaceCountry
            )
        } else {
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<DeviceRequestMarketplaceCountryBody> = this.constructorRef ?:
                DeviceRequestMarketplaceCountryBody::class.java.getDeclaredConstructor(
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER)
                    .also { this.constructorRef = it }
            // The trailing null fills the marker parameter that follows the int mask.
            return localConstructor.newInstance(
                marketplaceCountry,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: DeviceRequestMarketplaceCountryBody?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("marketplace_country")
        stringAdapter.toJson(writer, value.marketplaceCountry)
        writer.endObject()
    }

    /**
     * The capacity of 57 equals 21 prefix characters, 35 for the type name and one parenthesis.
     */
    override fun toString(): String = buildString(57) {
        append("GeneratedJsonAdapter(").append("DeviceRequestMarketplaceCountryBody").append(')')
    }
}
