/*
 * Moshi adapter that turns a backplane device-list response into DeviceResponse and back. fromJson
 * walks the object's names in any order, and the Options index chosen for each name selects the
 * nested adapter for that field. An explicit JSON null for any field throws at once, and a field
 * still missing when the object ends throws after the loop. Unknown names are skipped, and a
 * repeated name keeps its last value. toJson always writes the three fields in a fixed order.
 */
package com.briridor.common.comms.data

import com.briridor.common.comms.internal.ResponseDeviceInfo
import com.briridor.common.comms.internal.ResponseHeader
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * Reads and writes DeviceResponse: the response_header, the account's devices and this device's
 * device_information, all required.
 */
internal class DeviceResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<DeviceResponse>() {
  /**
   * Each name's position in this list is the number matched in fromJson's when, so the two must
   * change together.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("response_header", "devices",
      "device_information")

  private val responseHeaderAdapter: JsonAdapter<ResponseHeader> =
      moshi.adapter(ResponseHeader::class.java, emptySet(), "header")

  private val listOfResponseDeviceInfoAdapter: JsonAdapter<List<ResponseDeviceInfo>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ResponseDeviceInfo::class.java),
      emptySet(), "devices")

  private val responseDeviceInfoAdapter: JsonAdapter<ResponseDeviceInfo> =
      moshi.adapter(ResponseDeviceInfo::class.java, emptySet(), "deviceInfo")

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("DeviceResponse").append(')') }

  override fun fromJson(reader: JsonReader): DeviceResponse {
    var header: ResponseHeader? = null
    var devices: List<ResponseDeviceInfo>? = null
    var deviceInfo: ResponseDeviceInfo? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the index of a known name or -1 for any other name.
      when (reader.selectName(options)) {
        0 -> header = responseHeaderAdapter.fromJson(reader) ?: throw Util.unexpectedNull("header",
            "response_header", reader)
        // An explicit null list is rejected, whereas an empty array gives an empty list.
        1 -> devices = listOfResponseDeviceInfoAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("devices", "devices", reader)
        2 -> deviceInfo = responseDeviceInfoAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("deviceInfo", "device_information", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // The name and its value are both consumed so that the loop stays aligned on the next
          // name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A field that never appeared raises a JsonDataException naming both its Kotlin and JSON
    // names.
    return DeviceResponse(
        header = header ?: throw Util.missingProperty("header", "response_header", reader),
        devices = devices ?: throw Util.missingProperty("devices", "devices", reader),
        deviceInfo = deviceInfo ?: throw Util.missingProperty("deviceInfo", "device_information",
            reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: DeviceResponse?) {
    if (value_ == null) {
      // A null value is not written as JSON null, so a caller that needs that must use nullSafe().
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("response_header")
    responseHeaderAdapter.toJson(writer, value_.header)
    writer.name("devices")
    listOfResponseDeviceInfoAdapter.toJson(writer, value_.devices)
    writer.name("device_information")
    responseDeviceInfoAdapter.toJson(writer, value_.deviceInfo)
    writer.endObject()
  }
}
