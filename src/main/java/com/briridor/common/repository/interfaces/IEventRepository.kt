/*
 * Declares the contract for reading, pruning and recording analytics events, along with the
 * integer codes those events and their fields carry. Callers get an implementation from the
 * companion's getInstance(Context), which hands off to InterfaceSingeltonHolder, built with
 * EventRepositoryImpl's constructor. The read methods select events by type, asset uuid, time, id
 * or batch position. The create methods each take the asset identifiers plus typed details such as
 * an ErrorCategory or one of the nested enums. Those enums map states to fixed integers, and three
 * companion factories turn raw integer codes back into enums, throwing IllegalArgumentException on
 * codes they do not list.
 */
package com.briridor.common.repository.interfaces

import android.content.Context

import com.briridor.common.data.events.Event
import com.briridor.common.data.events.data.PlayStatsEventData
import com.briridor.common.data.events.errorcategories.ErrorCategory
import com.briridor.common.data.events.serialized.AdsBeacons
import com.briridor.common.data.events.serialized.AppLaunchEventData
import com.briridor.common.data.events.serialized.DownloadRequestedEventData
import com.briridor.common.data.events.serialized.DownloadStatus
import com.briridor.common.data.events.serialized.FastplayInitiatedEventData
import com.briridor.common.repository.impl.EventRepositoryImpl
import com.briridor.common.utility.InterfaceSingeltonHolder

interface IEventRepository {
    /**
     * Returns a nullable mutable list, while the paged overload below returns a non-null read-only
     * List, so callers of this form must handle null.
     */
    fun getEvents(): MutableList<Event>?
    fun getEvents(maxEventCount: Int, previousEventId: Int): List<Event>
    fun getEventsForEventType(eventType: Int): MutableList<Event>
    fun getEventsForAssetId(eventType: Int, assetUuid: String): MutableList<Event>
    fun getEventForAssetInTimeframe(eventType: Int, assetUuid: String, timestamp: Long): MutableList<Event>
    fun getEventCount(): Int?
    fun getEventCountForAssetId(eventType: Int, assetUuid: String): Int?

    fun getUnsentEventBatch(batchSize: Int, lastId: Int): MutableList<Event>?
    fun deleteEventsToId(lastId: Int)
    /**
     * Pruning works by timestamp here, as an alternative to deleteEventsToId, which removes by id
     * up to an unsent batch's last id.
     */
    fun deleteEventsToTimestamp(timestamp: Long)
    fun deleteAllEvents()

    /**
     * sdkBuild takes the SDKBuild enum declared in this interface, while the build date, info and
     * version are passed as plain strings.
     */
    fun createAppLaunchEvent(appLaunchAppId: String,
                                          appLaunchAppVersion: String,
                                          sdkBuild: SDKBuild,
                                          sdkBuildDate: String,
                                          sdkBuildInfo: String,
                                          sdkBuildVersion: String,
                                          eventData: AppLaunchEventData)
    fun createQueueForDownloadEvent(assetId: String,
                                    assetUuid: String)
    fun createAssetRemovedFromQueueEvent(assetId: String,
                                         assetUuid: String, currentSize: Long)
    fun createDownloadStartEvent(assetId: String,
                                 assetUuid: String)
    fun createDownloadCompleteEvent(assetId: String,
                                    assetUuid: String, currentSize: Long, assetDuration: Double, downloadElapse: Int)
    fun createDownloadErrorEvent(assetId: String,
                                 assetUuid: String,
                                 error: ErrorCategory)
    fun createDownloadWarningEvent(assetId: String,
                                   assetUuid: String, error: ErrorCategory)
    fun createMaxErrorResetEvent(assetId: String,
                                 assetUuid: String)
    fun createAssetDeletedEvent(assetId: String,
                                assetUuid: String, cause: DeletionType)
    fun createAssetExpireEvent(assetId: String,
                               assetUuid: String)
    fun createPlayStartEvent(assetId: String,
                             assetUuid: String,
                             ttff: Double)
    fun createPlayStopEvent(assetId: String,
                            assetUuid: String, secondsPlayed: Long)
    fun createResetEvent(cause: ResetReason)
    fun createDownloadLimitReachedEvent(assetId: String,
                                        assetUuid: String,
                                        cause: DownloadLimitReachedReason)
    fun createPlaybackInitiatedEvent(assetId: String,
                                     assetUuid: String)
    fun createFastplayTriggeredEvent(assetId: String,
                                     assetUuid: String)
    fun createFastplayEnabledEvent(assetId: String,
                                   assetUuid: String, cacheSize: Long, enableTime: Double)
    fun createFastplayInitiatedEvent(assetId: String,
                                     assetUuid: String,
                                     eventData: FastplayInitiatedEventData)
    fun createGeneralErrorEvent(error: ErrorCategory)

