/*
 * Converts AdsBeaconsReportedEvent to and from a JSON object with snake_case keys, using Moshi.
 * fromJson reads keys in any order into locals and hands each value to one of five shared child
 * adapters. It also tracks in a bitmask which defaulted fields were seen. When every defaulted
 * field was present it calls the constructor directly; otherwise it calls a defaults constructor,
 * found by reflection and cached in constructorRef. toJson writes all eighteen keys back in one
 * fixed order.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AdsBeaconsReportedEventJsonAdapter(moshi: Moshi) : JsonAdapter<AdsBeaconsReportedEvent>() {
  /**
   * selectName returns a key's position in this list, so the order here must match the when
   * branches in fromJson: asset_id is 0, platform is 17, and a key not listed yields -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("asset_id",
      "asset_uuid", "ads_provider", "ads_beacons", "event", "uuid", "timestamp", "user_id",
      "application_state", "device_type", "operating_system", "bearer", "device_id",
      "external_device_id", "device_created", "user_created", "client_version", "platform")

  /**
   * One adapter per value type serves every field of that type; this one reads asset_id, uuid,
   * user_id and the other strings that must not be null.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "assetId")

  /**
   * Serves asset_uuid and external_device_id, the two strings that may be null, so no null check
   * follows its reads.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "assetUuid")

  /**
   * Uses the primitive int type and serves ads_provider, event, application_state, bearer and
   * platform.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "adsProvider")

  private val listOfAdsBeaconsAdapter: JsonAdapter<List<AdsBeacons>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, AdsBeacons::class.java),
      emptySet(), "adsBeacons")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "timestamp")

  /**
   * Stays null until a read misses a defaulted field. It is volatile so a constructor stored by
   * one thread is seen by others; concurrent first reads may each look it up and store it.
   */
  @Volatile
  private var constructorRef: Constructor<AdsBeaconsReportedEvent>? = null

  override fun toString(): String = StringBuilder(45)
      .append("GeneratedJsonAdapter(").append("AdsBeaconsReportedEvent").append(')')
      .toString()

  override fun fromJson(reader: JsonReader): AdsBeaconsReportedEvent? {
    // Strings and the fields without defaults start null so a missing key can be detected after
    // the loop. Defaulted Int and Long fields start at 0 because the reflective path passes them
    // to primitive parameters, where a null would make newInstance fail; the mask bit makes the
    // constructor ignore that 0.
    var assetId: String? = null
    var assetUuid: String? = null
    var adsProvider: Int? = null
    var adsBeacons: List<AdsBeacons>? = null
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
    // Starts with every bit set; reading the field for constructor parameter n clears bit n, and a
    // bit still set tells the defaults constructor to use that parameter's default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {

          // Skipping both name and value leaves the reader at the next key.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {

          // A null result, as from a JSON null, is rejected here naming both the Kotlin and JSON
          // names; an absent key is reported later by missingProperty.
          assetId = stringAdapter.fromJson(reader)
          if (assetId == null) {
              throw Util.unexpectedNull("assetId", "asset_id", reader)
          }

        }
        1 -> {

          // No mask bit is cleared, so an absent key simply leaves null, which is passed on as is.
          assetUuid = nullableStringAdapter.fromJson(reader)
        }
        2 -> {

          adsProvider = intAdapter.fromJson(reader)
          if (adsProvider == null) {
              throw Util.unexpectedNull("adsProvider", "ads_provider", reader)
          }

        }
        3 -> {

          adsBeacons = listOfAdsBeaconsAdapter.fromJson(reader)
          if (adsBeacons == null) {
              throw Util.unexpectedNull("adsBeacons", "ads_beacons", reader)
          }

        }
        4 -> {

          event = intAdapter.fromJson(reader)
          if (event == null) {
              throw Util.unexpectedNull("event", "event", reader)
          }
          // Clears bit 4 because event is constructor parameter 4; a repeated key overwrites the
          // value and clearing the bit again changes nothing.
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {

          uuid = stringAdapter.fromJson(reader)
          if (uuid == null) {
              throw Util.unexpectedNull("uuid", "uuid", reader)
          }
          // Clears bit 6 rather than 5: parameter 5 has no JSON key, so uuid is parameter 6, and
          // each later field takes the next bit up to 18.
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        6 -> {

          timestamp = longAdapter.fromJson(reader)
          if (timestamp == null) {
              throw Util.unexpectedNull("timestamp", "timestamp", reader)
          }
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        7 -> {

          userId = stringAdapter.fromJson(reader)
          if (userId == null) {
              throw Util.unexpectedNull("userId", "user_id", reader)
          }
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        8 -> {

          appState = intAdapter.fromJson(reader)
          if (appState == null) {
              throw Util.unexpectedNull("appState", "application_state", reader)
          }
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        9 -> {

          deviceType = stringAdapter.fromJson(reader)
          if (deviceType == null) {
              throw Util.unexpectedNull("deviceType", "device_type", reader)
          }
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        10 -> {

          os = stringAdapter.fromJson(reader)
          if (os == null) {
              throw Util.unexpectedNull("os", "operating_system", reader)
          }
          mask0 = mask0 and 0xfffff7ff.toInt()
        }
        11 -> {

          bearer = intAdapter.fromJson(reader)
          if (bearer == null) {
              throw Util.unexpectedNull("bearer", "bearer", reader)
          }
          mask0 = mask0 and 0xffffefff.toInt()
        }
        12 -> {

          deviceId = stringAdapter.fromJson(reader)
          if (deviceId == null) {
              throw Util.unexpectedNull("deviceId", "device_id", reader)
          }
          mask0 = mask0 and 0xffffdfff.toInt()
        }
        13 -> {

          // Clears bit 14 even for a JSON null, so an explicit null replaces the default with null
          // while an absent key keeps the default.
          externalDeviceId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffbfff.toInt()
        }
        14 -> {

          deviceCreated = longAdapter.fromJson(reader)
          if (deviceCreated == null) {
              throw Util.unexpectedNull("deviceCreated", "device_created", reader)
          }
          mask0 = mask0 and 0xffff7fff.toInt()
        }
        15 -> {

          userCreated = longAdapter.fromJson(reader)
          if (userCreated == null) {
              throw Util.unexpectedNull("userCreated", "user_created", reader)
          }
          mask0 = mask0 and 0xfffeffff.toInt()
        }
        16 -> {

          clientVersion = stringAdapter.fromJson(reader)
          if (clientVersion == null) {
              throw Util.unexpectedNull("clientVersion", "client_version", reader)
          }
          mask0 = mask0 and 0xfffdffff.toInt()
        }
        17 -> {

          // platform is parameter 18, the last with a key; bits 19 and above are never cleared.
          platform = intAdapter.fromJson(reader)
          if (platform == null) {
              throw Util.unexpectedNull("platform", "platform", reader)
          }
          mask0 = mask0 and 0xfffbffff.toInt()
        }
      }
    }
    reader.endObject()
    // 0xfff8002f is -1 with bits 4 and 6 to 18 cleared, meaning every defaulted field was read,
    // which is why the as casts below meet no null; bit 5 stays set and the direct call leaves
    // that parameter to its default. Example: a body without platform leaves bit 18 set, mask0 is
    // 0xfffc002f, and the reflective branch runs.
    if (mask0 == 0xfff8002f.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly

      return AdsBeaconsReportedEvent(assetId = assetId ?: throw Util.missingProperty("assetId",
          "asset_id", reader), assetUuid = assetUuid, adsProvider = adsProvider ?:
          throw Util.missingProperty("adsProvider", "ads_provider", reader), adsBeacons =
          adsBeacons ?: throw Util.missingProperty("adsBeacons", "ads_beacons", reader),
          event = event as Int, uuid = uuid as String, timestamp = timestamp as Long,
          userId = userId as String, appState = appState as Int, deviceType =
          deviceType as String, os = os as String, bearer = bearer as Int, deviceId =
          deviceId as String, externalDeviceId = externalDeviceId, deviceCreated =
          deviceCreated as Long, userCreated = userCreated as Long, clientVersion =
          clientVersion as String, platform = platform as Int)
    } else {
      // Reflectively invoke the synthetic defaults constructor

      @Suppress("UNCHECKED_CAST", "RedundantNullableReturnType")
      val constructor: Constructor<AdsBeaconsReportedEvent> = this.constructorRef ?:
          AdsBeaconsReportedEvent::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, Int::class.java, List::class.java, Int::class.java, String::class.java,
          String::class.java, Long::class.java, String::class.java, Int::class.java, String::class.java,
          String::class.java, Int::class.java, String::class.java, String::class.java,
          Long::class.java, Long::class.java, String::class.java, Int::class.java, Int::class.java,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Arguments follow constructor order: null fills parameter 5, mask0 follows platform, and
      // the last null fills the DEFAULT_CONSTRUCTOR_MARKER slot. The types given to
      // getDeclaredConstructor must match these one for one, with Int and Long as primitives.
      return constructor.newInstance(assetId ?: throw Util.missingProperty("assetId", "asset_id",
          reader), assetUuid, adsProvider ?: throw Util.missingProperty("adsProvider",
          "ads_provider", reader), adsBeacons ?: throw Util.missingProperty("adsBeacons",
          "ads_beacons", reader), event, null, uuid, timestamp, userId, appState, deviceType, os,
          bearer, deviceId, externalDeviceId, deviceCreated, userCreated, clientVersion, platform,
          mask0, null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: AdsBeaconsReportedEvent?) {
    // Wrapping this adapter with nullSafe handles a null value before this method is reached.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are written in the same order as options, the nullable ones included. Constructor
    // parameter 5 has no key and is never written, so reading the output back leaves bit 5 set and
    // gives it its default again.
    writer.beginObject()
    writer.name("asset_id")
    stringAdapter.toJson(writer, value_.assetId)
    writer.name("asset_uuid")
    nullableStringAdapter.toJson(writer, value_.assetUuid)
    writer.name("ads_provider")
    intAdapter.toJson(writer, value_.adsProvider)
    writer.name("ads_beacons")
    listOfAdsBeaconsAdapter.toJson(writer, value_.adsBeacons)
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
