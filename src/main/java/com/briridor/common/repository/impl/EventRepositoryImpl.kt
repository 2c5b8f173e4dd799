/*
 * Stores, reads and deletes analytics events through the event DAO of the common database. The
 * read and delete methods hand their arguments straight to that DAO, and most of them copy list
 * results into new mutable lists. Each create method builds one LogEvent subclass from its
 * arguments, turning enum arguments into their value fields and flags into to052Value results, and
 * passes it to record, which stores the event's JSON with its type, asset UUID and timestamp. The
 * error and warning methods first drop errors whose shouldSendAnalyticEvent is false. Play
 * statistics are only logged, never stored.
 */
package com.briridor.common.repository.impl

import android.content.Context
import com.briridor.common.data.events.Event
import com.briridor.common.data.events.data.PlayStatsEventData
import com.briridor.common.data.events.errorcategories.ErrorCategory
import com.briridor.common.data.events.serialized.AdsBeacons
import com.briridor.common.data.events.serialized.AdsBeaconsReportedEvent
import com.briridor.common.data.events.serialized.AdsDownloadCompleteEvent
import com.briridor.common.data.events.serialized.AdsRefreshEvent
import com.briridor.common.data.events.serialized.AppLaunchEvent
import com.briridor.common.data.events.serialized.AppLaunchEventData
import com.briridor.common.data.events.serialized.AssetDeletedEvent
import com.briridor.common.data.events.serialized.AssetExpireEvent
import com.briridor.common.data.events.serialized.AssetRemovedFromQueueEvent
import com.briridor.common.data.events.serialized.DownloadCompleteEvent
import com.briridor.common.data.events.serialized.DownloadErrorEvent
import com.briridor.common.data.events.serialized.DownloadLimitReachedEvent
import com.briridor.common.data.events.serialized.DownloadRequestedEvent
import com.briridor.common.data.events.serialized.DownloadRequestedEventData
import com.briridor.common.data.events.serialized.DownloadStartEvent
import com.briridor.common.data.events.serialized.DownloadStatus
import com.briridor.common.data.events.serialized.DownloadStatusEvent
import com.briridor.common.data.events.serialized.DownloadWarningEvent
import com.briridor.common.data.events.serialized.FastplayEnabledEvent
import com.briridor.common.data.events.serialized.FastplayInitiatedEvent
import com.briridor.common.data.events.serialized.FastplayInitiatedEventData
import com.briridor.common.data.events.serialized.FastplayTriggeredEvent
import com.briridor.common.data.events.serialized.GeneralErrorEvent
import com.briridor.common.data.events.serialized.LogEvent
import com.briridor.common.data.events.serialized.MaxErrorResetEvent
import com.briridor.common.data.events.serialized.PlayStartEvent
import com.briridor.common.data.events.serialized.PlayStopEvent
import com.briridor.common.data.events.serialized.PlaybackInitiatedEvent
import com.briridor.common.data.events.serialized.QueueForDownloadEvent
import com.briridor.common.data.events.serialized.ResetEvent
import com.briridor.common.database.impl.CommonDatabase
import com.briridor.common.repository.interfaces.IEventRepository
import com.briridor.common.utility.Logger

/**
 * Records the SDK's analytics events in the common database, each as the JSON the backplane is
 * sent, until ServerComms.sendLogEvents has delivered them.
 */
class EventRepositoryImpl(context: Context) : IEventRepository {

    /**
     * Every method reads or writes through this database's eventDao; this class keeps no events of
     * its own.
     */
    private val db: CommonDatabase = CommonDatabase.getInstance(context)

    /**
     * This body never returns null, because toMutableList always builds a new list.
     */
    override fun getEvents(): MutableList<Event>? = db.eventDao.getEvents().toMutableList()

    /**
     * Returns the DAO's list as is, without copying, unlike the other list reads here.
     */
    override fun getEvents(maxEventCount: Int, previousEventId: Int): List<Event> =
        db.eventDao.getEvents(maxEventCount, previousEventId)

    override fun getEventsForEventType(eventType: Int): MutableList<Event> =
        db.eventDao.getEventsForEventType(eventType).toMutableList()

