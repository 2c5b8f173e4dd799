/*
 * Converts JSON objects with snake_case keys to and from DeviceRequestBody, covering its eighteen
 * string properties. fromJson walks the object once, matches each key to its index in options,
 * stores the value and clears that index's bit in mask0. It then calls the primary constructor
 * when all eighteen keys were seen. Otherwise it calls a cached reflective constructor that lets
 * the class's default values fill the missing ones. toJson writes all eighteen keys in the same
 * order. The only mutable state is the lazily cached constructor.
 */
package com.mirivan.api.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused", "PackageName")
class DeviceRequestBodyJsonAdapter(moshi: Moshi) : JsonAdapter<DeviceRequestBody>() {

    /**
     * A name's index here is both its branch number in fromJson and its bit position in mask0, so
     * reordering or inserting a name shifts both and must be matched there. selectName returns -1
     * for any key not listed.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("advertising_id", "app_env",
        "app_version", "country", "device_model", "extended_framework_version",
        "extended_platform_version", "extended_platform", "language", "os_name", "os_version",
        "sdk_client", "sdk_version", "vendor_id", "marketplace_user_id", "marketplace_country",
        "form_factor", "customer_data_platform_id")

    /**
     * Serves every field except os_name. A JSON null yields null, which fromJson stores as an
     * explicit value instead of leaving the default.
     */
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
        "advertisingId")

    /**
     * This is the same String lookup as stringAdapter. os_name is kept non-null by the explicit
     * unexpectedNull check in fromJson, not by this adapter.
     */
    private val stringNonNullAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "osName")

    @Volatile
    private var constructorRef: Constructor<DeviceRequestBody>? = null
    /**
     * Keys may arrive in any order, a repeated key keeps its last value, and unknown keys are
     * skipped. A JSON null under os_name throws before anything is built.
     */
    @Suppress("LongMethod", "CyclomaticComplexMethod", "ReturnCount")
    override fun fromJson(reader: JsonReader): DeviceRequestBody {
        /* ktlint-disable no-multi-spaces */
        var advertisingId:              String? = null
        var appEnv:                     String? = null
        var appVersion:                 String? = null
        var country:                    String? = null
        var deviceModel:                String? = null
        var extendedFrameworkVersion:   String? = null
        var extendedPlatformVersion:    String? = null
        var extendedPlatform:           String? = null
        var language:                   String? = null
        var osName:                     String? = null
        var osVersion:                  String? = null
        var sdkClient:                  String? = null
        var sdkVersion:                 String? = null
        var vendorId:                   String? = null
        var marketplaceUserId:          String? = null
        var marketplaceCountry:         String? = null
        var formFactor:                 String? = null
        var customerDataPlatformId:     String? = null
        // Starts with all bits set. Reading key i clears bit i whatever the value, so a bit still
        // set means the key was absent. Example: an object holding only os_name leaves bit 9 clear
        // and every other bit set.
        var mask0 = -1 /* ktlint-enable no-multi-spaces */

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    advertisingId = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 1.shl(0).inv()
                }
                1 -> {
                    appEnv = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 1.shl(1).inv()
                }
                2 -> {
                    appVersion = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 1.shl(2).inv()
                }
                3 -> {
                    country = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 1.shl(3).inv()
                }
                4 -> {
                    deviceModel = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 1.shl(4).inv()
                }
                5 -> {
                    extendedFrameworkVersion = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 1.shl(5).inv()
                }
                6 -> {
                    extendedPlatformVersion = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 1.shl(6).inv()
                }
                7 -> {
                    extendedPlatform = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 1.shl(7).inv()
                }
                8 -> {
                    language = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 1.shl(8).inv()
                }
                9 -> {
                    // Rejects a JSON null here, naming both the property and the JSON key in the
                    // error.
                    osName = stringNonNullAdapter.fromJson(reader) ?: throw Util.unexpectedNull("osName",
                        "os_name", reader)
                    mask0 = mask0 and 1.shl(9).inv()
                }
                10 -> {
                    osVersion = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 1.shl(10).inv()
                }
                11 -> {
                    sdkClient = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 1.shl(11).inv()
                }
                12 -> {
                    sdkVersion = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 1.shl(12).inv()
                }
                13 -> {
                    vendorId = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 1.shl(13).inv()
                }
                14 -> {
                    marketplaceUserId = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 1.shl(14).inv()
                }
                15 -> {
                    marketplaceCountry = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 1.shl(15).inv()
                }
                16 -> {
                    formFactor = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 1.shl(16).inv()
                }
                17 -> {
                    customerDataPlatformId = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 1.shl(17).inv()
                }
                -1 -> {
                    // Both the name and its value must be consumed so that the next hasNext call
                    // lands on the following key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0.inv().shl(18) has its low 18 bits clear and all higher bits set, and mask0 equals it
        // only when every key was read. In that case all values, explicit nulls included, go
        // straight to the primary constructor. The osName cast cannot fail because the os_name
        // branch already rejected null.
        if (mask0 == 0.inv().shl(18)) {
            return DeviceRequestBody(
                advertisingId = advertisingId,
                appEnv = appEnv,
                appVersion = appVersion,
                country = country,
                deviceModel = deviceModel,
                extendedFrameworkVersion = extendedFrameworkVersion,
                extendedPlatformVersion = extendedPlatformVersion,
                extendedPlatform = extendedPlatform,
                language = language,
                osName = osName as String,
                osVersion = osVersion,
                sdkClient = sdkClient,
                sdkVersion = sdkVersion,
                vendorId = vendorId,
                marketplaceUserId = marketplaceUserId,
                marketplaceCountry = marketplaceCountry,
                formFactor = formFactor,
                customerDataPlatformId = customerDataPlatformId
            )
        } else {
            // The parameter list is eighteen Strings, then the int mask, then the marker type,
            // matching Kotlin's constructor for default arguments. Any change to
            // DeviceRequestBody's constructor must be mirrored here.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<DeviceRequestBody> = this.constructorRef ?:
                DeviceRequestBody::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER)
                    .also { this.constructorRef = it }
            // mask0 tells the constructor to substitute a default for each parameter whose bit
            // among the low 18 is still set. The trailing null fills the marker parameter.
            return localConstructor.newInstance(
                advertisingId,
                appEnv,
                appVersion,
                country,
                deviceModel,
                extendedFrameworkVersion,
                extendedPlatformVersion,
                extendedPlatform,
                language,
                osName,
                osVersion,
                sdkClient,
                sdkVersion,
                vendorId,
                marketplaceUserId,
                marketplaceCountry,
                formFactor,
                customerDataPlatformId,
                mask0,
                null
            )
        }
    }

    /**
     * Writes every property, nulls included, under the same keys and in the same order as options.
     * Whether a null pair appears in the output depends on the writer's serializeNulls setting. A
     * null value throws, so nullable use needs nullSafe().
     */
    override fun toJson(writer: JsonWriter, value: DeviceRequestBody?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("advertising_id")
        stringAdapter.toJson(writer, value.advertisingId)

        writer.name("app_env")
        stringAdapter.toJson(writer, value.appEnv)

        writer.name("app_version")
        stringAdapter.toJson(writer, value.appVersion)

        writer.name("country")
        stringAdapter.toJson(writer, value.country)

        writer.name("device_model")
        stringAdapter.toJson(writer, value.deviceModel)

        writer.name("extended_framework_version")
        stringAdapter.toJson(writer, value.extendedFrameworkVersion)

        writer.name("extended_platform_version")
        stringAdapter.toJson(writer, value.extendedPlatformVersion)

        writer.name("extended_platform")
        stringAdapter.toJson(writer, value.extendedPlatform)

        writer.name("language")
        stringAdapter.toJson(writer, value.language)

        writer.name("os_name")
        stringNonNullAdapter.toJson(writer, value.osName)

        writer.name("os_version")
        stringAdapter.toJson(writer, value.osVersion)

        writer.name("sdk_client")
        stringAdapter.toJson(writer, value.sdkClient)

        writer.name("sdk_version")
        stringAdapter.toJson(writer, value.sdkVersion)

        writer.name("vendor_id")
        stringAdapter.toJson(writer, value.vendorId)

        writer.name("marketplace_user_id")
        stringAdapter.toJson(writer, value.marketplaceUserId)

        writer.name("marketplace_country")
        stringAdapter.toJson(writer, value.marketplaceCountry)

        writer.name("form_factor")
        stringAdapter.toJson(writer, value.formFactor)

        writer.name("customer_data_platform_id")
        stringAdapter.toJson(writer, value.customerDataPlatformId)
        writer.endObject()
    }

    /**
     * The capacity of 39 is the exact result length: 21 prefix characters, 17 for the type name
     * and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("DeviceRequestBody").append(')')
    }
}
