/*
 * Converts a ResponseHeader to and from a JSON object with the keys timestamp, response_code,
 * response_string and x-sig. Reading matches each key against the options table by index and
 * passes the value to the adapter for its type. The header is built only after the whole object is
 * consumed. Writing emits the four keys in that same order. The first three fields are required
 * and x-sig is optional.
 */
package com.briridor.common.comms.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class ResponseHeaderJsonAdapter(moshi: Moshi) : JsonAdapter<ResponseHeader>() {
  /**
   * The order of these names sets the indices 0 to 3 tested in fromJson, so adding or reordering a
   * name means changing the matching branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("timestamp", "response_code",
      "response_string", "x-sig")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "timestamp")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "code")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "response")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "xsig")

  /**
   * A key that appears twice keeps its last value. An explicit JSON null for a required key fails
   * at once with unexpectedNull. A required key that never appears fails after endObject with
   * missingProperty; for example {"timestamp":5,"response_code":200} throws for response_string.
   */
  override fun fromJson(reader: JsonReader): ResponseHeader {
    var timestamp: Long? = null
    var code: Int? = null
    var response: String? = null
    var xsig: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> timestamp = longAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("timestamp", "timestamp", reader)
        1 -> code = intAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("code", "response_code", reader)
        2 -> response = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("response", "response_string", reader)
        // A null value and a missing x-sig key both leave xsig null.
        3 -> xsig = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return ResponseHeader(
        timestamp = timestamp ?: throw Util.missingProperty("timestamp", "timestamp", reader),
        code = code ?: throw Util.missingProperty("code", "response_code", reader),
        response = response ?: throw Util.missingProperty("response", "response_string", reader),
        xsig = xsig
    )
  }

  override fun toJson(writer: JsonWriter, value_: ResponseHeader?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("timestamp")
    longAdapter.toJson(writer, value_.timestamp)
    writer.name("response_code")
    intAdapter.toJson(writer, value_.code)
    writer.name("response_string")
    stringAdapter.toJson(writer, value_.response)
    writer.name("x-sig")
    nullableStringAdapter.toJson(writer, value_.xsig)
    writer.endObject()
  }

  override fun toString(): String = buildString(36) {
    append("GeneratedJsonAdapter(").append("ResponseHeader").append(')')
  }

}