    /**
     * Matches on the asset UUID, the value that record stores in its own column, not on the asset
     * id.
     */
    override fun getEventsForAssetId(eventType: Int, assetUuid: String): MutableList<Event> =
        db.eventDao.getEventsForAssetId(eventType, assetUuid).toMutableList()

    override fun getEventForAssetInTimeframe(eventType: Int, assetUuid: String, timestamp: Long): MutableList<Event> =
        db.eventDao.getEventForAssetInTimeframe(eventType, assetUuid, timestamp).toMutableList()

    override fun getEventCount(): Int? = db.eventDao.getEventCount()

    override fun getEventCountForAssetId(eventType: Int, assetUuid: String): Int? =
        db.eventDao.getEventCountForAssetId(eventType, assetUuid)

    /**
     * Runs the same DAO query as getEvents(maxEventCount, previousEventId) with the same two
     * arguments, so both give the same batch; only this one returns a mutable copy.
     */
    override fun getUnsentEventBatch(batchSize: Int, lastId: Int): MutableList<Event>? =
        db.eventDao.getEvents(batchSize, lastId).toMutableList()

    /**
     * Deletion is by event id here and by event timestamp in deleteEventsToTimestamp; both pass
     * their bound to the DAO unchanged.
     */
    override fun deleteEventsToId(lastId: Int) = db.eventDao.deleteEventsToId(lastId)

    override fun deleteEventsToTimestamp(timestamp: Long) = db.eventDao.deleteEventsToTimestamp(timestamp)

    override fun deleteAllEvents() = db.eventDao.deleteAllEvents()

    /**
     * The SDK build enum is stored by its value, and the launch count and the device memory and
     * storage figures are copied out of eventData into the event's own fields.
     */
    override fun createAppLaunchEvent(appLaunchAppId: String, appLaunchAppVersion: String, sdkBuild: IEventRepository.SDKBuild,
                                      sdkBuildDate: String, sdkBuildInfo: String, sdkBuildVersion: String, eventData: AppLaunchEventData) =
        record(AppLaunchEvent(appLaunchAppId, appLaunchAppVersion, sdkBuild.value, sdkBuildDate, sdkBuildInfo, sdkBuildVersion,
            eventData.appLaunchCount, eventData.deviceMemoryAvailable, eventData.deviceMemoryTotal,
            eventData.deviceStorageAvailable, eventData.deviceStorageTotal))

    /**
     * Events about an asset carry both its assetId and its assetUuid; the UUID is the one the
     * per-asset queries above take.
     */
    override fun createQueueForDownloadEvent(assetId: String, assetUuid: String) =
        record(QueueForDownloadEvent(assetId, assetUuid))

    override fun createAssetRemovedFromQueueEvent(assetId: String, assetUuid: String, currentSize: Long) =
        record(AssetRemovedFromQueueEvent(assetId, assetUuid, currentSize))

    override fun createDownloadStartEvent(assetId: String, assetUuid: String) =
        record(DownloadStartEvent(assetId, assetUuid))

    /**
     * Size, asset duration and elapsed download time are passed through unconverted, in the
     * caller's units.
     */
    override fun createDownloadCompleteEvent(assetId: String, assetUuid: String, currentSize: Long, assetDuration: Double, downloadElapse: Int) =
        record(DownloadCompleteEvent(assetId, assetUuid, currentSize, assetDuration, downloadElapse))

    /**
     * Returns without storing anything when the error category says it should not be reported, so
     * callers can pass every error here.
     */
    override fun createDownloadErrorEvent(assetId: String, assetUuid: String, error: ErrorCategory) {
        if (!error.shouldSendAnalyticEvent()) return
        // The codes and messages come from the category's eventError, while the source file and
        // line come from the category itself.
        val e = error.eventError
        // Error codes are stored through value(), and a missing sub-error code stays null. The
        // fast-play flag is converted with to052Value inside LogEvent's companion scope, where
        // that function can be reached.
        record(DownloadErrorEvent(assetId, assetUuid, error.sourceFile, error.sourceLine, e.errorCode.value(), e.errorMessage,
            e.subErrorCode?.value(), e.subErrorMessage, 1, LogEvent.run { error.fastPlay.to052Value() }))
    }

