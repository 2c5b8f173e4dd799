/*
 * Turns a sync response JSON string into a SyncResponse, falling back through three parsers of
 * decreasing strictness. responseFromJson first uses the generated adapter for the full class. If
 * that adapter throws JsonDataException, it tries DefaultsSyncResponse, whose missing fields are
 * filled with fixed values. If that also fails, it tries MinimalSyncResponse, which takes only a
 * few fields from the JSON and fixes the rest. Each adapter is built lazily on first use and then
 * reused by every later call.
 */
package com.briridor.common.comms.data

import com.briridor.common.comms.internal.ResponseDeviceInfo
import com.briridor.common.comms.internal.ResponseHeader
import com.briridor.common.utility.Logger
import com.squareup.moshi.Json
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi

/**
 * In the generated adapter, a non-null property with no default that is missing or null in the
 * JSON makes parsing throw JsonDataException, which starts the fallback chain. eventMaxDefer and
 * eventMaxBuffer have defaults, so leaving them out does not fail the full parse. remoteWipe is
 * nullable, so it may stay null.
 */
@JsonClass(generateAdapter = true)
data class SyncResponse (
        @Json(name="response_header")
        val header: ResponseHeader,
        @Json(name="device_information")
        val deviceInfo: ResponseDeviceInfo,
        @Json(name="delete_asset")
        val deletedAssetUuids: List<String>,
        @Json(name="usedMddQuota")
        val usedMddQuota: Long,
        @Json(name="mca")
        val maxCopiesAsset: Long,
        @Json(name="mdd")
        val maxDownloadDevices: Long,
        @Json(name="mpd")
        val maxDownloads: Long,
        @Json(name="mda")
        val maxDownloadsAccount: Long,
        @Json(name="mad")
        val maxAssetDownload: Long,
        @Json(name="moff")
        val maxOfflineTime: Long,
        @Json(name="ead")
        val expireAferDownload: Long,
        @Json(name="eap")
        val expireAfterPlay: Long,
        @Json(name="rpq")
        val requestPermissionOnQueue: Boolean,
        @Json(name="app_launch_frequency")
        val appLaunchFrequency: Int,
        @Json(name = "license_key")
        val licenseKey: String,
        @Json(name = "license_signature")
        val licenseSignature: String,
        @Json(name="playback_metrics_collection_opt_out")
        val playMetricsCollectOptOut: Boolean,
        @Json(name="play_assure_ab_playback_percentage")
        val playAssureABPlaybackPct: Double,
        @Json(name="play_assure_processing_mode")
        val playAssureProcessingMode: Int,
        @Json(name="play_assure_lookahead_maximum_segment_download_count")
        val playAssureLookaheadMaxSegmentCount: Int,
        @Json(name="play_assure_lookahead_backup_level")
        val playAssureLookaheadBackupLevel: Int,
        @Json(name="play_assure_player_backup_level")
        val playAssurePlayerBackupLevel: Int,
        @Json(name="cached")
        val cached: Boolean,
        @Json(name="remote_wipe")
        val remoteWipe: Boolean?,
        @Json(name="event_max_defer")
        val eventMaxDefer: Int = 30,
        @Json(name="event_max_buffer")
        val eventMaxBuffer: Int = 40
) {
    companion object {

        /**
         * Each lazy adapter builds its own Moshi instance, so the three adapters share no cache.
         */
        private val responseAdapter : JsonAdapter<SyncResponse> by lazy {
            Moshi.Builder().build().adapter(SyncResponse::class.java)
        }

        private val defaultsResponseAdapter : JsonAdapter<DefaultsSyncResponse> by lazy {
            Moshi.Builder().build().adapter(DefaultsSyncResponse::class.java)
        }

        private val minimalResponseAdapter : JsonAdapter<MinimalSyncResponse> by lazy {
            Moshi.Builder().build().adapter(MinimalSyncResponse::class.java)
        }

        /**
         * Only JsonDataException triggers the fallbacks; any other exception from fromJson reaches
         * the caller. If the full adapter returns null without throwing, for example for the JSON
         * literal null, the method returns null and skips the fallbacks.
         */
        fun responseFromJson(json: String): SyncResponse? {
            var response: SyncResponse? = null
            try {
                // try to parse full response first
                response =  responseAdapter.fromJson(json)
            } catch (ex: JsonDataException) {
                Logger.Forest.d("Parse full sync response failed: $ex")
                // failed to parse, try using default values
                response = responseFromDefaults(json)
                // Example: JSON without "mad" fails the full parse, then the defaults parse sets
                // maxAssetDownload to Long.MAX_VALUE. Only if that also yields nothing does the
                // minimal parse run, which sets it to -1.
                if (response == null) {
                    // if it failed again, try parsing the minimal response
                    response = responseFromMinimal(json)
                }
            }
            return response
        }

        /**
         * Maps a DefaultsSyncResponse onto the full constructor in the same argument order. Absent
         * counters and limits become -1, with these exceptions: maxAssetDownload becomes
         * Long.MAX_VALUE, lookahead count becomes Int.MAX_VALUE, and app launch frequency and
         * processing mode become 1. header, deviceInfo, the license fields and remoteWipe are
         * passed through unchanged.
         */
        private fun responseFromDefaults(json: String): SyncResponse? {
            var ret: SyncResponse? = null
            try {
                // ret stays null when the adapter returns null, so the caller moves on to the
                // minimal parse.
                defaultsResponseAdapter.fromJson(json)?.also {
                    Logger.Forest.d("Parsed sync response with defaults")
                    ret = SyncResponse(
                            it.header,
                            it.deviceInfo,
                            it.deletedAssetUuids ?: emptyList(),
                            it.usedMddQuota ?: -1,
                            it.maxCopiesAsset ?: -1,
                            it.maxDownloadDevices ?: -1,
                            it.maxDownloads ?: -1,
                            it.maxDownloadsAccount ?: -1,
                            it.maxAssetDownload ?: Long.MAX_VALUE,
                            it.maxOfflineTime ?: -1,
                            it.expireAferDownload ?: -1,
                            it.expireAfterPlay ?: -1,
                            it.requestPermissionOnQueue ?: false,
                            it.appLaunchFrequency ?: 1,
                            it.licenseKey,
                            it.licenseSignature,
                            it.playMetricsCollectOptOut ?: false,
                            it.playAssureABPlaybackPct ?: 0.0,
                            it.playAssureProcessingMode ?: 1,
                            it.playAssureLookaheadMaxSegmentCount ?: Int.MAX_VALUE,
                            it.playAssureLookaheadBackupLevel ?: 0,
                            it.playAssurePlayerBackupLevel ?: 0,
                            it.cached ?: false,
                            it.remoteWipe,
                            it.eventMaxDefer ?: 30,
                            it.eventMaxBuffer ?: 40)
                }
            } catch (ex: JsonDataException) {
                // Parse failures are logged and swallowed, so this method reports failure only by
                // returning null.
                Logger.Forest.d("Parse defaults sync response failed: $ex")
            }
            return ret
        }

        /**
         * Only header, deviceInfo and remoteWipe come from the JSON, with a null remoteWipe turned
         * into false. Some fixed values here differ from the defaults path: maxAssetDownload is
         * -1, processing mode is 0, lookahead count is 0, and the license key and signature are
         * set to empty strings.
         */
        private fun responseFromMinimal(json: String): SyncResponse? {
            var ret: SyncResponse? = null
            try {
                minimalResponseAdapter.fromJson(json)?.also {
                    Logger.Forest.d("Parsed minimal sync response")
                    ret = SyncResponse(
                            it.header,
                            it.deviceInfo,
                            emptyList(),
                            -1,
                            -1,
                            -1,
                            -1,
                            -1,
                            -1,
                            -1,
                            -1,
                            -1,
                            false,
                            1,
                            "",
                            "",
                            false,
                            0.0,
                            0,
                            0,
                            0,
                            0,
                            false,
                            it.remoteWipe ?: false,
                            30,
                            40)
                }
            } catch (ex: JsonDataException) {
                // When this last stage fails, responseFromJson returns null.
                Logger.Forest.d("Parse minimal sync response failed: $ex")
            }
            return ret
        }
    }
}
