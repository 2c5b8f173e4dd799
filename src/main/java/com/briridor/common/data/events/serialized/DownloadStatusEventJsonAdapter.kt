/*
 * Converts DownloadStatusEvent to and from a flat JSON object with snake_case keys, using Moshi
 * adapters fetched once per value type and shared across fields. Reading matches each key to its
 * index in options, stores the value in a local, and clears a bit in mask0 for every property that
 * has a constructor default. After the object ends, the mask decides between calling the
 * constructor directly and calling a defaults constructor found by reflection, which is looked up
 * once and cached in constructorRef. Writing emits all 28 keys in the same fixed order.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Uses the Moshi instance only during construction, to resolve the per-type delegate adapters.
 */
class DownloadStatusEventJsonAdapter(
  moshi: Moshi
) : JsonAdapter<DownloadStatusEvent>() {

  /**
   * Each name's position here is the index selectName returns, so the when branches in fromJson
   * depend on this order; inserting or reordering a name shifts every later case.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("asset_id",
      "asset_uuid",
      "blocked_disk",
      "blocked_network",
      "blocked_account",
      "blocked_authentication",
      "blocked_device_limit",
      "blocked_low_memory",
      "blocked_cellular",
      "blocked_battery",
      "asset_permission_status",
      "asset_download_status",
      "fraction_complete",
      "engine_status",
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
  /**
   * The third argument is only a field name Moshi uses in messages; this one adapter serves every
   * non-null String property, not just assetId, and the same holds for the adapters below.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "assetId")
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "assetUuid")
  /**
   * Int::class.javaObjectType requests the boxed Integer adapter so JSON null can be read into the
   * nullable blocked fields, while intAdapter below uses the primitive int type for non-null
   * properties.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "blockedDisk")
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "assetPermissionStatus")
  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java, emptySet(),
      "fractionComplete")
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "timestamp")

  /**
   * Volatile so a constructor stored by one thread is seen by others; until it is stored,
   * concurrent first calls may each look it up, and the last store wins.
   */
  @Volatile
  private var constructorRef: Constructor<DownloadStatusEvent>? = null

  /**
   * 41 is the exact length of "GeneratedJsonAdapter(DownloadStatusEvent)": 21 + 19 + 1 characters.
   */
  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("DownloadStatusEvent").append(')') }

  /**
   * The required properties (assetId, assetPermissionStatus, assetDownloadStatus,
   * fractionComplete, engineStatus) have no mask bit; when absent they stay null and trigger
   * missingProperty at construction. A key that appears twice keeps its last value.
   */
  override fun fromJson(reader: JsonReader): DownloadStatusEvent {
     var assetId: String? = null
     var assetUuid: String? = null
     var blockedDisk: Int? = null
     var blockedNetwork: Int? = null
     var blockedAccount: Int? = null
     var blockedAuthentication: Int? = null
     var blockedDeviceLimit: Int? = null
     var blockedLowMemory: Int? = null
     var blockedCellular: Int? = null
     var blockedBattery: Int? = null
     var assetPermissionStatus: Int? = null
     var assetDownloadStatus: Int? = null
     var fractionComplete: Double? = null
     var engineStatus: Int? = null
     // These placeholder zeros exist because the reflective constructor takes primitive int and
     // long here, and Constructor.newInstance cannot unbox null; when a key is absent, its mask
     // bit makes the constructor ignore the placeholder and use the default.
     var event: Int? = 0
     var uuid: String? = null
     var timestamp: Long? = 0L
     var userId: String? = null
     var appState: Int? = 0
     var deviceType: String? = null
     var os: String? = null
     // bearer and platform copy event while it still holds 0, and deviceCreated and userCreated
     // copy timestamp's 0L, so they never follow values read later.
     var bearer: Int? = event
     var deviceId: String? = null
     var externalDeviceId: String? = null
     var deviceCreated: Long? = timestamp
     var userCreated: Long? = timestamp
     var clientVersion: String? = null
     var platform: Int? = event
     // Starts with all 32 bits set; each branch for a defaulted property clears the bit matching
     // that property's constructor parameter index, e.g. blockedDisk is parameter 2 and clears 4
     // (1 shl 2).
     var mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the matching index in options, or -1 for a name not in it.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping the value as well leaves the reader on the next name, so unknown keys are
          // ignored rather than treated as errors.
          reader.skipValue()
        }
        // A JSON null for a non-null property is rejected here with both the Kotlin and the JSON
        // name, so once assigned these locals hold non-null values.
        0 -> {
          assetId = stringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("assetId", "asset_id", reader)
        }
        1 -> {
          // assetUuid has no mask bit, so an absent key passes null to the constructor rather than
          // any default.
          assetUuid = nullableStringAdapter.fromJson(reader)
        }
        2 -> {
          blockedDisk = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (4).inv()
        }
        3 -> {
          blockedNetwork = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (8).inv()
        }
        4 -> {
          blockedAccount = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (16).inv()
        }
        5 -> {
          blockedAuthentication = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (32).inv()
        }
        6 -> {
          blockedDeviceLimit = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (64).inv()
        }
        7 -> {
          blockedLowMemory = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (128).inv()
        }
        8 -> {
          blockedCellular = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (256).inv()
        }
        9 -> {
          blockedBattery = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (512).inv()
        }
        // No mask bit is cleared for these four because they have no default; their presence is
        // checked after the loop instead.
        10 -> {
          assetPermissionStatus = intAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("assetPermissionStatus", "asset_permission_status",
              reader)
        }
        11 -> {
          assetDownloadStatus = intAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("assetDownloadStatus", "asset_download_status", reader)
        }
        12 -> {
          fractionComplete = doubleAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("fractionComplete", "fraction_complete", reader)
        }
        13 -> {
          engineStatus = intAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("engineStatus", "engine_status", reader)
        }
        // Bit 15 is skipped: constructor parameter 15 has no JSON key, so that bit is never
        // cleared, and uuid, parameter 16, clears bit 16 (65536).
        14 -> {
          event = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("event", "event", reader)
          mask0 = mask0 and (16384).inv()
        }
        15 -> {
          uuid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uuid", "uuid",
              reader)
          mask0 = mask0 and (65536).inv()
        }
        16 -> {
          timestamp = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp",
              "timestamp", reader)
          mask0 = mask0 and (131072).inv()
        }
        17 -> {
          userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "user_id",
              reader)
          mask0 = mask0 and (262144).inv()
        }
        18 -> {
          appState = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appState",
              "application_state", reader)
          mask0 = mask0 and (524288).inv()
        }
        19 -> {
          deviceType = stringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("deviceType", "device_type", reader)
          mask0 = mask0 and (1048576).inv()
        }
        20 -> {
          os = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("os",
              "operating_system", reader)
          mask0 = mask0 and (2097152).inv()
        }
        21 -> {
          bearer = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bearer", "bearer",
              reader)
          mask0 = mask0 and (4194304).inv()
        }
        22 -> {
          deviceId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceId",
              "device_id", reader)
          mask0 = mask0 and (8388608).inv()
        }
        23 -> {
          // An explicit JSON null still clears this bit (1 shl 24), so it overrides the
          // constructor default, while an absent key keeps the default.
          externalDeviceId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (16777216).inv()
        }
        24 -> {
          deviceCreated = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceCreated",
              "device_created", reader)
          mask0 = mask0 and (33554432).inv()
        }
        25 -> {
          userCreated = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userCreated",
              "user_created", reader)
          mask0 = mask0 and (67108864).inv()
        }
        26 -> {
          clientVersion = stringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("clientVersion", "client_version", reader)
          // 0xf7ffffff equals (134217728).inv(), clearing bit 27 for clientVersion, parameter 27,
          // like the other branches.
          mask0 = mask0 and 0xf7ffffff.toInt()
        }
        27 -> {
          platform = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("platform", "platform",
              reader)
          mask0 = mask0 and (268435456).inv()
        }
      }
    }
    // The mask is examined only after every key is consumed, so the order of keys in the JSON does
    // not matter.
    reader.endObject()
    // 0xe000bc03 is -1 with bits 2–9, 14 and 16–28 cleared, so it matches only when every
    // defaulted key was present; bits 0, 1, 10–13 and 15 stay set either way. Parameter 15 is not
    // named in this call and takes its Kotlin default. The !! below cannot throw, since each such
    // key was read by a branch that throws on null.
    if (mask0 == 0xe000bc03.toInt()) {
      // All JSON properties with defaults are set, invoke the constructor directly
      return DownloadStatusEvent(
          assetId = assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
          assetUuid = assetUuid,
          blockedDisk = blockedDisk,
          blockedNetwork = blockedNetwork,
          blockedAccount = blockedAccount,
          blockedAuthentication = blockedAuthentication,
          blockedDeviceLimit = blockedDeviceLimit,
          blockedLowMemory = blockedLowMemory,
          blockedCellular = blockedCellular,
          blockedBattery = blockedBattery,
          assetPermissionStatus = assetPermissionStatus ?:
              throw Util.missingProperty("assetPermissionStatus", "asset_permission_status", reader),
          assetDownloadStatus = assetDownloadStatus ?:
              throw Util.missingProperty("assetDownloadStatus", "asset_download_status", reader),
          fractionComplete = fractionComplete ?:
              throw Util.missingProperty("fractionComplete", "fraction_complete", reader),
          engineStatus = engineStatus ?:
              throw Util.missingProperty("engineStatus", "engine_status", reader),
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
    } else {
      // Reflectively invoke the synthetic constructor defaults as this call does have arguments
      // with defaults
      val localConstructor: Constructor<DownloadStatusEvent> = this.constructorRef ?:
          DownloadStatusEvent::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, Int::class.javaObjectType, Int::class.javaObjectType,
          Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType,
          Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType,
          Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Double::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java,
          String::class.java, Long::class.javaPrimitiveType, String::class.java,
          Int::class.javaPrimitiveType, String::class.java, String::class.java,
          Int::class.javaPrimitiveType, String::class.java, String::class.java,
          Long::class.javaPrimitiveType, Long::class.javaPrimitiveType, String::class.java,
          Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          // The lookup lists every parameter type plus a trailing int mask and
          // Util.DEFAULT_CONSTRUCTOR_MARKER; primitive and boxed types must match the declared
          // ones or NoSuchMethodException is thrown. Storing the result lets later calls skip the
          // lookup.
          this.constructorRef = it }
      // Arguments follow the constructor's parameter order: the null after event fills parameter
      // 15, which gets its default because bit 15 stays set; mask0 says which placeholders to
      // replace; the final null fills the marker slot. Exceptions from the constructor arrive
      // wrapped in InvocationTargetException.
      return localConstructor.newInstance(
          assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
          assetUuid,
          blockedDisk,
          blockedNetwork,
          blockedAccount,
          blockedAuthentication,
          blockedDeviceLimit,
          blockedLowMemory,
          blockedCellular,
          blockedBattery,
          assetPermissionStatus ?:
              throw Util.missingProperty("assetPermissionStatus", "asset_permission_status", reader),
          assetDownloadStatus ?:
              throw Util.missingProperty("assetDownloadStatus", "asset_download_status", reader),
          fractionComplete ?:
              throw Util.missingProperty("fractionComplete", "fraction_complete", reader),
          engineStatus ?: throw Util.missingProperty("engineStatus", "engine_status", reader),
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
          mask0,
          null
      )
    }
  }

  /**
   * Writes every property, required or not, in options order; a null instance is rejected, so
   * callers needing nullable top-level values must use nullSafe().
   */
  override fun toJson(writer: JsonWriter, value: DownloadStatusEvent?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("asset_id")
    stringAdapter.toJson(writer, value.assetId)
    writer.name("asset_uuid")
    // For null values the writer emits JSON null or drops the name, depending on its
    // serializeNulls setting; this applies to every nullable field below.
    nullableStringAdapter.toJson(writer, value.assetUuid)
    writer.name("blocked_disk")
    nullableIntAdapter.toJson(writer, value.blockedDisk)
    writer.name("blocked_network")
    nullableIntAdapter.toJson(writer, value.blockedNetwork)
    writer.name("blocked_account")
    nullableIntAdapter.toJson(writer, value.blockedAccount)
    writer.name("blocked_authentication")
    nullableIntAdapter.toJson(writer, value.blockedAuthentication)
    writer.name("blocked_device_limit")
    nullableIntAdapter.toJson(writer, value.blockedDeviceLimit)
    writer.name("blocked_low_memory")
    nullableIntAdapter.toJson(writer, value.blockedLowMemory)
    writer.name("blocked_cellular")
    nullableIntAdapter.toJson(writer, value.blockedCellular)
    writer.name("blocked_battery")
    nullableIntAdapter.toJson(writer, value.blockedBattery)
    writer.name("asset_permission_status")
    intAdapter.toJson(writer, value.assetPermissionStatus)
    writer.name("asset_download_status")
    intAdapter.toJson(writer, value.assetDownloadStatus)
    writer.name("fraction_complete")
    doubleAdapter.toJson(writer, value.fractionComplete)
    writer.name("engine_status")
    intAdapter.toJson(writer, value.engineStatus)
    writer.name("event")
    intAdapter.toJson(writer, value.event)
    writer.name("uuid")
    stringAdapter.toJson(writer, value.uuid)
    writer.name("timestamp")
    longAdapter.toJson(writer, value.timestamp)
    writer.name("user_id")
    stringAdapter.toJson(writer, value.userId)
    writer.name("application_state")
    intAdapter.toJson(writer, value.appState)
    writer.name("device_type")
    stringAdapter.toJson(writer, value.deviceType)
    writer.name("operating_system")
    stringAdapter.toJson(writer, value.os)
    writer.name("bearer")
    intAdapter.toJson(writer, value.bearer)
    writer.name("device_id")
    stringAdapter.toJson(writer, value.deviceId)
    writer.name("external_device_id")
    nullableStringAdapter.toJson(writer, value.externalDeviceId)
    writer.name("device_created")
    longAdapter.toJson(writer, value.deviceCreated)
    writer.name("user_created")
    longAdapter.toJson(writer, value.userCreated)
    writer.name("client_version")
    stringAdapter.toJson(writer, value.clientVersion)
    writer.name("platform")
    intAdapter.toJson(writer, value.platform)
    // Nothing is written for constructor parameter 15, so reading this output back gives that
    // parameter its default.
    writer.endObject()
  }
}
