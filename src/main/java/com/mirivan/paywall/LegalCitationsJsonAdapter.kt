/*
 * Reads and writes LegalCitations as a JSON object through Moshi, matching keys by their position
 * in a fixed option list and passing every value to one shared String adapter. fromJson walks the
 * object one key at a time, keeps the last value seen for each field, skips unknown keys and then
 * builds the instance. toJson writes all seven keys in a fixed order and leaves the handling of
 * null values to the writer's settings.
 */
package com.mirivan.paywall

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class LegalCitationsJsonAdapter(moshi: Moshi) : JsonAdapter<LegalCitations>() {
    /**
     * The index of each name here is the number that selectName returns, so this order must match
     * the when branches in fromJson; for example, "tos_url" is 2 and sets tosUrl.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id", "tos_text", "tos_url", "privacy_text", "privacy_url", "language",
        "clickwrap_text",
    )

    /**
     * One adapter serves all seven fields because each field is a nullable String.
     */
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
        "id")

    /**
     * A key that appears twice overwrites its earlier value, and a missing key leaves its field
     * null, so an empty object gives an instance with every field null.
     */
    override fun fromJson(reader: JsonReader): LegalCitations {
        reader.beginObject()
        var id: String? = null
        var tosText: String? = null
        var tosUrl: String? = null
        var privacyText: String? = null
        var privacyUrl: String? = null
        var language: String? = null
        var clickWrapText: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> id = stringAdapter.fromJson(reader)
                1 -> tosText = stringAdapter.fromJson(reader)
                2 -> tosUrl = stringAdapter.fromJson(reader)
                3 -> privacyText = stringAdapter.fromJson(reader)
                4 -> privacyUrl = stringAdapter.fromJson(reader)
                5 -> language = stringAdapter.fromJson(reader)
                6 -> clickWrapText = stringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both skip calls are needed so that the reader moves past the whole unknown
                    // pair before the next hasNext check.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return LegalCitations(
            id = id,
            tosText = tosText,
            tosUrl = tosUrl,
            privacyText = privacyText,
            privacyUrl = privacyUrl,
            language = language,
            clickWrapText = clickWrapText,
        )
    }

    override fun toJson(writer: JsonWriter, value: LegalCitations?) {
        // A null instance is rejected rather than written as JSON null.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("tos_text")
        stringAdapter.toJson(writer, value.tosText)
        writer.name("tos_url")
        stringAdapter.toJson(writer, value.tosUrl)
        writer.name("privacy_text")
        stringAdapter.toJson(writer, value.privacyText)
        writer.name("privacy_url")
        stringAdapter.toJson(writer, value.privacyUrl)
        writer.name("language")
        stringAdapter.toJson(writer, value.language)
        writer.name("clickwrap_text")
        stringAdapter.toJson(writer, value.clickWrapText)
        writer.endObject()
    }

    /**
     * The capacity of 36 only presizes the builder; the result is
     * GeneratedJsonAdapter(LegalCitations).
     */
    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("LegalCitations").append(')')
    }
}
