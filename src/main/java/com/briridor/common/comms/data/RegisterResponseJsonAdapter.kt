/*
 * Moshi adapter for the register response, reading response_header and device_information into
 * RegisterResponse and writing them back. fromJson loops over the names in any order, using the
 * index from selectName to pick each nested adapter. A JSON null for either field throws during
 * the loop, and a field still absent at the end throws a missing-property error. Unknown names are
 * skipped, and a repeated name keeps its last value.
 */
package com.briridor.common.comms.data

import com.briridor.common.comms.internal.ResponseDeviceInfo
import com.briridor.common.comms.internal.ResponseHeader
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Reads and writes RegisterResponse: the response_header and the device_information, both
 * required.
 */
class RegisterResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<RegisterResponse>() {
  /**
   * The positions in this list, 0 and 1, are the branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("response_header",
      "device_information")

  private val responseHeaderAdapter: JsonAdapter<ResponseHeader> =
      moshi.adapter(ResponseHeader::class.java, emptySet(), "header")

  private val responseDeviceInfoAdapter: JsonAdapter<ResponseDeviceInfo> =
      moshi.adapter(ResponseDeviceInfo::class.java, emptySet(), "deviceInfo")

  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("RegisterResponse").append(')') }

  override fun fromJson(reader: JsonReader): RegisterResponse {
    var header: ResponseHeader? = null
    var deviceInfo: ResponseDeviceInfo? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> header = responseHeaderAdapter.fromJson(reader) ?: throw Util.unexpectedNull("header",
            "response_header", reader)
        // An explicit null device_information is rejected here, before the missing-field check
        // after the loop.
        1 -> deviceInfo = responseDeviceInfoAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("deviceInfo", "device_information", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping both the name and the value keeps the reader positioned on the next name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Both fields are required, so a response carrying only a header fails to parse.
    return RegisterResponse(
        header = header ?: throw Util.missingProperty("header", "response_header", reader),
        deviceInfo = deviceInfo ?: throw Util.missingProperty("deviceInfo", "device_information",
            reader)
    )
  }

  /**
   * toJson writes both fields in fixed order; a null value throws unless the adapter is wrapped
   * with nullSafe().
   */
  override fun toJson(writer: JsonWriter, value_: RegisterResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("response_header")
    responseHeaderAdapter.toJson(writer, value_.header)
    writer.name("device_information")
    responseDeviceInfoAdapter.toJson(writer, value_.deviceInfo)
    writer.endObject()
  }
}