    /**
     * Both overloads default assetId and assetUuid to null. Passing the ids by name with no
     * playerUrl, as createPlayStatsEvent(data, assetId = "a"), can only match this overload,
     * because the other one requires playerUrl.
     */
    fun createPlayStatsEvent(data: PlayStatsEventData, assetId: String? = null, assetUuid: String? = null)
    fun createPlayStatsEvent(data: PlayStatsEventData, playerUrl: String, assetId: String? = null, assetUuid: String? = null)

    fun createDownloadRequestedEvent(assetId: String,
                                     assetUuid: String,
                                     eventData: DownloadRequestedEventData)
    fun createDownloadStatusEvent(assetId: String,
                                   assetUuid: String,
                                   downloadStatus: DownloadStatus)

    fun createAdsRefreshEvent(assetId: String,
                              assetUuid: String,
                              adsProvider: AdsProvider,
                              adsRefreshStatus: AdsRefreshStatus,
                              adsRefreshDurationSeconds: Double,
                              adsRefreshMediaCount: Int)

    fun createAdsBeaconsReportedEvent(assetId: String,
                                      assetUuid: String,
                                      adsProvider: AdsProvider,
                                      adsBeacons: List<AdsBeacons>)

    fun createAdsDownloadCompleteEvent(assetId: String,
                                       assetUuid: String,
                                       adsProvider: AdsProvider,
                                       adsTotalBytes: Long,
                                       adsTotalDurationSeconds: Double)

    /**
     * The holder receives EventRepositoryImpl's constructor reference, so the instance is built
     * from a Context. Constants in this companion are compile-time values shared by every caller.
     */
    companion object : InterfaceSingeltonHolder<IEventRepository, Context, EventRepositoryImpl>(::EventRepositoryImpl) {
        // Codes do not follow declaration order. 1 to 15 are all used, plus 101, 102, 105 to 108
        // and 110 to 113, leaving 103, 104 and 109 free. A new type must take a number not listed
        // here.
        const val EVENT_TYPE_APP_LAUNCH = 1
        const val EVENT_TYPE_ASSET_REMOVED_FROM_QUEUE = 3
        const val EVENT_TYPE_QUEUE_FOR_DOWNLOAD= 2
        const val EVENT_TYPE_DOWNLOAD_START = 4
        const val EVENT_TYPE_DOWNLOAD_COMPLETE= 5
        const val EVENT_TYPE_FASTPLAY_TRIGGERED = 105
        const val EVENT_TYPE_FASTPLAY_ENABLED = 106
        const val EVENT_TYPE_FASTPLAY_INITIATED = 107
        const val EVENT_TYPE_GENERAL_ERROR = 108
        const val EVENT_TYPE_PLAY_STOP = 12
        const val EVENT_TYPE_PLAY_START = 11
        const val EVENT_TYPE_DOWNLOAD_ERROR = 6
        const val EVENT_TYPE_DOWNLOAD_WARNING = 7
        const val EVENT_TYPE_MAX_ERROR_RESET = 8
        const val EVENT_TYPE_ASSET_DELETED = 9
        const val EVENT_TYPE_ASSET_EXPIRE = 10
        const val EVENT_TYPE_RESET = 13
        const val EVENT_TYPE_DOWNLOAD_LIMIT_REACHED = 14
        const val EVENT_TYPE_PLAYBACK_INITIATED = 15
        const val EVENT_TYPE_DOWNLOAD_REQUESTED = 101
        const val EVENT_TYPE_DOWNLOAD_STATUS = 102
        const val EVENT_TYPE_PLAY_SESSION_STATS = 110
        const val EVENT_TYPE_ADS_REFRESH = 111
        const val EVENT_TYPE_ADS_DOWNLOAD_COMPLETE = 112
        const val EVENT_TYPE_ADS_BEACONS_REPORTED = 113

        // @JvmStatic lets Java code call IEventRepository.getInstance(context) directly instead of
        // going through Companion. The body only delegates to the holder.
        @JvmStatic
        override fun getInstance(arg: Context): IEventRepository {
            return super.getInstance(arg)
        }
    }