    /**
     * Same filter and same fields as createDownloadErrorEvent, with only the event class
     * differing; keep the two in step when changing either.
     */
    override fun createDownloadWarningEvent(assetId: String, assetUuid: String, error: ErrorCategory) {
        if (!error.shouldSendAnalyticEvent()) return
        val e = error.eventError
        record(DownloadWarningEvent(assetId, assetUuid, error.sourceFile, error.sourceLine, e.errorCode.value(), e.errorMessage,
            e.subErrorCode?.value(), e.subErrorMessage, 1, LogEvent.run { error.fastPlay.to052Value() }))
    }

    override fun createMaxErrorResetEvent(assetId: String, assetUuid: String) =
        record(MaxErrorResetEvent(assetId, assetUuid))

    /**
     * The deletion cause is stored as its enum's value.
     */
    override fun createAssetDeletedEvent(assetId: String, assetUuid: String, cause: IEventRepository.DeletionType) =
        record(AssetDeletedEvent(assetId, assetUuid, cause.value))

    override fun createAssetExpireEvent(assetId: String, assetUuid: String) =
        record(AssetExpireEvent(assetId, assetUuid))

    override fun createPlayStartEvent(assetId: String, assetUuid: String, ttff: Double) =
        record(PlayStartEvent(assetId, assetUuid, ttff))

    override fun createPlayStopEvent(assetId: String, assetUuid: String, secondsPlayed: Long) =
        record(PlayStopEvent(assetId, assetUuid, secondsPlayed))

    /**
     * Like the app launch and general error events, it names no asset; it carries only the reset
     * cause's value.
     */
    override fun createResetEvent(cause: IEventRepository.ResetReason) =
        record(ResetEvent(cause.value))

    override fun createDownloadLimitReachedEvent(assetId: String, assetUuid: String, cause: IEventRepository.DownloadLimitReachedReason) =
        record(DownloadLimitReachedEvent(assetId, assetUuid, cause.value))

    override fun createPlaybackInitiatedEvent(assetId: String, assetUuid: String) =
        record(PlaybackInitiatedEvent(assetId, assetUuid))

    override fun createFastplayTriggeredEvent(assetId: String, assetUuid: String) =
        record(FastplayTriggeredEvent(assetId, assetUuid))

    override fun createFastplayEnabledEvent(assetId: String, assetUuid: String, cacheSize: Long, enableTime: Double) =
        record(FastplayEnabledEvent(assetId, assetUuid, cacheSize, enableTime))

    /**
     * Copies the fast-play counts, the manifest hash and URL, and the DRM status value out of
     * eventData. The arguments are positional, so their order must follow the constructor's
     * parameters.
     */
    override fun createFastplayInitiatedEvent(assetId: String, assetUuid: String, eventData: FastplayInitiatedEventData) =
        record(FastplayInitiatedEvent(assetId, assetUuid, eventData.downloadedFastplayBytes, eventData.downloadedFastplaySeg,
            eventData.drmStatus.value, eventData.expectedFastplayBytes, eventData.filledFastplayBytes, eventData.filledFastplaySeg,
            eventData.playManifestHash, eventData.playManifestUrl, eventData.totalFastplaySeg))

    /**
     * Filtered like the download error event, but this event names no asset and carries no
     * fast-play flag.
     */
    override fun createGeneralErrorEvent(error: ErrorCategory) {
        if (!error.shouldSendAnalyticEvent()) return
        val e = error.eventError
        record(GeneralErrorEvent(error.sourceFile, error.sourceLine, e.errorCode.value(), e.errorMessage,
            e.subErrorCode?.value(), e.subErrorMessage, 1))
    }

    override fun createPlayStatsEvent(data: PlayStatsEventData, assetId: String?, assetUuid: String?) {
        // This SDK defines no play session stats event, so there is nothing to record.
        Logger.d("Play session stats are not recorded")
    }

