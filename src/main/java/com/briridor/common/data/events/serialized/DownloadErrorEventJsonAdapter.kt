/*
 * Converts DownloadErrorEvent objects to and from JSON objects with snake_case keys for the Moshi
 * library. fromJson walks the object once. It matches each key against a fixed name table, reads
 * the value with one of five type-specific delegate adapters, and clears a bit in an int mask for
 * each key that backs a property with a default. Once the object ends, a complete mask lets it
 * call the primary constructor directly. Otherwise it calls Kotlin's synthetic defaults
 * constructor by reflection, looked up once and cached, passing the mask so absent properties take
 * their defaults. toJson writes every property except clientId under the same keys.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * The Moshi instance is used only while the adapter is built, to look up the delegate adapters
 * below; after that the only mutable state is the cached constructor.
 */
@Suppress("unused")
class DownloadErrorEventJsonAdapter(moshi: Moshi) : JsonAdapter<DownloadErrorEvent>() {
  /**
   * selectName returns a key's position in this list, so this order fixes the branch numbers 0 to
   * 23 in fromJson; reordering names without renumbering the branches would route values into the
   * wrong properties.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("asset_id", "asset_uuid",
      "source_file", "source_line", "error_code", "error_message", "sub_error_code",
      "sub_error_message", "event_instances", "fastplay", "event", "uuid", "timestamp", "user_id",
      "application_state", "device_type", "operating_system", "bearer", "device_id",
      "external_device_id", "device_created", "user_created", "client_version", "platform")

  /**
   * Each delegate is shared by every property of its type, and the last argument names a property
   * only for Moshi's error messages; the nullable delegates pass a JSON null through as null,
   * while results of the non-null ones are still checked in fromJson.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "assetId")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "sourceLine")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "errorCode")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "uuid")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "timestamp")

  /**
   * Filled on the first read that lacks a defaultable key, then reused; Volatile makes the
   * reference visible across threads, and two threads racing on the first lookup both resolve the
   * same constructor.
   */
  @Volatile
  private var constructorRef: Constructor<DownloadErrorEvent>? = null

  /**
   * The builder capacity of 40 equals the length of the returned label.
   */
  override fun toString(): String {
    val s = StringBuilder(40).append("GeneratedJsonAdapter(DownloadErrorEvent)").toString()
    return s
  }