    /**
     * UNKNOWN uses -1 instead of the next number in sequence, so valid causes stay in the range 1
     * to 6.
     */
    enum class DeletionType(val value: Int) {
        INTERNAL(1),
        REMOTE(2),
        USER(3),
        USER_CHANGE(4),
        FAILED_DOWNLOAD(5),
        USER_DELETE_ALL(6),
        UNKNOWN(-1)
    }

    /**
     * Passed as the cause of createDownloadLimitReachedEvent, with values 1 to 5.
     */
    enum class DownloadLimitReachedReason(val value: Int) {
        ACCOUNT(1),
        ASSET(2),
        COPIES(3),
        DEVICE(4),
        EXTERNAL(5)
    }

    /**
     * Values run 0 to 6 with no gaps, and fromEngineStatusInt depends on that to reverse the
     * mapping.
     */
    enum class EngineStatus(val value: Int) {
        DOWNLOADING(0),
        IDLE(1),
        PAUSED(2),
        DISABLED(3),
        BLOCKED(4),
        ERROR(5),
        AUTHENTICATION_FAILED(6);

        companion object {
            /**
             * Secondary Factory method for Engine Status based on the int value
             *
             * @param value int representing one of the supported Engine Statuses
             * @return Engine Status instance
             */
            @JvmStatic
            fun fromEngineStatusInt(value: Int): EngineStatus {
                // Does a linear search over values(). For example, 2 returns PAUSED, while 7 or -1
                // finds no match and throws.
                return EngineStatus.values().firstOrNull { it.value == value }
                    ?: throw IllegalArgumentException("EngineStatus is out-of-range")
            }
        }
    }

    /**
     * Generic asset download status updates
     */
    enum class AssetDownloadStatus(val value: Int) {
        /**
         * These values are unrelated to the raw asset status codes that the factory below accepts.
         * COMPLETE is 0 here, but it is produced from raw code 10.
         */
        COMPLETE(0),
        PROCESSING(1),
        ACTIVE(2),
        PENDING(3),
        NONE(4),
        EXPIRED(5),
        NOT_AVAILABLE(6),
        INITIALIZING(7),
        PENDING_ON_PERMISSION(8), //Logically corresponds to Asset Status Code 12.
        CONSISTENCY_SCAN(9),
        DELETE_IN_PROCESS(10),
        AD_EXPIRED(11);

        companion object {
            @JvmStatic
            @Suppress("MagicNumber")
            fun fromAssetStatusIntAndPermissionInt(assetStatus: Int, permissionStatus: Int): AssetDownloadStatus {
                // permissionStatus matters only for raw code 1. For example, (1, -2) gives
                // PENDING_ON_PERMISSION and (1, 0) gives PENDING. Raw 8, any code above 21 and any
                // code below -3 throw. PROCESSING, NOT_AVAILABLE, CONSISTENCY_SCAN,
                // DELETE_IN_PROCESS and AD_EXPIRED are never returned by this factory.
                return when (assetStatus) {
                    2 -> ACTIVE
                    10 -> COMPLETE
                    11 -> EXPIRED
                    // These raw codes, together with 0 on the next line, collapse to NONE, so a
                    // caller cannot tell them apart from the result.
                    20, 21, 4, 3, 7, 5, 9, 6 -> NONE
                    0 -> NONE
                    -1 -> ACTIVE
                    -3 -> PENDING
                    -2 -> INITIALIZING
                    // A queued asset whose permission is still undetermined waits on permission
                    1 -> if (permissionStatus == -2 || permissionStatus == Int.MAX_VALUE) PENDING_ON_PERMISSION else PENDING
                    // Raw codes 12 through 19 all map to the same status, whatever
                    // permissionStatus is.
                    12 -> PENDING_ON_PERMISSION
                    13 -> PENDING_ON_PERMISSION
                    14 -> PENDING_ON_PERMISSION
                    15 -> PENDING_ON_PERMISSION
                    16 -> PENDING_ON_PERMISSION
                    17 -> PENDING_ON_PERMISSION
                    18 -> PENDING_ON_PERMISSION
                    19 -> PENDING_ON_PERMISSION
                    else -> throw IllegalArgumentException("AssetStatus out-of-range")
                }
            }
        }
    }

