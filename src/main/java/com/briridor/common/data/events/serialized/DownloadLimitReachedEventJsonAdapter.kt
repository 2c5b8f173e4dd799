/*
 * Converts DownloadLimitReachedEvent objects to and from JSON objects with snake_case keys, using
 * Moshi. fromJson matches each key against the options table and reads it with the adapter for its
 * type. For each property that has a constructor default, it also clears one bit in a mask. When
 * every such property was present it calls the primary constructor; otherwise it builds the object
 * through a cached synthetic defaults constructor that receives the mask. toJson writes all
 * seventeen keys in the same order as the options table.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DownloadLimitReachedEventJsonAdapter(moshi: Moshi) : JsonAdapter<DownloadLimitReachedEvent>() {

  /**
   * The position of each name here is the index selectName returns, so the when branches in
   * fromJson depend on this order; adding or reordering a key means renumbering those branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("asset_id",
      "asset_uuid",
      "limit_type",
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
   * Shared by every non-null String property; fromJson turns a JSON null read through it into an
   * unexpectedNull error.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "assetId")

  /**
   * Used only for asset_uuid and external_device_id, the two properties allowed to hold null.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "assetUuid")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "limitType")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "timestamp")

  /**
   * Synthetic defaults constructor, looked up on the first read that lacks a defaulted property
   * and reused afterwards; volatile so a reference cached by one thread is visible to others.
   */
  @Volatile
  private var constructorRef: Constructor<DownloadLimitReachedEvent>? = null

  override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("DownloadLimitReachedEvent").append(')')
    }

  override fun fromJson(reader: JsonReader): DownloadLimitReachedEvent {
    var assetId: String? = null
    var assetUuid: String? = null
    var limitType: Int? = null
    // Primitive-typed locals start at zero rather than null because the reflective path passes
    // them to int and long parameters, where null could not be unboxed; the zero is ignored
    // whenever the mask bit tells the constructor to use its default.
    var event: Int? = 0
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
    var uuid: String? = null

    // Starts with all bits set; each defaulted property clears the bit matching its constructor
    // parameter position, e.g. event is parameter 3 and clears 0x8, and uuid is parameter 5 and
    // clears 0x20. Bits 0, 1, 2 and 4 are never cleared.
    var mask = -1

    reader.beginObject()

    while (reader.hasNext()) {
      // A repeated key is read again and overwrites the earlier value; a JSON null for any
      // non-null property throws at once rather than falling back to a default.
      when (reader.selectName(options)) {
        0 -> assetId = stringAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("assetId", "asset_id", reader)
        // Not tracked in the mask; on the direct constructor path a missing asset_uuid is passed
        // as null.
        1 -> assetUuid = nullableStringAdapter.fromJson(reader)

        // asset_id and limit_type have no default, so their absence is only detected after the
        // loop, through missingProperty.
        2 ->
          limitType = intAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("limitType", "limit_type", reader)
        3 -> {
          event = intAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("event", "event", reader)
          mask = mask and 0xfffffff7.toInt()
        }
        4 -> {
          uuid = stringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("uuid", "uuid", reader)
          mask = mask and 0xffffffdf.toInt()
        }
        5 -> {
          timestamp = longAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("timestamp", "timestamp", reader)
          mask = mask and 0xffffffbf.toInt()
        }
        6 -> {
          userId = stringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("userId", "user_id", reader)
          mask = mask and 0xffffff7f.toInt()
        }
        7 -> {
          appState = intAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("appState", "application_state", reader)
          mask = mask and 0xfffffeff.toInt()
        }
        8 -> {
          deviceType = stringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("deviceType", "device_type", reader)
          mask = mask and 0xfffffdff.toInt()
        }
        9 -> {
          os = stringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("os", "operating_system", reader)
          mask = mask and 0xfffffbff.toInt()
        }
        10 -> {
          bearer = intAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("bearer", "bearer", reader)
          mask = mask and 0xfffff7ff.toInt()
        }
        11 -> {
          deviceId = stringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("deviceId", "device_id", reader)
          mask = mask and 0xffffefff.toInt()
        }
        12 -> {
          // An explicit JSON null here still clears the bit, so null is passed to the constructor
          // instead of its default.
          externalDeviceId = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xffffdfff.toInt()
        }
        13 -> {
          deviceCreated = longAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("deviceCreated", "device_created", reader)
          mask = mask and 0xffffbfff.toInt()
        }
        14 -> {
          userCreated = longAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("userCreated", "user_created", reader)
          mask = mask and 0xffff7fff.toInt()
        }
        15 -> {
          clientVersion = stringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("clientVersion", "client_version", reader)
          mask = mask and 0xfffeffff.toInt()
        }
        16 -> {
          platform = intAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("platform", "platform", reader)
          mask = mask and 0xfffdffff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // The test below compares against 0xfffc0017, the value with bits 3 and 5 through 17 cleared;
    // a body lacking only event leaves bit 3 set, giving 0xfffc001f, so the reflective path is
    // taken.
    reader.endObject()
    // Every property with a default was read, so the primary constructor can be used directly.
    if (mask == 0xfffc0017.toInt()) {
      @Suppress("UNCHECKED_CAST")
      return DownloadLimitReachedEvent(
        assetId = assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
        assetUuid = assetUuid,
        limitType = limitType ?: throw Util.missingProperty("limitType", "limit_type", reader),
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
      // The parameter list mirrors the constructor's own parameters, followed by the mask int and
      // the default-constructor marker; the String parameter at position 4 is never filled from
      // JSON.
      @Suppress("DEPRECATION")
      val localConstructor: Constructor<DownloadLimitReachedEvent> =
          this.constructorRef
              ?: DownloadLimitReachedEvent::class.java.getDeclaredConstructor(String::class.java,
                  String::class.java,
                  Int::class.javaPrimitiveType,
                  Int::class.javaPrimitiveType,
                  String::class.java,
                  String::class.java,
                  Long::class.javaPrimitiveType,
                  String::class.java,
                  Int::class.javaPrimitiveType,
                  String::class.java,
                  String::class.java,
                  Int::class.javaPrimitiveType,
                  String::class.java,
                  String::class.java,
                  Long::class.javaPrimitiveType,
                  Long::class.javaPrimitiveType,
                  String::class.java,
                  Int::class.javaPrimitiveType,
                  Int::class.javaPrimitiveType,
                  Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Arguments follow parameter order; the mask tells the constructor which positions to
      // replace with defaults, and the final null fills the marker slot. A missing asset_id or
      // limit_type still throws here, before any construction.
      return localConstructor.newInstance(assetId ?: throw Util.missingProperty("assetId",
          "asset_id", reader),
          assetUuid,
          limitType ?: throw Util.missingProperty("limitType", "limit_type", reader),
          event,
          // Left null so the constructor's default value is used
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
          null)
    }
  }

  /**
   * Writes all seventeen keys in options order without consulting defaults, so a defaulted value
   * is written even when it equals its default.
   */
  override fun toJson(writer: JsonWriter, value_: DownloadLimitReachedEvent?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("asset_id")
    stringAdapter.toJson(writer, value_.assetId)
    writer.name("asset_uuid")
    nullableStringAdapter.toJson(writer, value_.assetUuid)
    writer.name("limit_type")
    intAdapter.toJson(writer, value_.limitType)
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