  /**
   * A required non-null key that arrives as JSON null fails at once with unexpectedNull, but a
   * missing error_code fails only after the whole object has been read.
   */
  override fun fromJson(reader: JsonReader): DownloadErrorEvent? {
    // These locals start at 0 or null so they can always be passed by position to the defaults
    // constructor; for any key that was not read, its set mask bit makes the constructor ignore
    // the value and apply the property's default.
    var deviceCreated: Long? = 0L
    var userCreated: Long? = 0L
    var clientVersion: String? = null
    var platform: Int? = 0
    var assetId: String? = null
    var assetUuid: String? = null
    var sourceFile: String? = null
    var sourceLine: Int? = null
    var errorCode: Int? = null
    var errorMessage: String? = null
    var subErrorCode: Int? = null
    var subErrorMessage: String? = null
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
    // Bit i of mask0 matches the i-th constructor parameter, from assetId at 0 to platform at 24,
    // and starts set; each branch for a property with a default clears its own bit, for example
    // source_file clears bit 2 via 0xfffffffb.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // The branches for assetId, assetUuid, errorCode and fastplay clear no bit, so those values
      // are passed exactly as read, or null when absent; clientId at position 11 has no key, so
      // bit 11 always stays set.
      when (reader.selectName(options)) {
        0 -> {
            assetId = nullableStringAdapter.fromJson(reader)
        }
        1 -> {
            assetUuid = nullableStringAdapter.fromJson(reader)
        }
        2 -> {
            sourceFile = nullableStringAdapter.fromJson(reader)
            // The bit is cleared even when the value read is null, so an explicit JSON null keeps
            // null instead of being replaced by the default.
            mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
            sourceLine = nullableIntAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
            errorCode = intAdapter.fromJson(reader)
            // A JSON null for error_code is rejected here; an absent key leaves errorCode null and
            // is caught after the loop.
            if (errorCode == null) {
                throw Util.unexpectedNull("errorCode", "error_code", reader)
            }
        }
        5 -> {
            errorMessage = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
            subErrorCode = nullableIntAdapter.fromJson(reader)
            mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
            subErrorMessage = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
            eventDataInstances = intAdapter.fromJson(reader)
            if (eventDataInstances == null) {
                throw Util.unexpectedNull("eventDataInstances", "event_instances", reader)
            }
            mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
            fastplay = nullableIntAdapter.fromJson(reader)
        }
        10 -> {
            event = intAdapter.fromJson(reader)
            if (event == null) {
                throw Util.unexpectedNull("event", "event", reader)
            }
            mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> {
            uuid = stringAdapter.fromJson(reader)
            if (uuid == null) {
                throw Util.unexpectedNull("uuid", "uuid", reader)
            }
            mask0 = mask0 and 0xffffefff.toInt()
        }
        12 -> {
            timestamp = longAdapter.fromJson(reader)
            if (timestamp == null) {
                throw Util.unexpectedNull("timestamp", "timestamp", reader)
            }
            mask0 = mask0 and 0xffffdfff.toInt()
        }
        13 -> {
            userId = stringAdapter.fromJson(reader)
            if (userId == null) {
                throw Util.unexpectedNull("userId", "user_id", reader)
            }
            mask0 = mask0 and 0xffffbfff.toInt()
        }
        14 -> {
            appState = intAdapter.fromJson(reader)
            if (appState == null) {
                throw Util.unexpectedNull("appState", "application_state", reader)
            }
            mask0 = mask0 and 0xffff7fff.toInt()
        }
        15 -> {
            deviceType = stringAdapter.fromJson(reader)
            if (deviceType == null) {
                throw Util.unexpectedNull("deviceType", "device_type", reader)
            }
            mask0 = mask0 and 0xfffeffff.toInt()
        }
        16 -> {
            os = stringAdapter.fromJson(reader)
            if (os == null) {
                throw Util.unexpectedNull("os", "operating_system", reader)
            }
            mask0 = mask0 and 0xfffdffff.toInt()
        }
        17 -> {
            bearer = intAdapter.fromJson(reader)
            if (bearer == null) {
                throw Util.unexpectedNull("bearer", "bearer", reader)
            }
            mask0 = mask0 and 0xfffbffff.toInt()
        }
        18 -> {
            deviceId = stringAdapter.fromJson(reader)
            if (deviceId == null) {
                throw Util.unexpectedNull("deviceId", "device_id", reader)
            }
            mask0 = mask0 and 0xfff7ffff.toInt()
        }
        19 -> {
            externalDeviceId = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xffefffff.toInt()
        }
        20 -> {
            deviceCreated = longAdapter.fromJson(reader)
            if (deviceCreated == null) {
                throw Util.unexpectedNull("deviceCreated", "device_created", reader)
            }
            mask0 = mask0 and 0xffdfffff.toInt()
        }
        21 -> {
            userCreated = longAdapter.fromJson(reader)
            if (userCreated == null) {
                throw Util.unexpectedNull("userCreated", "user_created", reader)
            }
            mask0 = mask0 and 0xffbfffff.toInt()
        }
        22 -> {
            clientVersion = stringAdapter.fromJson(reader)
            if (clientVersion == null) {
                throw Util.unexpectedNull("clientVersion", "client_version", reader)
            }
            mask0 = mask0 and 0xff7fffff.toInt()
        }
        23 -> {
            platform = intAdapter.fromJson(reader)
            if (platform == null) {
                throw Util.unexpectedNull("platform", "platform", reader)
            }
            mask0 = mask0 and 0xfeffffff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfe000a13 has bits 0, 1, 4, 9, 11 and 25 to 31 set, so mask0 equals it only when all 20
    // defaultable keys were read; then the primary constructor runs without reflection and
    // clientId gets its default. If source_file is absent, bit 2 stays set, mask0 is 0xfe000a17,
    // and the reflective path below runs.
    if (mask0 == 0xfe000a13.toInt()) {
      @Suppress("CAST_NEVER_SUCCEEDS")
      return DownloadErrorEvent(
          assetId = assetId,
          assetUuid = assetUuid,
          sourceFile = sourceFile,
          sourceLine = sourceLine,
          errorCode = errorCode?.toInt() ?: throw Util.missingProperty("errorCode", "error_code", reader),
          errorMessage = errorMessage,
          subErrorCode = subErrorCode,
          subErrorMessage = subErrorMessage,
          eventDataInstances = eventDataInstances as Int,
          fastplay = fastplay,
          event = event as Int,
          uuid = uuid as String,
          timestamp = timestamp as Long,
          userId = userId as String,
          appState = appState as Int,
          deviceType = deviceType as String,
          os = os as String,
          bearer = bearer as Int,
          deviceId = deviceId as String,
          externalDeviceId = externalDeviceId,
          deviceCreated = deviceCreated as Long,
          userCreated = userCreated as Long,
          clientVersion = clientVersion as String,
          platform = platform as Int
      )
    }
    // Reading the volatile field once into a local makes the null check and the later use see the
    // same reference.
    val localConstructorRef = this.constructorRef
    // The parameter types follow the 25 constructor parameters in order, then the int mask and the
    // DefaultConstructorMarker that Kotlin appends to a defaults constructor; boxed Integer types
    // mark the nullable Int parameters.
    val constructor: Constructor<DownloadErrorEvent> = if (localConstructorRef == null) {
      @Suppress("UNCHECKED_CAST")
      DownloadErrorEvent::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, Int::class.javaObjectType, Int::class.java, String::class.java,
          Int::class.javaObjectType, String::class.java, Int::class.java, Int::class.javaObjectType,
          Int::class.java, String::class.java, String::class.java, Long::class.java,
          String::class.java, Int::class.java, String::class.java, String::class.java, Int::class.java,
          String::class.java, String::class.java, Long::class.java, Long::class.java,
          String::class.java, Int::class.java, Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER)
      .also { this.constructorRef = it }
    } else {
      localConstructorRef
    }
    // errorCode has no default, so a missing error_code key fails here before any instance is
    // built.
    if (errorCode == null) throw Util.missingProperty("errorCode", "error_code", reader)
    // clientId is passed null with its mask bit set, so it takes its declared default; every other
    // absent defaultable property gets its default the same way, through its still-set bit.
    val result =
    constructor.newInstance(
        /* assetId = */assetId,
        /* assetUuid = */assetUuid,
        /* sourceFile = */sourceFile,
        /* sourceLine = */sourceLine,
        /* errorCode = */errorCode,
        /* errorMessage = */errorMessage,
        /* subErrorCode = */subErrorCode,
        /* subErrorMessage = */subErrorMessage,
        /* eventDataInstances = */eventDataInstances,
        /* fastplay = */fastplay,
        /* event = */event,
        /* clientId = */null,
        /* uuid = */uuid,
        /* timestamp = */timestamp,
        /* userId = */userId,
        /* appState = */appState,
        /* deviceType = */deviceType,
        /* os = */os,
        /* bearer = */bearer,
        /* deviceId = */deviceId,
        /* externalDeviceId = */externalDeviceId,
        /* deviceCreated = */deviceCreated,
        /* userCreated = */userCreated,
        /* clientVersion = */clientVersion,
        /* platform = */platform,
        /* deleteMask = */mask0,
        /* DefaultConstructorMarker = */null)
    return result
  }

  /**
   * Keys are written in the same order as the options table. clientId is never written, so reading
   * the output back gives it its default. Nullable properties holding null are dropped unless the
   * writer serializes nulls, and on reading, any of those that have defaults then get the default
   * rather than null.
   */
  override fun toJson(writer: JsonWriter, value_: DownloadErrorEvent?) {
    // A null event is rejected rather than written as JSON null; wrapping the adapter with
    // nullSafe() lets it accept null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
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
