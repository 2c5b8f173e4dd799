/*
 * Converts the backplane's download-start response between JSON and DownloadStartResponse using
 * Moshi. The constructor asks the given Moshi instance for one delegate adapter per field type,
 * and both fromJson and toJson pass each field through them; the three Long fields share one
 * adapter. On read, all seven keys are required: an explicit null fails at once, a missing key
 * fails after the object is closed, and unknown keys are skipped. On write, every key is emitted
 * in a fixed order, and a null top-level value is rejected.
 */
package com.briridor.virtuososdk.backplane.data

import com.briridor.common.comms.internal.ResponseHeader
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/** Moshi Adapter Due to Download Start Response Class(The Backplane)*/
class DownloadStartResponseJsonAdapter(moshi: Moshi) : JsonAdapter<DownloadStartResponse>() {
    /**
     * The key order here fixes the indices that selectName returns in fromJson (0 is
     * response_header through 6 is account), so inserting or reordering a name means renumbering
     * the when branches to match.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
            "response_header", "download_allowed", "account_max", "asset_max",
            "copies_max", "asset", "account")
    private val responseHeaderAdapter: JsonAdapter<ResponseHeader> = moshi.adapter(ResponseHeader::class.java,
            emptySet(), "header")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
            emptySet(), "downloadAllowed")
    /**
     * This one adapter serves account_max, asset_max and copies_max; the trailing name is only
     * passed to Moshi as the property label for its messages.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java,
            emptySet(), "accountMax")
    private val assetDownloadInfoDataAdapter: JsonAdapter<AssetDownloadInfoData> = moshi.adapter(AssetDownloadInfoData::class.java, emptySet(), "asset")
    private val downloadInfoDataAdapter: JsonAdapter<DownloadInfoData> = moshi.adapter(DownloadInfoData::class.java, emptySet(), "account")

    /**
     * Each value is collected into a nullable local as its key arrives, so keys may appear in any
     * order, and a key repeated in the input overwrites the earlier value.
     */
    override fun fromJson(reader: JsonReader): DownloadStartResponse {
        var header_: ResponseHeader? = null
        var downloadAllowed: Boolean? = null
        var accountMax: Long? = null
        var assetMax: Long? = null
        var copiesMax: Long? = null
        var asset: AssetDownloadInfoData? = null
        var account: DownloadInfoData? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for a key not in options without consuming it, which is why
            // that branch must skip both the name and its value before the loop continues.
            when (reader.selectName(options)) {
                0 -> header_ = responseHeaderAdapter.fromJson(reader) ?: throw Util.unexpectedNull("header_", "response_header", reader)
                1 -> downloadAllowed = booleanAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("downloadAllowed",
                                "download_allowed", reader)
                2 -> accountMax = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("accountMax",
                                "account_max", reader)
                3 -> assetMax = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("assetMax", "asset_max", reader)
                4 -> copiesMax = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("copiesMax", "copies_max", reader)
                5 -> asset = assetDownloadInfoDataAdapter.fromJson(reader) ?: throw Util.unexpectedNull("asset", "asset", reader)
                6 -> account = downloadInfoDataAdapter.fromJson(reader) ?: throw Util.unexpectedNull("account", "account", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // A local that is still null here means its key never appeared, so missingProperty names
        // both the Kotlin property and the JSON key; for example, an object lacking copies_max
        // fails even when the other six keys are valid.
        return DownloadStartResponse(header_ ?: throw Util.missingProperty("header_", "response_header", reader), downloadAllowed
                ?: throw Util.missingProperty("downloadAllowed", "download_allowed", reader),
                accountMax ?: throw Util.missingProperty("accountMax", "account_max", reader),
                assetMax ?: throw Util.missingProperty("assetMax", "asset_max", reader),
                copiesMax ?: throw Util.missingProperty("copiesMax", "copies_max", reader),
                asset ?: throw Util.missingProperty("asset", "asset", reader),
                account ?: throw Util.missingProperty("account", "account", reader))
    }

    /**
     * All seven keys are written unconditionally in the same order as options, so an object read
     * by fromJson and written back keeps that key order.
     */
    override fun toJson(writer: JsonWriter, value_: DownloadStartResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("response_header")
        responseHeaderAdapter.toJson(writer, value_.header)
        writer.name("download_allowed")
        booleanAdapter.toJson(writer, value_.downloadAllowed)
        writer.name("account_max")
        longAdapter.toJson(writer, value_.accountMax)
        writer.name("asset_max")
        longAdapter.toJson(writer, value_.assetMax)
        writer.name("copies_max")
        longAdapter.toJson(writer, value_.copiesMax)
        writer.name("asset")
        assetDownloadInfoDataAdapter.toJson(writer, value_.asset)
        writer.name("account")
        downloadInfoDataAdapter.toJson(writer, value_.account)
        writer.endObject()
    }

    /**
     * The builder capacity equals the length of the resulting text: 21 characters of prefix, 21
     * for the class name and one closing parenthesis.
     */
    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("DownloadStartResponse").append(')')
    }
}
