package com.briridor.common.database.impl

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.briridor.common.data.ServerSettings
import kotlinx.coroutines.flow.Flow

@Dao
abstract class ServerSettingsDao {
    @get:Query("SELECT * FROM serverSettings LIMIT 1")
    abstract val serverSettings: ServerSettings

    @Query("SELECT * FROM serverSettings LIMIT 1")
    abstract fun observeServerSettings(): Flow<ServerSettings>

    /**
     * max() spans every row, while the setter below touches only one.
     */
    @Query("SELECT max(lastEventTimestamp) FROM serverSettings")
    abstract fun getLastEventTimestamp(): Long

    @Query("UPDATE serverSettings set lastEventTimestamp = :timestamp LIMIT 1")
    abstract fun setLastEventTimestamp(timestamp: Long)

    /**
     * Writes only when mid differs. A null mid counts as '' for the comparison. The returned row
     * count is 0 when mid already matches or no row exists.
     */
    @Query("UPDATE serverSettings set mid = :aExternalDeviceID, usr = :aUser, priv = :privateKey, pub = :publicKey, st = :startupTime, modifiedAt = :time WHERE ifnull(mid, '') != :aExternalDeviceID LIMIT 1")
    abstract fun saveBackplaneData(aExternalDeviceID: String, aUser: String, privateKey: String, publicKey: String, startupTime: Long, time: Long): Int

    @Query("UPDATE serverSettings set priv = :privateKey, modifiedAt = :time LIMIT 1")
    abstract fun setPrivateKey(privateKey: String, time: Long)

    @Query("UPDATE serverSettings set pub = :publicKey, modifiedAt = :time LIMIT 1")
    abstract fun setPublicKey(publicKey: String, time: Long)

    @Query("UPDATE serverSettings set lael = :lastEventTimestamp, modifiedAt = :time LIMIT 1")
    abstract fun setLastAppLaunchEventTime(lastEventTimestamp: Long, time: Long)

    /**
     * IFNULL treats a null acl as -999, so the first status is always stored. laal changes only
     * when the status itself changes.
     */
    @Query("UPDATE serverSettings set acl = :aStatus, laal = :lastAuth, modifiedAt = :time WHERE IFNULL(acl, -999) != :aStatus LIMIT 1")
    abstract fun setAuthenticationStatus(aStatus: Int, lastAuth: Long, time: Long)

    /**
     * With no ifnull, a null de compares as unknown and is never replaced here. setDeviceId does
     * replace it.
     */
    @Query("UPDATE serverSettings set de = :externalDeviceId, modifiedAt = :time WHERE de <> :externalDeviceId LIMIT 1")
    abstract fun setExternalDeviceId(externalDeviceId: String, time: Long)

    @Query("UPDATE serverSettings set st = :startupTime, modifiedAt = :time LIMIT 1")
    abstract fun setStartupTime(startupTime: Long, time: Long)

    @Query("UPDATE serverSettings set far = far + :count, lsl = :time, modifiedAt = :time LIMIT 1")
    abstract fun incrementAppLaunchCount(count: Int, time: Long)

    @Query("UPDATE serverSettings SET far = 0, lsl = :time, modifiedAt = :time LIMIT 1")
    abstract fun resetAppLaunchData(time: Long)

    @Query("UPDATE serverSettings set acl = :status, laal = :time, far = 0, lsl = :time, modifiedAt = :time LIMIT 1")
    abstract fun resetAuthAppLaunchData(status: Int, time: Long)

    /**
     * These conditional setters leave modifiedAt untouched when the value is already stored.
     */
    @Query("UPDATE serverSettings SET uid = :userId, modifiedAt = :time WHERE ifnull(uid, '') <> :userId LIMIT 1")
    abstract fun setUserId(userId: String, time: Long)

    /**
     * Returns 0 both when no row exists and when de already equals deviceId.
     */
    @Query("UPDATE serverSettings SET de = :deviceId, modifiedAt = :modified WHERE ifnull(de, '') <> :deviceId LIMIT 1")
    abstract fun setDeviceId(deviceId: String, modified: Long): Int

    @Query("UPDATE serverSettings SET dpt = :pushToken, modifiedAt = :time WHERE ifnull(dpt, '') <> :pushToken LIMIT 1")
    abstract fun setDevicePushToken(pushToken: String, time: Long)

    @Query("UPDATE serverSettings SET lak = :licenseKey, las = :licenseSignature, modifiedAt = :time WHERE ifnull(lak,'') <> :licenseKey OR ifnull(las,'') <> :licenseSignature LIMIT 1")
    abstract fun saveLicenseValues(licenseKey: String, licenseSignature: String, time: Long)

    @Query("UPDATE serverSettings set allowdwnld = :aEnabled, modifiedAt = :time LIMIT 1")
    abstract fun setDownloadEnabled(aEnabled: Boolean, time: Long)

    @Insert
    abstract fun insert(settings: ServerSettings)

    fun updateSettings(settings: ServerSettings, modified: Long) {
        settings.modifiedAt = modified
        insert(settings)
    }

    @Query("UPDATE serverSettings set edwnld = :expiry, modifiedAt = :time LIMIT 1")
    abstract fun setExpiryAfterDownload(expiry: Long, time: Long)

    @Query("UPDATE serverSettings set epl = :expiry, modifiedAt = :time LIMIT 1")
    abstract fun setExpiryAfterPlay(expiry: Long, time: Long)

    @Query("UPDATE serverSettings set mxdwnld = :max, modifiedAt = :time LIMIT 1")
    abstract fun setMaxPermittedDownloads(max: Long, time: Long)

    /**
     * No LIMIT, so every row is updated. modifiedAt takes created, while dvnckt takes time.
     */
    @Query("UPDATE serverSettings set dvnck = :nickname, dde = :enabled, modifiedAt = :created, dvnckt = :time")
    abstract fun saveDeviceInfo(enabled: Boolean, nickname: String, created: Long, time: Long)

    // Inserts the settings row only when no existing row was updated.
    fun upsertDeviceId(settings: ServerSettings, devId: String) {
        // This call mutates the caller's settings object before inserting it.
        if (setDeviceId(devId, System.currentTimeMillis()) <= 0) {
            settings.deviceId = devId
            settings.modifiedAt = System.currentTimeMillis()
            insertDeviceId(settings)
        }
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertDeviceId(serverSettings: ServerSettings)
}