    enum class AssetPermissionStatus(val value: Int) {
        NOT_REQUESTED(0),
        GRANTED(1),
        DENIED_ACCOUNT_MAX(2),
        DENIED_LIFETIME_DOWNLOAD_LIMIT(3),
        DENIED_MAX_COPIES(4),
        DENIED_EXTERNAL_DOWNLOAD_POLICY_SERVICE(5);

        companion object {
            @JvmStatic
            @Suppress("MagicNumber")
            fun fromPermissionCodeInt(value: Int): AssetPermissionStatus {
                // -2 and Int.MAX_VALUE both mean not requested, the same two values that turn
                // asset status 1 into PENDING_ON_PERMISSION above. -1 and 0 both mean granted. 16
                // maps to the external-policy denial and 17 to max copies, the reverse of the
                // enum's order. 15 and any unlisted code throw.
                return when (value) {
                    -2 -> NOT_REQUESTED
                    Int.MAX_VALUE -> NOT_REQUESTED
                    -1 -> GRANTED
                    0 -> GRANTED
                    13 -> DENIED_ACCOUNT_MAX
                    14 -> DENIED_LIFETIME_DOWNLOAD_LIMIT
                    17 -> DENIED_MAX_COPIES
                    16 -> DENIED_EXTERNAL_DOWNLOAD_POLICY_SERVICE
                    else -> throw IllegalArgumentException("PermissionCode out-of-range")
                }
            }
        }
    }
    /**
     * UNKNOWN is -1 here but 0 in AssetProtectionType, so a stored 0 means a different thing
     * depending on the enum it is read as.
     */
    enum class AssetType(val value: Int) {
        UNKNOWN(-1),
        NON_SEGMENTED(0),
        HLS (1),
        DASH(2),
        HSS(3)
    }

    /**
     * UNKNOWN takes 0, so the protection types listed after it start at 1.
     */
    enum class AssetProtectionType(val value: Int) {
        UNKNOWN(0),
        PASSTHROUGH(1),
        FAIRPLAY(2),
        WIDEVINE(3),
        CLEARKEY(4),
        PLAYREADY(5)
    }

    /**
     * Passed as sdkBuild to createAppLaunchEvent, with DEBUG as 0 and RELEASE as 1.
     */
    enum class SDKBuild(val value: Int) {
        DEBUG (0),
        RELEASE (1)
    }

    enum class DRMStatus(val value: Int) {
        NOT_NEEDED(0),
        NOT_DOWNLOADED(1),
        DOWNLOADED(2)
    }

    /**
     * Passed as the cause of createResetEvent, the only create method that takes no asset ids
     * besides createGeneralErrorEvent.
     */
    enum class ResetReason(val value: Int) {
        INSTALL(1),
        REMOTE_WIPE(2)
    }

    enum class AssetSelectedVideoBitrateSelectionType(val value: Int) {
        PEAK(0),
        AVERAGE(1)
    }

    enum class AssetCreateReason(val value: Int) {
        UNKNOWN(0),
        USER(1),
        PLAYLIST(2),
        PUSH(3)
    }

    /**
     * Used as adsProvider by the refresh, beacons-reported and ads-download-complete events.
     * UNKNOWN is 0, and each provider value records whether the ads are handled client side or
     * server side.
     */
    enum class AdsProvider(val value: Int) {
        UNKNOWN(0),
        GOOGLE_CLIENT_SIDE(1),
        GOOGLE_SERVER_SIDE(2),
        FREEWHEEL_CLIENT_SIDE(3),
        VERIZON_SERVER_SIDE(4)
    }

    /**
     * Passed to createAdsRefreshEvent alongside the refresh duration and media count. FAILURE is
     * 0, so a zero status means the refresh failed.
     */
    enum class AdsRefreshStatus(val value: Int) {
        FAILURE(0),
        SUCCESS(1)
    }
}
