/*
 * Converts DownloadWarningEvent to and from a JSON object with snake_case keys, using Moshi.
 * fromJson matches each key against the options table and reads its value with one of five type
 * adapters. It also keeps a bitmask of which constructor parameters that have defaults were
 * actually read. If every tracked parameter was read, it calls the primary constructor directly.
 * Otherwise it finds the Kotlin defaults constructor by reflection once, caches it in
 * constructorRef, and passes the mask so missing parameters take their declared defaults. toJson
 * writes the same keys in the same order.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DownloadWarningEventJsonAdapter(moshi: Moshi) : JsonAdapter<DownloadWarningEvent>() {
  /**
   * The position of each name in this list is the number selectName returns and the when branches
   * in fromJson match, so inserting or reordering a name means renumbering those branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("asset_id",
      "asset_uuid",
      "source_file",
      "source_line",
      "error_code",
      "error_message",
      "sub_error_code",
      "sub_error_message",
      "event_instances",
      "fastplay",
      "event",
      "uuid",
      "timestamp",
      "user_id",
      "application_state",
      "device_type",
      "operating_system",
      "bearer",
      "device_id",
      "external_device_id",
      "device_created",
      "user_created",
      "client_version",
      "platform")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java, emptySet(), "assetId")

  /**
   * Uses the boxed Integer type so that null can pass through, while intAdapter below targets
   * primitive int and its results are null-checked by the callers.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter<Int?>(Int::class.javaObjectType, emptySet(), "sourceLine")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, emptySet(), "errorCode")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "uuid")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.java, emptySet(),
      "timestamp")

  @Volatile
  private var constructorRef: Constructor<DownloadWarningEvent>? = null

  public override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("DownloadWarningEvent").append(')') }

  public override fun fromJson(reader: JsonReader): DownloadWarningEvent? {
    // Each cleared bit marks a constructor parameter read from JSON instead of its default
    var mask = -1
    var assetId: String? = null
    var assetUuid: String? = null
    var sourceFile: String? = null
    var sourceLine: Int? = null
    var errorCode: Int? = null
    var errorMessage: String? = null
    var subErrorCode: Int? = null
    var subErrorMessage: String? = null
    // Non-null placeholders like 0 and 0L are needed for primitive constructor parameters: when a
    // key is absent, the value is still handed to the reflective constructor, and reflection
    // cannot unbox null into an int or long.
    var eventDataInstances: Int? = 0
    var fastplay: Int? = null
    var event: Int? = 0
    var uuid: String? = null
    var timestamp: Long? = 0L
    var userId: String? = null
    var appState: Int? = 0
    var deviceType: String? = null
    var os: String? = null
    var bearer: Int? = 0
    var deviceId: String? = null
    var externalDeviceId: String? = null
    var deviceCreated: Long? = 0L
    var userCreated: Long? = 0L
    var clientVersion: String? = null
    var platform: Int? = 0
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // assetId, assetUuid, fastplay and errorCode clear no mask bit. If absent they stay null,
        // and only errorCode is then rejected.
        0 -> assetId = nullableStringAdapter.fromJson(reader)
        1 -> assetUuid = nullableStringAdapter.fromJson(reader)
        2 -> {
          sourceFile = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xfffffffb.toInt()
        }
        3 -> {
          sourceLine = nullableIntAdapter.fromJson(reader)
          mask = mask and 0xfffffff7.toInt()
        }
        4 -> {
          // Only errorCode rejects JSON null without tracking a bit, because it has no default to
          // fall back on. It is checked for absence after the loop.
          errorCode = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("errorCode",
              "error_code", reader)
        }
        5 -> {
          errorMessage = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xffffffdf.toInt()
        }
        6 -> {
          subErrorCode = nullableIntAdapter.fromJson(reader)
          mask = mask and 0xffffffbf.toInt()
        }
        7 -> {
          subErrorMessage = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xffffff7f.toInt()
        }
        8 -> {
          eventDataInstances = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "eventDataInstances", "event_instances", reader)
          mask = mask and 0xfffffeff.toInt()
        }
        9 -> fastplay = nullableIntAdapter.fromJson(reader)
        10 -> {
          event = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("event", "event",
              reader)
          mask = mask and 0xfffffbff.toInt()
        }
        11 -> {
          uuid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uuid", "uuid",
              reader)
          mask = mask and 0xffffefff.toInt()
        }
        12 -> {
          timestamp = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp",
              "timestamp", reader)
          mask = mask and 0xffffdfff.toInt()
        }
        13 -> {
          userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "user_id",
              reader)
          mask = mask and 0xffffbfff.toInt()
        }
        14 -> {
          appState = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appState",
              "application_state", reader)
          mask = mask and 0xffff7fff.toInt()
        }
        15 -> {
          deviceType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceType",
              "device_type", reader)
          mask = mask and 0xfffeffff.toInt()
        }
        16 -> {
          os = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("os", "operating_system",
              reader)
          mask = mask and 0xfffdffff.toInt()
        }
        17 -> {
          bearer = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bearer", "bearer",
              reader)
          mask = mask and 0xfffbffff.toInt()
        }
        18 -> {
          deviceId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceId",
              "device_id", reader)
          mask = mask and 0xfff7ffff.toInt()
        }
        19 -> {
          externalDeviceId = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xffefffff.toInt()
        }
        20 -> {
          deviceCreated = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceCreated",
              "device_created", reader)
          mask = mask and 0xffdfffff.toInt()
        }
        21 -> {
          userCreated = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userCreated",
              "user_created", reader)
          mask = mask and 0xffbfffff.toInt()
        }
        22 -> {
          clientVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("clientVersion",
              "client_version", reader)
          mask = mask and 0xff7fffff.toInt()
        }
        23 -> {
          platform = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("platform", "platform",
              reader)
          mask = mask and 0xfeffffff.toInt()
        }
        -1 -> {
          // selectName leaves an unmatched name unconsumed, so both the name and its value must be
          // skipped. If a key repeats, the later value overwrites the earlier one.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfe000a13 keeps bits 0, 1, 4 and 9 for the untracked parameters, bit 11 for the constructor
    // parameter that has no JSON key, and bits 25 to 31 unused. So the mask equals it only when
    // every tracked key was present. If, say, only source_file is missing, bit 2 remains and the
    // mask is 0xfe000a17, which takes the reflective path.
    if (mask == 0xfe000a13.toInt()) {
      // Every tracked value was read on this path, so the !! operators cannot fail. The parameter
      // without a JSON key is left out so Kotlin applies its default.
      return DownloadWarningEvent(
        assetId = assetId,
        assetUuid = assetUuid,
        sourceFile = sourceFile,
        sourceLine = sourceLine,
        errorCode = errorCode ?: throw Util.missingProperty("errorCode", "error_code", reader),
        errorMessage = errorMessage,
        subErrorCode = subErrorCode,
        subErrorMessage = subErrorMessage,
        eventDataInstances = eventDataInstances!!,
        fastplay = fastplay,
        event = event!!,
        uuid = uuid!!,
        timestamp = timestamp!!,
        userId = userId!!,
        appState = appState!!,
        deviceType = deviceType!!,
        os = os!!,
        bearer = bearer!!,
        deviceId = deviceId!!,
        externalDeviceId = externalDeviceId,
        deviceCreated = deviceCreated!!,
        userCreated = userCreated!!,
        clientVersion = clientVersion!!,
        platform = platform!!
      )
    }
    // Reads the volatile field once into a local, so the check and the use see the same value.
    val localConstructor: Constructor<DownloadWarningEvent>? = this.constructorRef
    val constructorToUse: Constructor<DownloadWarningEvent> = if (localConstructor == null) {
      // The types mirror the constructor parameters in order, with primitives where the property
      // is non-null. They are followed by an int for the mask and the marker type that identifies
      // the synthetic defaults constructor.
      val newConstructor: Constructor<DownloadWarningEvent> =
          DownloadWarningEvent::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, Int::class.javaObjectType, Int::class.java,
          String::class.java, Int::class.javaObjectType, String::class.java, Int::class.java,
          Int::class.javaObjectType, Int::class.java, String::class.java, String::class.java,
          Long::class.java, String::class.java, Int::class.java, String::class.java,
          String::class.java, Int::class.java, String::class.java, String::class.java, Long::class.java,
          Long::class.java, String::class.java, Int::class.java, Int::class.java,
          Util.DEFAULT_CONSTRUCTOR_MARKER)
      this.constructorRef = newConstructor
      newConstructor
    } else {
      localConstructor
    }
    // The twelfth argument is null for the parameter with no JSON key. Its bit 11 stays set in the
    // mask, so the constructor substitutes that parameter's default. The final null fills the
    // marker parameter.
    return constructorToUse.newInstance(
      assetId,
      assetUuid,
      sourceFile,
      sourceLine,
      errorCode ?: throw Util.missingProperty("errorCode", "error_code", reader),
      errorMessage,
      subErrorCode,
      subErrorMessage,
      eventDataInstances,
      fastplay,
      event,
      null,
      uuid,
      timestamp,
      userId,
      appState,
      deviceType,
      os,
      bearer,
      deviceId,
      externalDeviceId,
      deviceCreated,
      userCreated,
      clientVersion,
      platform,
      mask,
      null
    )
  }

  /**
   * The value must not be null; callers needing null support wrap this adapter with nullSafe.
   */
  public override fun toJson(writer: JsonWriter, value_: DownloadWarningEvent?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All 24 keys are written every time, though whether a null value is emitted depends on the
    // writer's serializeNulls setting. The property that has no key is never written, so after a
    // round trip it holds its default.
    writer.beginObject()
    writer.name("asset_id")
    nullableStringAdapter.toJson(writer, value_.assetId)
    writer.name("asset_uuid")
    nullableStringAdapter.toJson(writer, value_.assetUuid)
    writer.name("source_file")
    nullableStringAdapter.toJson(writer, value_.sourceFile)
    writer.name("source_line")
    nullableIntAdapter.toJson(writer, value_.sourceLine)
    writer.name("error_code")
    intAdapter.toJson(writer, value_.errorCode)
    writer.name("error_message")
    nullableStringAdapter.toJson(writer, value_.errorMessage)
    writer.name("sub_error_code")
    nullableIntAdapter.toJson(writer, value_.subErrorCode)
    writer.name("sub_error_message")
    nullableStringAdapter.toJson(writer, value_.subErrorMessage)
    writer.name("event_instances")
    intAdapter.toJson(writer, value_.eventDataInstances)
    writer.name("fastplay")
    nullableIntAdapter.toJson(writer, value_.fastplay)
    writer.name("event")
    intAdapter.toJson(writer, value_.event)
    writer.name("uuid")
    stringAdapter.toJson(writer, value_.uuid)
    writer.name("timestamp")
    longAdapter.toJson(writer, value_.timestamp)
    writer.name("user_id")
    stringAdapter.toJson(writer, value_.userId)
    writer.name("application_state")
    intAdapter.toJson(writer, value_.appState)
    writer.name("device_type")
    stringAdapter.toJson(writer, value_.deviceType)
    writer.name("operating_system")
    stringAdapter.toJson(writer, value_.os)
    writer.name("bearer")
    intAdapter.toJson(writer, value_.bearer)
    writer.name("device_id")
    stringAdapter.toJson(writer, value_.deviceId)
    // externalDeviceId is the only device field written through the nullable adapter, which
    // mirrors the nullable read in fromJson.
    writer.name("external_device_id")
    nullableStringAdapter.toJson(writer, value_.externalDeviceId)
    writer.name("device_created")
    longAdapter.toJson(writer, value_.deviceCreated)
    writer.name("user_created")
    longAdapter.toJson(writer, value_.userCreated)
    writer.name("client_version")
    stringAdapter.toJson(writer, value_.clientVersion)
    writer.name("platform")
    intAdapter.toJson(writer, value_.platform)
    writer.endObject()
  }
}
