/*
 * Holds the log event for a batch of ad beacons reported for one asset, serialized through a Moshi
 * generated adapter that uses AdsBeaconsJsonAdapter for each list element. The event code defaults
 * to 113. The name is marked transient, so it is left out of the JSON. Each remaining common field
 * defaults to the matching LogEvent value whenever the caller does not pass one, and every
 * property is written under the key given in its Json annotation.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Notifies that a number of ads beacons were reported.
 *
 * @property assetId The beaconed asset identifier
 * @property assetUuid The beaconed asset localId
 * @property adsProvider The ad provider category for those beacons.
 * @property adsBeacons A collection of beaconed ads information
 */
@JsonClass(generateAdapter = true)
data class AdsBeaconsReportedEvent(
    @Json(name = "asset_id")
    val assetId: String,
    @Json(name = "asset_uuid")
    override val assetUuid: String?,
    @Json(name = "ads_provider")
    val adsProvider: Int,
    @Json(name = "ads_beacons")
    val adsBeacons: List<AdsBeacons>,
    @Json(name = "event")
    override val event: Int = 113,
    @Transient
    override val name: String = "ads_beacons_reported",
    @Json(name = "uuid")
    override val uuid: String = LogEvent._uuid,
    @Json(name = "timestamp")
    override val timestamp: Long = LogEvent._timestamp,
    @Json(name = "user_id")
    override val userId: String = LogEvent._userId,
    @Json(name = "application_state")
    override val appState: Int = LogEvent._appState,
    @Json(name = "device_type")
    override val deviceType: String = LogEvent._deviceType,
    @Json(name = "operating_system")
    override val os: String = LogEvent._os,
    @Json(name = "bearer")
    override val bearer: Int = LogEvent._bearer,
    @Json(name = "device_id")
    override val deviceId: String = LogEvent._deviceId,
    @Json(name = "external_device_id")
    override val externalDeviceId: String? = LogEvent._externalDeviceId,
    @Json(name = "device_created")
    override val deviceCreated: Long = LogEvent._deviceCreated,
    @Json(name = "user_created")
    override val userCreated: Long = LogEvent._userCreated,
    @Json(name = "client_version")
    override val clientVersion: String = LogEvent._clientVersion,
    @Json(name = "platform")
    override val platform: Int = LogEvent._platform) : LogEvent() {

    internal companion object {

        /**
         * This key equals the Json name of adsBeacons, so event data looked up by it lines up with
         * the serialized list; change both together.
         */
        const val EVENT_DATA_KEY_ADS_BEACONS = "ads_beacons"
    }

}
