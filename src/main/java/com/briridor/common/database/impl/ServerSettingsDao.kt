/*
 * Room data access for the `serverSettings` table, which the code treats as a single settings row.
 * Most update queries have no WHERE clause, so they write every row and also stamp `modifiedAt`
 * with the caller-supplied time. Several setters add a WHERE that compares through `ifnull`, so an
 * unchanged value leaves the row, including `modifiedAt`, untouched. The two concrete methods
 * combine an update or existence check with a REPLACE insert to create or overwrite the row.
 */
package com.briridor.common.database.impl

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.briridor.common.data.ServerSettings
import kotlinx.coroutines.flow.Flow

@Dao
abstract class ServerSettingsDao {
    /**
     * A blocking read that returns null when the table is empty. `upsertDeviceId` uses that null
     * to decide whether to insert.
     */
    @get:Query("SELECT * FROM serverSettings LIMIT 1")
    abstract val serverSettings: ServerSettings?

    @Query("SELECT * FROM serverSettings LIMIT 1")
    abstract fun observeServerSettings(): Flow<ServerSettings>

    /**
     * The table holds one row; max() reads it.
     */
    @Query("SELECT max(lastEventTimestamp) FROM serverSettings")
    abstract fun getLastEventTimestamp(): Long

    /**
     * This update does not touch `modifiedAt`, unlike the other setters here.
     */
    @Query("UPDATE serverSettings set lastEventTimestamp = :timestamp")
    abstract fun setLastEventTimestamp(timestamp: Long)

    /**
     * Returns the number of rows written: 1, or 0 when no row exists.
     */
    @Query("UPDATE serverSettings set mid = :aExternalDeviceID, usr = :aUser, priv = :privateKey, pub = :publicKey, st = :startupTime, modifiedAt = :time")
    abstract fun saveBackplaneData(aExternalDeviceID: String?, aUser: String, privateKey: String, publicKey: String, startupTime: Long, time: Long): Int

    @Query("UPDATE serverSettings set priv = :privateKey, modifiedAt = :time")
    abstract fun setPrivateKey(privateKey: String, time: Long)

    @Query("UPDATE serverSettings set pub = :publicKey, modifiedAt = :time")
    abstract fun setPublicKey(publicKey: String, time: Long)

    @Query("UPDATE serverSettings set lael = :lastEventTimestamp, modifiedAt = :time")
    abstract fun setLastAppLaunchEventTime(lastEventTimestamp: Long, time: Long)

    /**
     * A NULL `acl` is compared as -999, so the row changes only when the status differs. Passing
     * -999 against a NULL column writes nothing, and `laal` is then left as it was too.
     */
    @Query("UPDATE serverSettings set acl = :aStatus, laal = :lastAuth, modifiedAt = :time WHERE IFNULL(acl, -999) != :aStatus")
    abstract fun setAuthenticationStatus(aStatus: Int, lastAuth: Long, time: Long)

    /**
     * A NULL `mid` compares as an empty string, so passing "" when `mid` is NULL updates nothing.
     */
    @Query("UPDATE serverSettings set mid = :externalDeviceId, modifiedAt = :time WHERE ifnull(mid, '') <> :externalDeviceId")
    abstract fun setExternalDeviceId(externalDeviceId: String, time: Long)

    @Query("UPDATE serverSettings set st = :startupTime, modifiedAt = :time")
    abstract fun setStartupTime(startupTime: Long, time: Long)

    /**
     * Adds `count` to the stored launch count and stamps both `lsl` and `modifiedAt` with the same
     * `time`.
     */
    @Query("UPDATE serverSettings set far = far + :count, lsl = :time, modifiedAt = :time")
    abstract fun incrementAppLaunchCount(count: Int, time: Long)

    @Query("UPDATE serverSettings SET far = 0, lsl = :time, modifiedAt = :time")
    abstract fun resetAppLaunchData(time: Long)

    /**
     * Sets the auth status and time and clears the launch counter in one statement, so no reader
     * sees only half of the change.
     */
    @Query("UPDATE serverSettings set acl = :status, laal = :time, far = 0, lsl = :time, modifiedAt = :time")
    abstract fun resetAuthAppLaunchData(status: Int, time: Long)

    @Query("UPDATE serverSettings SET usr = :userId, modifiedAt = :time WHERE ifnull(usr, '') <> :userId")
    abstract fun setUserId(userId: String, time: Long)

    @Query("UPDATE serverSettings SET de = :deviceId, modifiedAt = :modified WHERE ifnull(de, '') <> :deviceId")
    abstract fun setDeviceId(deviceId: String, modified: Long): Int

    @Query("UPDATE serverSettings SET dpt = :pushToken, modifiedAt = :time WHERE ifnull(dpt, '') <> :pushToken")
    abstract fun setDevicePushToken(pushToken: String, time: Long)

    /**
     * The row is rewritten when either the key or the signature differs, and both columns are set
     * together.
     */
    @Query("UPDATE serverSettings SET lak = :licenseKey, las = :licenseSignature, modifiedAt = :time WHERE ifnull(lak,'') <> :licenseKey OR ifnull(las,'') <> :licenseSignature")
    abstract fun saveLicenseValues(licenseKey: String, licenseSignature: String, time: Long)

    @Query("UPDATE serverSettings set allowdwnld = :aEnabled, modifiedAt = :time")
    abstract fun setDownloadEnabled(aEnabled: Boolean, time: Long)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(settings: ServerSettings)

    /**
     * Mutates the passed object's `modifiedAt` before the REPLACE insert, so the caller's instance
     * carries the new time afterward.
     */
    fun updateSettings(settings: ServerSettings, modified: Long) {
        settings.modifiedAt = modified
        insert(settings)
    }

    @Query("UPDATE serverSettings set edwnld = :expiry, modifiedAt = :time")
    abstract fun setExpiryAfterDownload(expiry: Long, time: Long)

    @Query("UPDATE serverSettings set epl = :expiry, modifiedAt = :time")
    abstract fun setExpiryAfterPlay(expiry: Long, time: Long)

    @Query("UPDATE serverSettings set mxdwnld = :max, modifiedAt = :time")
    abstract fun setMaxPermittedDownloads(max: Long, time: Long)

    /**
     * dvnckt holds the time the backplane created the device.
     */
    @Query("UPDATE serverSettings set dvnck = :nickname, allowdwnld = :enabled, modifiedAt = :time, dvnckt = :created")
    abstract fun saveDeviceInfo(enabled: Boolean, nickname: String, created: Long, time: Long)

    // Inserts the settings row only when there is none to update.
    fun upsertDeviceId(settings: ServerSettings, devId: String) {
        // A result of 0 means either no row exists or the stored id already equals `devId`. The
        // `serverSettings` read tells these apart, so the insert happens only on an empty table.
        if (setDeviceId(devId, System.currentTimeMillis()) <= 0 && serverSettings == null) {
            settings.deviceId = devId
            settings.modifiedAt = System.currentTimeMillis()
            insertDeviceId(settings)
        }
    }

    /**
     * Same REPLACE behavior as `insert`. It is used only by `upsertDeviceId`, after `deviceId` and
     * `modifiedAt` are set on the object.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertDeviceId(serverSettings: ServerSettings)
}
