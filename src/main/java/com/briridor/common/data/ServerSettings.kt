package com.briridor.common.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The settings the backplane gives this device, with its credentials and state: the one row of
 * the serverSettings table. The short column names are the ones ServerSettingsDao writes.
 */
@Entity(tableName = "serverSettings")
data class ServerSettings(
    @PrimaryKey var id: Int = 1,
    var maxDevicesAllowedForDownload: Long = Long.MAX_VALUE,
    var maxOfflineTime: Long = 60L,
    @ColumnInfo(name = "epl") var expireAfterPlay: Long = Long.MAX_VALUE,
    @ColumnInfo(name = "edwnld") var expireAfterDownload: Long = Long.MAX_VALUE,
    var usedDownloadQuota: Long = 0L,
    @ColumnInfo(name = "allowdwnld") var downloadEnabled: Boolean = false,
    @ColumnInfo(name = "de") var deviceId: String? = null,
    @ColumnInfo(name = "mid") var externalDeviceId: String? = null,
    @ColumnInfo(name = "usr") var deviceUserId: String? = null,
    @ColumnInfo(name = "dvnck") var deviceNickname: String? = null,
    @ColumnInfo(name = "dpt") var deviceNotificationToken: String? = null,
    @ColumnInfo(name = "acl") var authenticationStatus: Int = 0,
    @ColumnInfo(name = "laal") var lastAuthentication: Long = 0L,
    @ColumnInfo(name = "pub") var publicKey: String? = null,
    @ColumnInfo(name = "priv") var privateKey: String? = null,
    var serverUrl: String? = null,
    var backplaneDisabled: Boolean = false,
    @ColumnInfo(name = "mxdwnld") var maxPermittedDownloads: Long = 100L,
    var maxAccountDownload: Long = Long.MAX_VALUE,
    var maxAssetDownloads: Long = Long.MAX_VALUE,
    @ColumnInfo(name = "st") var startupTime: Long = 0L,
    var requirePermissionOnQueued: Boolean = false,
    @ColumnInfo(name = "lak") var licenseKey: String? = null,
    @ColumnInfo(name = "las") var licenseSignature: String? = null,
    var maxAssetCopies: Long = Long.MAX_VALUE,
    var appLaunchFrequencyDays: Int = 14,
    @ColumnInfo(name = "far") var appLaunchCount: Int = 0,
    @ColumnInfo(name = "lael") var appLaunchLastTimestamp: Long = 0L,
    var playMetricsCollectOptOut: Boolean = false,
    var playAssureABPlaybackPct: Double = 0.0,
    var playAssureLookaheadMaxSegmentCount: Int = Int.MAX_VALUE,
    var playAssureLookaheadBackupLevel: Int = 0,
    var playAssurePlayerBackupLevel: Int = 0,
    var playAssureProcessingMode: Int = 1,
    var eventMaxDefer: Int = 30,
    var eventMaxBuffer: Int = 40,
    @ColumnInfo(name = "dvnckt") var deviceCreated: Long = 0L,
    var modifiedAt: Long = 0L,
    var lastEventTimestamp: Long = 0L,
    var userCreated: Long = 0L,
    /** When the app launches were last counted. */
    @ColumnInfo(name = "lsl") var appLaunchCountTimestamp: Long = 0L,
    var autoQueueNewAssets: Boolean = false,
    var backplaneIdentifier: String? = null,
    var deviceNotLocal: Boolean = false,
    var drmLicensePeriod: Long = Long.MAX_VALUE,
    var fragCachePeriod: Int = 0,
    var lastReadTime: Long = 0L,
    var lastUpdateActionTimestamp: Long = 0L,
    var maxDownloadTime: Long = Long.MAX_VALUE,
    var streamingCachePeriod: Int = Int.MAX_VALUE,
    var syncInterval: Int = Int.MAX_VALUE,
    var useGroups: Boolean = false
)
