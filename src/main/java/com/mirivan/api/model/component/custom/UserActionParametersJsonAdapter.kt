/*
 * Reads and writes UserActionParameters as a JSON object with six optional fields, in the manner
 * of a Moshi generated adapter. fromJson matches each key by index against options and decodes it
 * with the sub-adapter built in the constructor. It then builds the object from the fields it has
 * seen. toJson writes all six names in a fixed order. The four String fields share one adapter.
 */
package com.mirivan.api.model.component.custom

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class UserActionParametersJsonAdapter(
    moshi: Moshi
) : JsonAdapter<UserActionParameters>() {
    /**
     * Order matters here. selectName returns the position of a name in this list, and the when
     * branches 0 to 5 in fromJson depend on it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "partialState", "url",
        "screen", "promo", "confirmationMessage", "confirmBeforePurchase"
    )

    private val partialStateAdapter: JsonAdapter<Map<String, Any>> =
        moshi.adapter(Types.newParameterizedType(Map::class.java,
            String::class.java, Any::class.java), emptySet(), "partialState")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "url")

    private val confirmBeforePurchaseAdapter: JsonAdapter<List<Assertion>> =
        moshi.adapter(Types.newParameterizedType(List::class.java,
            Assertion::class.java), emptySet(), "confirmBeforePurchase")

    override fun fromJson(reader: JsonReader): UserActionParameters {
        reader.beginObject()
        var partialState: Map<String, Any>? = null
        var url: String? = null
        var screen: String? = null
        var promo: String? = null
        var confirmationMessage: String? = null
        var confirmBeforePurchase: List<Assertion>? = null

        // Keys may come in any order. A key that is absent leaves its field null, and a repeated
        // key keeps the last value read.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> partialState = partialStateAdapter.fromJson(reader)
                1 -> url = stringAdapter.fromJson(reader)
                2 -> screen = stringAdapter.fromJson(reader)
                3 -> promo = stringAdapter.fromJson(reader)
                4 -> confirmationMessage = stringAdapter.fromJson(reader)
                5 -> confirmBeforePurchase = confirmBeforePurchaseAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping the value as well leaves the reader at the next name.
                    reader.skipValue()
                }
            }
        }

        reader.endObject()
        return UserActionParameters(
            partialState = partialState,
            url = url,
            screen = screen,
            promo = promo,
            confirmationMessage = confirmationMessage,
            confirmBeforePurchase = confirmBeforePurchase
        )
    }

    override fun toJson(writer: JsonWriter, value: UserActionParameters?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // Every name is written even when its field is null, and that null is handed to the
        // matching sub-adapter.
        writer.beginObject()
        writer.name("partialState")
        partialStateAdapter.toJson(writer, value.partialState)

        writer.name("url")
        stringAdapter.toJson(writer, value.url)

        writer.name("screen")
        stringAdapter.toJson(writer, value.screen)

        writer.name("promo")
        stringAdapter.toJson(writer, value.promo)

        writer.name("confirmationMessage")
        stringAdapter.toJson(writer, value.confirmationMessage)

        writer.name("confirmBeforePurchase")
        confirmBeforePurchaseAdapter.toJson(writer, value.confirmBeforePurchase)

        writer.endObject()
    }

    /**
     * The capacity of 42 only sizes the builder. The result is
     * "GeneratedJsonAdapter(UserActionParameters)".
     */
    override fun toString(): String = buildString(42) {
        append("GeneratedJsonAdapter(")
        append("UserActionParameters")
        append(')')
    }
}