    /**
     * Drops playerUrl and forwards to the overload above, so this overload also only logs.
     */
    override fun createPlayStatsEvent(data: PlayStatsEventData, playerUrl: String, assetId: String?, assetUuid: String?) =
        createPlayStatsEvent(data, assetId, assetUuid)

    /**
     * The ads-required and fast-play flags go through to052Value and the enum fields through
     * value; a null bitrate selection type stays null through the safe call.
     */
    override fun createDownloadRequestedEvent(assetId: String, assetUuid: String, eventData: DownloadRequestedEventData) {
        val d = eventData
        // The constructor call runs inside LogEvent's companion so that the to052Value calls
        // resolve.
        record(LogEvent.run {
            DownloadRequestedEvent(assetId, assetUuid, d.adsRequired.to052Value(), d.adsProvider.value, d.assetAudioLanguages,
                d.assetAudioCodecs, d.assetCCLanguages, d.assetCreateReason.value, d.assetExpiryDate, d.assetExpiryAfterDownload,
                d.assetExpiryAfterPlay, d.assetManifestFileUrl, d.assetProtectionType.value, d.assetRequestAudioBitrate,
                d.assetRequestVideoBitrate, d.assetSelectedAudioBitrate, d.assetSelectedVideoBitrate,
                d.assetSelectedVideoBitrateSelectionType?.value, d.assetType.value, d.assetResolutions, d.assetSelectedResolution,
                d.assetFastplay.to052Value())
        })
    }

    /**
     * Each of the eight blocked flags is converted with to052Value, and the permission, download
     * and engine statuses by their value, all in the constructor's positional order.
     */
    override fun createDownloadStatusEvent(assetId: String, assetUuid: String, downloadStatus: DownloadStatus) {
        val s = downloadStatus
        record(LogEvent.run {
            DownloadStatusEvent(assetId, assetUuid, s.blockedDisk.to052Value(), s.blockedNetwork.to052Value(),
                s.blockedAccount.to052Value(), s.blockedAuthentication.to052Value(), s.blockedDeviceLimit.to052Value(),
                s.blockedLowMemory.to052Value(), s.blockedCellular.to052Value(), s.blockedBattery.to052Value(),
                s.assetPermissionStatus.value, s.assetDownloadStatus.value, s.fractionComplete, s.engineStatus.value)
        })
    }

    /**
     * Ads provider and refresh status are stored by value; the duration and media count pass
     * through unchanged.
     */
    override fun createAdsRefreshEvent(assetId: String, assetUuid: String, adsProvider: IEventRepository.AdsProvider,
                                       adsRefreshStatus: IEventRepository.AdsRefreshStatus, adsRefreshDurationSeconds: Double,
                                       adsRefreshMediaCount: Int) =
        record(AdsRefreshEvent(assetId, assetUuid, adsProvider.value, adsRefreshStatus.value, adsRefreshDurationSeconds, adsRefreshMediaCount))

    /**
     * The beacon list is handed to the event as is, without copying.
     */
    override fun createAdsBeaconsReportedEvent(assetId: String, assetUuid: String, adsProvider: IEventRepository.AdsProvider,
                                               adsBeacons: List<AdsBeacons>) =
        record(AdsBeaconsReportedEvent(assetId, assetUuid, adsProvider.value, adsBeacons))

    /**
     * Provider by value; total bytes and duration pass through unchanged.
     */
    override fun createAdsDownloadCompleteEvent(assetId: String, assetUuid: String, adsProvider: IEventRepository.AdsProvider,
                                                adsTotalBytes: Long, adsTotalDurationSeconds: Double) =
        record(AdsDownloadCompleteEvent(assetId, assetUuid, adsProvider.value, adsTotalBytes, adsTotalDurationSeconds))

    /** Stores the event as the JSON that is uploaded. */
    private fun record(event: LogEvent) {
        // Same as event.toJson(); the resulting string becomes the row's data.
        val json = event.run { toJson() }
        // Type, asset UUID and timestamp are copied out of the event into their own columns beside
        // the JSON, which the type, asset and timestamp reads and deletes above take as
        // parameters.
        db.eventDao.insert(Event(type = event.event, assetUuid = event.assetUuid, timestamp = event.timestamp, data = json))
    }
}
