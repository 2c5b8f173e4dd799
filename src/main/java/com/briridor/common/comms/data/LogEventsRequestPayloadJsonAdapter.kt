/*
 * Converts LogEventsRequestPayload to and from a JSON object with the keys events and
 * request_header. fromJson records in a bitmask whether events was present, then picks either the
 * plain constructor or a reflective one that applies the default for an absent list.
 * request_header is never passed to a constructor; it is set afterwards, and only when present.
 * toJson always writes both keys.
 */
package com.briridor.common.comms.data

import com.briridor.common.data.events.Event
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class LogEventsRequestPayloadJsonAdapter(
  moshi: Moshi
) : JsonAdapter<LogEventsRequestPayload>() {
  private val options: JsonReader.Options = JsonReader.Options.of("events", "request_header")

  private val listOfEventAdapter: JsonAdapter<List<Event>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Event::class.java), emptySet(),
      "eventList")

  private val mutableMapOfStringAnyAdapter: JsonAdapter<MutableMap<String, Any>> = moshi.adapter(
      Types.newParameterizedType(MutableMap::class.java, String::class.java, Any::class.java),
      emptySet(), "request_header")

  @Volatile
  private var constructorRef: Constructor<LogEventsRequestPayload>? = null

  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("LogEventsRequestPayload").append(')') }

  override fun fromJson(reader: JsonReader): LogEventsRequestPayload {
    var eventList: List<Event>? = null
    var requestHeader: MutableMap<String, Any>? = null
    // All bits set means every constructor parameter still needs its default; bit 0 belongs to
    // eventList.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          eventList = listOfEventAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eventList",
              "events", reader)
          mask0 = mask0 and 0x00000001.inv()
        }
        1 -> {
          requestHeader = mutableMapOfStringAnyAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "request_header", "request_header", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xFFFFFFFE is -1 with bit 0 cleared, meaning events was read. eventList is therefore
    // non-null, and the direct constructor is enough.
    return if (mask0 == 0xFFFFFFFE.toInt()) {
      LogEventsRequestPayload(
        eventList = eventList!!
      ).apply {
        this.request_header = requestHeader ?: this.request_header
      }
    } else {
      val localConstructor: Constructor<LogEventsRequestPayload> = this.constructorRef ?:
          LogEventsRequestPayload::class.java.getDeclaredConstructor(List::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // When events is absent, the mask stays -1 with bit 0 set, so the constructor ignores the
      // null eventList and uses its default value instead; the trailing null fills the marker
      // parameter.
      localConstructor.newInstance(
          eventList,
          mask0,
          null
      ).apply {
        this.request_header = requestHeader ?: this.request_header
      }
    }
  }

  override fun toJson(writer: JsonWriter, value_: LogEventsRequestPayload?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("events")
    listOfEventAdapter.toJson(writer, value_.eventList)
    writer.name("request_header")
    mutableMapOfStringAnyAdapter.toJson(writer, value_.request_header)
    writer.endObject()
  }
}
