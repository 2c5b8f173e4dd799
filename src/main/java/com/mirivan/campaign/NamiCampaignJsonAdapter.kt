/*
 * Converts NamiCampaign to and from JSON objects with Moshi. Reading matches each name against a
 * fixed option list, stores known fields in locals, skips unknown ones, and builds the campaign
 * after the object closes. paywall, id, segment and type must be present and non-null, while
 * value, name and external_segment may be absent or null. Writing emits all seven names in the
 * same fixed order.
 */
package com.mirivan.campaign

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class NamiCampaignJsonAdapter(
    moshi: Moshi
) : JsonAdapter<NamiCampaign>() {
    /**
     * The index order here matches the when branches in fromJson: paywall is 0 and
     * external_segment is 6.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("paywall",
        "id", "segment", "type", "value", "name", "external_segment")

    /**
     * One String adapter serves paywall, id and segment, and fromJson rejects any null it returns.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "paywall")

    private val typeAdapter: JsonAdapter<NamiCampaignType> =
        moshi.adapter(NamiCampaignType::class.java, emptySet(), "type")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "value")

    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("NamiCampaign").append(')') }

    override fun fromJson(reader: JsonReader): NamiCampaign {
        var paywall: String? = null
        var id: String? = null
        var segment: String? = null
        var type: NamiCampaignType? = null
        var value: String? = null
        var name: String? = null
        var externalSegment: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the matched option's index, or -1 for a name not in the list; for
            // example, "extra" gives -1 and is skipped.
            when (reader.selectName(options)) {
                // A required field that is present but null throws at once, before the rest of the
                // object is read.
                0 -> paywall = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("paywall", "paywall", reader)
                1 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                        reader)
                2 -> segment = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("segment", "segment", reader)
                3 -> type = typeAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("type", "type", reader)
                // Optional fields accept JSON null and stay null if their name never appears.
                4 -> value = nullableStringAdapter.fromJson(reader)
                5 -> name = nullableStringAdapter.fromJson(reader)
                6 -> externalSegment = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A required field still null here was never seen, so construction fails with a
        // missing-property error naming that field.
        return NamiCampaign(
            paywall = paywall ?: throw Util.missingProperty("paywall", "paywall", reader),
            id = id ?: throw Util.missingProperty("id", "id", reader),
            segment = segment ?: throw Util.missingProperty("segment", "segment", reader),
            type = type ?: throw Util.missingProperty("type", "type", reader),
            value = value,
            name = name,
            external_segment = externalSegment
        )
    }

    override fun toJson(writer: JsonWriter, value: NamiCampaign?) {
        // A null campaign is rejected rather than written as JSON null.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("paywall")
        stringAdapter.toJson(writer, value.paywall)
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("segment")
        stringAdapter.toJson(writer, value.segment)
        writer.name("type")
        typeAdapter.toJson(writer, value.type)
        writer.name("value")
        nullableStringAdapter.toJson(writer, value.value)
        writer.name("name")
        nullableStringAdapter.toJson(writer, value.name)
        writer.name("external_segment")
        nullableStringAdapter.toJson(writer, value.external_segment)
        writer.endObject()
    }
}
