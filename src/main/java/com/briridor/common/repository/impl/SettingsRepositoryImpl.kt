/*
 * Keeps two kinds of device state: registry key/value strings and one server-settings record. Each
 * is cached in memory and backed by DAOs from CommonDatabase. The constructor loads both on an IO
 * coroutine. When a content provider answers, it may first import JSON files left in the cache
 * directory, then it creates the install ids, seed and salt, and only after that marks each part
 * as loaded. Until the load finishes, setters and registry writes change only the caches, and
 * database writes follow afterwards. One collector per data type turns database emissions into
 * observer callbacks. For settings, the updatedField bitmask puts pending local edits back over
 * emissions older than the last local change. SimpleCrypto turns the registry seed and salt into
 * an AES-GCM key for encryptData and decryptData.
 */
package com.briridor.common.repository.impl

import android.content.ContentProviderClient
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import android.text.TextUtils
import android.util.Base64
import android.util.Log

import com.briridor.common.CommonFunctions
import com.briridor.common.comms.RequestWorker
import com.briridor.common.data.RegistrySetting
import com.briridor.common.data.ServerSettings
import com.briridor.common.database.impl.CommonDatabase
import com.briridor.common.repository.interfaces.ISettingsRepository
import com.briridor.common.utility.CommonUtil
import com.briridor.common.utility.DeviceUidUtils
import com.briridor.common.utility.Logger

import java.io.File
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.util.UUID

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import okhttp3.internal.io.FileSystem

import okio.buffer

import org.json.JSONObject

/**
 * The constructor returns before loading finishes, so callers may see null registry values and
 * default settings for a short time.
 */
class SettingsRepositoryImpl ( context: Context) : ISettingsRepository {

    private val applicationContext = context.applicationContext
    private val db: CommonDatabase = CommonDatabase.getInstance(context)
    /**
     * Resolved on first use; it serves getAppAuthority and the content URI that
     * checkDownloadCPExists queries.
     */
    private val _appAuthority: String by lazy {
        CommonUtil.authority
    }
    /**
     * Each of these jobs is non-null after the first observe call, so one collector per data type
     * serves all callers.
     */
    private var serverSettingsJob : Job? = null
    private var registryObserverJob : Job? = null
    /**
     * Callbacks receive the registry's "stime" value, or an empty string when it is absent; the
     * list is guarded by synchronized(this).
     */
    private val registryObservers : MutableList<(String)->Unit> = mutableListOf()

    /**
     * Until init sets this, getRegistryValue returns null and updateRegistryValue writes only to
     * cachedRegistry; init then replays those values.
     */
    private var registryLoaded : Boolean = false

    /**
     * While false, every settings setter updates only memory and returns before its DAO call.
     */
    private var serverSettingsLoaded : Boolean = false

    /**
     * Time of the latest local change; observeServerSettings compares each emitted record's
     * modifiedAt with it to decide whether the emission already holds local edits.
     */
    private var settingsLastModified : Long = 0

    /**
     * Bitmask of field groups changed locally, using the SETTING_ bits plus the literals 0x20,
     * 0x400 and 0x800000; it is cleared only when a newer emission arrives, and -1 sets every bit.
     */
    private var updatedField = 0

    /**
     * cachedSettings is what getServerSettings returns, savedSettings is the last record emitted
     * by the database for change detection, and updatedSettings holds the local values that get
     * reapplied.
     */
    private var cachedSettings : ServerSettings? = ServerSettings()
    private var savedSettings : ServerSettings? = ServerSettings()
    private var updatedSettings : ServerSettings? = ServerSettings()

    private var cachedRegistry : MutableMap<String, String?> = mutableMapOf()

    /**
     * Bits for updatedField. The literals 0x20, 0x400 and 0x800000 used beside them have the same
     * values as the matching flags in createSettingsChangeFlags.
     */
    val SETTING_DEVICE_ID = 0x000800
    val SETTING_EXTERNAL_DEVICE_ID = 0x001000
    val SETTING_STARTUP_TIME = 0x002000
    val SETTING_DEVICE_NOTIF_TOKEN = 0x004000
    val SETTING_APP_LAUNCH_COUNT = 0x008000
    val SETTING_DEVICE_INFO = 0x010000
    val SETTING_EAP = 0x020000
    val SETTING_EAD = 0x040000
    val SETTING_MAX_PERMITTED = 0x080000

    /**
     * Runs off the main thread, so database access here does not block the caller.
     */
    init {
        CoroutineScope(Dispatchers.IO).launch {
            // first initialize any registry values, checking if the content provider data exists
            var cpFound = false
            // An empty registry is treated as a first start for this database.
            val registryMap = getRegistryMap()
            if (registryMap.isEmpty()) {
                Logger.i("First time common registry startup")
                // Provider presence decides whether the cache-directory import files are looked at
                // here, and later whether settings are imported instead of initialised.
                cpFound = checkDownloadCPExists()
                if (cpFound) {
                    // need to check for registry upgrade
                    Logger.d("Checking for registry upgrade")
                    val importFile = File(context.cacheDir, REGISTRY_IMPORT)
                    if (importFile.exists()) {
                        Logger.i("Trying to upgrade registry from previous version")
                        try {
                            // Only the first line is read, as one JSON object; any failure is
                            // logged and the file is still deleted, so keys inserted before the
                            // failure stay while the rest are lost.
                            FileSystem.SYSTEM.source(importFile).use { fileSource ->
                                fileSource.buffer().use { source ->
                                    val line = source.readUtf8Line()
                                    if (line != null) {
                                        val json = JSONObject(line)
                                        json.keys().forEach { jsonKey ->
                                            val jsonValue = json.getString(jsonKey)
                                            registryMap[jsonKey] = jsonValue
                                            db.registrySettingsDao.insertRegistrySettings(RegistrySetting(key = jsonKey, value = jsonValue))
                                        }
                                    }
                                }
                            }
                        } catch (e:Exception) { Logger.w("Could not import registry keys during upgrade") }
                        // Deleting the file makes the import run at most once.
                        importFile.delete()
                    }
                }
            }
            // Snapshot of the keys before seed and salt are added; setInstallDate writes "ids" to
            // the database only, not into registryMap.
            val registryKeys = registryMap.keys.toMutableList()
            if (!registryKeys.contains("ids")) {
                setInstallDate()
            }
            // Seed and salt are created once and persisted, because SimpleCrypto derives the key
            // from them; new values would derive a different key, and data encrypted earlier could
            // no longer be decrypted.
            if (!registryKeys.contains(SEED_KEY)) {
                registryMap[SEED_KEY] = SimpleCrypto.generateSeed()
                db.registrySettingsDao.insertRegistrySettings(RegistrySetting(key = SEED_KEY,
                    value = registryMap[SEED_KEY]
                ))
            }
            if (!registryKeys.contains(SALT_KEY)) {
                registryMap[SALT_KEY] = SimpleCrypto.generateSalt()
                db.registrySettingsDao.insertRegistrySettings(RegistrySetting(key = SALT_KEY,
                    value = registryMap[SALT_KEY]
                ))
            }
            // Values written through updateRegistryValue before loading exist only in the cache.
            // They are snapshotted, the database values are laid over them, the loaded flag is
            // set, and then the snapshot is replayed so those writes win and reach the database.
            // Example: cache k=a, database k=b, then after putAll k=b, after replay k=a, and the
            // row is updated.
            synchronized(cachedRegistry) {
                val cachedData = cachedRegistry.toMap()
                cachedRegistry.putAll(registryMap)
                registryLoaded = true
                // there may have been changes since we got the registry from the db
                cachedData.forEach { (key, value) ->
                    updateRegistryValue(key, value)
                }
            }
            // Tells any observers registered early that the registry is now available.
            updateObservers(cachedRegistry["stime"] ?: "")
            // now initialize server settings if required
            if (cpFound) {
                Logger.d("Checking for settings upgrade")
                val importFile = File(context.cacheDir, SERVER_IMPORT)
                if (importFile.exists()) {
                    Logger.i("Trying to upgrade settings from previous version")
                    try {
                        FileSystem.SYSTEM.source(importFile).use { fileSource ->
                            fileSource.buffer().use { source ->
                                val line = source.readUtf8Line()
                                if (line != null) {
                                    val json = JSONObject(line)
                                    val importedSettings = createSettingsFromJson(json)
                                    db.serverSettingsDao.updateSettings(importedSettings, System.currentTimeMillis())
                                    cachedSettings = importedSettings
                                }
                            }
                        }
                    } catch (e:Exception) { Logger.w("Could not import registry keys during upgrade") }
                    importFile.delete()
                }
            } else if (db.serverSettingsDao.serverSettings == null) {
                Logger.d("Initialising server settings")
                cachedSettings?.let { settings ->
                    db.serverSettingsDao.updateSettings(settings, System.currentTimeMillis())
                }
                db.serverSettingsDao.upsertDeviceId(getServerSettings(), DeviceUidUtils.getDeviceUUID(applicationContext))
            }
            // Set last, so setters called before this point change memory only.
            serverSettingsLoaded = true
        }
    }

    override fun getAppContext(): Context {
        return applicationContext
    }

    override fun getAppAuthority(): String {
        return _appAuthority
    }

    /**
     * On the main thread with no cache, defaults are returned instead of querying the database;
     * otherwise it falls back from cache to the DAO, then to defaults.
     */
    override fun getServerSettings(): ServerSettings {
        return if (cachedSettings == null && Looper.myLooper() == Looper.getMainLooper())
            ServerSettings()
        else
            cachedSettings ?: db.serverSettingsDao.serverSettings ?: ServerSettings()
    }

    /**
     * Replaces the whole record. -1 has every bit set, so each updatedField test in the observer
     * holds, for example -1 and 0x400 == 0x400.
     */
    override fun updateServerSettings(settings: ServerSettings) {
        cachedSettings = settings
        settingsLastModified = System.currentTimeMillis()
        updatedField = -1
        if (!serverSettingsLoaded) return
        db.serverSettingsDao.updateSettings(settings, settingsLastModified)
    }

    /**
     * Only the first call starts the collector and captures its callback; later calls invoke their
     * own callback once with null and do not register it.
     */
    override fun observeServerSettings(loaded: (Int?) -> Unit) {
        if (serverSettingsJob == null) {
            serverSettingsJob = CoroutineScope(Dispatchers.IO).launch {
                db.serverSettingsDao.observeServerSettings().collect { newSettings ->
                    // we have a new value
                    synchronized(db) {
                        if (newSettings != null) {
                            // savedSettings starts as a default record, so the first emission is
                            // compared against defaults and change is non-null here.
                            val change = savedSettings?.let { createSettingsChangeFlags(it, newSettings) }
                            savedSettings = newSettings
                            // An emission at least as new as the last local change already has
                            // every local edit. Example: local change at 1000 and modifiedAt 1200
                            // is accepted as is; modifiedAt 900 falls to the merge below.
                            if (newSettings.modifiedAt >= settingsLastModified) {
                                // changes are from another source so just replace
                                // saved settings and we are good
                                updatedField = 0
                                cachedSettings = newSettings
                            } else {
                                // The emission predates local edits, so each locally changed field
                                // group is copied back from updatedSettings, keeping a stale row
                                // from undoing pending writes.
                                if (updatedField and 0x400 == 0x400) {
                                    newSettings.privateKey = updatedSettings?.privateKey
                                    newSettings.publicKey = updatedSettings?.publicKey
                                    newSettings.deviceUserId = updatedSettings?.deviceUserId
                                }
                                if (updatedField and SETTING_EXTERNAL_DEVICE_ID == SETTING_EXTERNAL_DEVICE_ID
                                    || updatedField and 0x400 == 0x400 ) {
                                    newSettings.externalDeviceId = updatedSettings?.externalDeviceId
                                }
                                if (updatedField and SETTING_DEVICE_ID == SETTING_DEVICE_ID )
                                    newSettings.deviceId = updatedSettings?.deviceId
                                if (updatedField and SETTING_STARTUP_TIME == SETTING_STARTUP_TIME
                                    || updatedField and 0x400 == 0x400 )
                                    newSettings.startupTime = updatedSettings!!.startupTime
                                if ((updatedField and 0x20) == 0x20)
                                    newSettings.downloadEnabled = updatedSettings!!.downloadEnabled
                                if ((updatedField and 0x800000) == 0x800000) {
                                    newSettings.authenticationStatus = updatedSettings!!.authenticationStatus
                                    newSettings.lastAuthentication = updatedSettings!!.lastAuthentication
                                    newSettings.licenseKey = updatedSettings?.licenseKey
                                    newSettings.licenseSignature = updatedSettings?.licenseSignature
                                }
                                if ((updatedField and SETTING_DEVICE_NOTIF_TOKEN) == SETTING_DEVICE_NOTIF_TOKEN)
                                    newSettings.deviceNotificationToken = updatedSettings?.deviceNotificationToken
                                if ((updatedField and SETTING_APP_LAUNCH_COUNT) == SETTING_APP_LAUNCH_COUNT) {
                                    newSettings.appLaunchCount = updatedSettings!!.appLaunchCount
                                    newSettings.appLaunchLastTimestamp = updatedSettings!!.appLaunchLastTimestamp
                                    newSettings.authenticationStatus = updatedSettings!!.authenticationStatus
                                }
                                if ((updatedField and SETTING_DEVICE_INFO) == SETTING_DEVICE_INFO) {
                                    newSettings.downloadEnabled = updatedSettings!!.downloadEnabled
                                    newSettings.deviceNickname = updatedSettings?.deviceNickname
                                    newSettings.deviceCreated = updatedSettings!!.deviceCreated
                                }
                                if (updatedField == -1) {
                                    // all fields were updated
                                    cachedSettings = updatedSettings
                                }
                                // The merged emission becomes the cache whichever branch ran
                                // before it.
                                cachedSettings = newSettings
                            }
                            // Every flag is a positive bit below the sign bit, so change > 0 means
                            // some tracked field differed; a record with no tracked differences
                            // gives 0 and no callback.
                            if (change == null || change > 0) {
                                loaded.invoke(change)
                            }
                        }
                    }
                }
            }
        } else {
            synchronized(db) {
                // Later callers get null to mean the collector already exists, not a change set.
                loaded.invoke(null)
            }
        }
    }

    override fun cancelObserverServerSettings() {
        serverSettingsJob?.cancel()
    }

    /**
     * Returns null both before loading and for keys that are absent.
     */
    override fun getRegistryValue(registryKey: String): String? {
        synchronized(cachedRegistry) {
            return if (registryLoaded) cachedRegistry[registryKey] else null
        }
    }

    /**
     * The cache is written first, whatever the state; the DAO sees the value only once loading is
     * done, and before that init replays it.
     */
    override fun updateRegistryValue(registryKey: String, value: String?) {
        synchronized(cachedRegistry) {
            cachedRegistry[registryKey] = value
            if (registryLoaded) {
                if (cachedRegistry.containsKey(registryKey)) {
                    // Looks up the existing row so the update keeps its other columns via copy;
                    // with no row, a new one is inserted.
                    val rs = db.registrySettingsDao.getRegistryValue(registryKey)
                    if (rs != null) {
                        db.registrySettingsDao.updateRegistrySettings(rs.copy(value = value))
                    } else {
                        db.registrySettingsDao.insertRegistrySettings(RegistrySetting(key = registryKey, value = value))
                    }
                } else {
                    db.registrySettingsDao.insertRegistrySettings(RegistrySetting(key = registryKey, value = value))
                }
            }
        }
    }

    /**
     * Function values are compared by equals, so only the same lambda instance counts as a
     * duplicate.
     */
    override fun observeRegistryValues(loaded: (String) -> Unit) {
        if (registryObservers.contains(loaded)) return
        // collect all observers in the same job
        synchronized(this) {
            registryObservers.add(loaded)
        }
        // Every observer shares one collector; a later caller instead gets one immediate callback
        // with the current "stime", once the registry is loaded.
        if (registryObserverJob == null) {
            registryObserverJob = CoroutineScope(Dispatchers.IO).launch {
                db.registrySettingsDao.observeRegistryValues().collect { newSettings ->
                    if (!registryLoaded) return@collect
                    val updatedData = newSettings.associate { rs -> rs.key to rs.value }.toMutableMap()
                    // The cache is replaced wholesale by the database contents, so keys missing
                    // from the database drop out of memory.
                    synchronized(cachedRegistry) {
                        cachedRegistry.clear()
                        cachedRegistry.putAll(updatedData)
                    }
                    updateObservers(cachedRegistry["stime"] ?: "")
                }
            }
        } else if (registryLoaded)
            loaded(cachedRegistry["stime"] ?: "")
    }

    /**
     * The shared collector is cancelled only when the last observer is removed.
     */
    override fun cancelObserveRegistryValues(loaded: (String) -> Unit) {
        synchronized(this) {
            registryObservers.remove(loaded)
            if (registryObservers.isEmpty()) {
                registryObserverJob?.cancel()
            }
        }
    }

    /**
     * Each callback runs on its own IO coroutine, so observers are not called while the lock is
     * held and may run in any order.
     */
    private fun updateObservers(clockString: String) {
        synchronized(this) {
            registryObservers.forEach { observer ->
                CoroutineScope(Dispatchers.IO).launch {
                    observer(clockString)
                }
            }
        }
    }

    /**
     * A null result from the DAO gives an empty map; with duplicate keys, associate keeps the
     * last.
     */
    private fun getRegistryMap() : MutableMap<String, String?> {
        val list = db.registrySettingsDao.getRegistryValues()
        return list?.associate { rs -> rs.key to rs.value }?.toMutableMap() ?: mutableMapOf()
    }

    /**
     * Builds a bitmask of limit and licence differences between two records. Limits that rise also
     * set a higher bit: maxAssetDownloads 5 to 10 gives 0x80 or 0x2000000, while 10 to 5 gives
     * only 0x80. compareValues treats null as lower than any string.
     */
    private fun createSettingsChangeFlags(old: ServerSettings, new: ServerSettings) : Int {
        var changeFlags = 0
        if (old.maxDevicesAllowedForDownload != new.maxDevicesAllowedForDownload) changeFlags = changeFlags or 0x000002
        if (old.maxOfflineTime != new.maxOfflineTime) changeFlags = changeFlags or 0x000001
        if (old.maxAccountDownload != new.maxAccountDownload) {
            changeFlags = changeFlags or 0x000040
            if (new.maxAccountDownload > old.maxAccountDownload)
                changeFlags = changeFlags or 0x1000000
        }
        if (old.maxAssetDownloads != new.maxAssetDownloads) {
            changeFlags = changeFlags or 0x000080
            if (new.maxAssetDownloads > old.maxAssetDownloads)
                changeFlags = changeFlags or 0x2000000
        }
        if (old.maxAssetCopies != new.maxAssetCopies) {
            changeFlags = changeFlags or 0x000200
            if (new.maxAssetCopies > old.maxAssetCopies)
                changeFlags = changeFlags or 0x4000000
        }
        if (old.expireAfterDownload != new.expireAfterDownload) changeFlags = changeFlags or 0x000008
        if (old.expireAfterPlay != new.expireAfterPlay) changeFlags = changeFlags or 0x000004
        if (old.maxPermittedDownloads != new.maxPermittedDownloads) changeFlags = changeFlags or 0x000010
        if (old.downloadEnabled != new.downloadEnabled) changeFlags = changeFlags or 0x000020
        if (compareValues(old.licenseSignature, new.licenseSignature) != 0) changeFlags = changeFlags or 0x800000
        if (compareValues(old.licenseKey, new.licenseKey) != 0) changeFlags = changeFlags or 0x800000
        if (old.authenticationStatus != new.authenticationStatus) changeFlags = changeFlags or 0x800000
        if (old.requirePermissionOnQueued != new.requirePermissionOnQueued) changeFlags = changeFlags or 0x000100
        // Event buffering changes start a log-event request as a side effect and add no flag.
        if (old.eventMaxDefer != new.eventMaxDefer || old.eventMaxBuffer != new.eventMaxBuffer) {
            // trigger any event analytic request to change how it operates
            RequestWorker.runLogEventRequest(applicationContext)
        }
        if (compareValues(old.serverUrl, new.serverUrl) != 0 || compareValues(old.deviceUserId, new.deviceUserId) != 0) changeFlags = changeFlags or 0x000400
        return changeFlags
    }

    /**
     * Stores "ids" as "<seconds>:<hex>": seconds since the epoch, then the SHA-256 of those
     * seconds around a fixed text and the seconds again.
     */
    private fun setInstallDate() {
        // need to set the ids just once
        var time = (System.currentTimeMillis() / 1000L).toString()
        val filler = time + "briridor" + time
        var token = "0"
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            digest.reset()
            // Signum 1 keeps the number non-negative; toString(16) drops leading zeros, so the hex
            // can be shorter than 64 characters.
            token = BigInteger(
                1,
                digest.digest(filler.toByteArray())
            ).toString(16)
        } catch (e: NoSuchAlgorithmException) {
            Logger.e("Caught NoSuchAlgorithmException during ids creation")
        }
        // When SHA-256 is unavailable, the token stays "0", giving "<seconds>:0".
        time = "$time:$token"
        db.registrySettingsDao.insertRegistrySettings(RegistrySetting(key = "ids", value = time))
    }

    /**
     * @param jsonObject exported settings in json format
     * @return the server settings described by the json
     */
    fun createSettingsFromJson(jsonObject: JSONObject): ServerSettings {
        // Arguments are positional and must match the ServerSettings constructor order. Missing
        // keys take the opt defaults, and optString gives "" for absent strings. The two event
        // keys use getInt and throw JSONException when absent. Integer flags count as true only
        // when equal to 1.
        return ServerSettings(
            1,
            jsonObject.optLong("mdd", Long.MAX_VALUE),
            jsonObject.optLong("moff", 60L),
            jsonObject.optLong("eap", Long.MAX_VALUE),
            jsonObject.optLong("ead", Long.MAX_VALUE),
            jsonObject.optLong("used_quota", 0L),
            jsonObject.optInt("enabled", 0) == 1,
            jsonObject.optString("device_id"),
            jsonObject.optString("external_id"),
            jsonObject.optString("user_id"),

            jsonObject.optString("nickname"),
            jsonObject.optString("notification_token"),
            
            jsonObject.optInt("auth_status", 0),
            jsonObject.optLong("last_auth", 0L),
            jsonObject.optString("public_key"),
            jsonObject.optString("private_key"),
            jsonObject.optString("base_url"),
            jsonObject.optInt("backplane_disabled", 0) == 1,
            jsonObject.optLong("max_downloads", 100L),
            jsonObject.optLong("max_account", Long.MAX_VALUE),
            jsonObject.optLong("max_asset", Long.MAX_VALUE),
            jsonObject.optLong("startup_time", 0L),
            jsonObject.optInt("rpq", 0) == 1,
            jsonObject.optString("license_key"),
            jsonObject.optString("license_sig"),
            jsonObject.optLong("max_copies", Long.MAX_VALUE),
            jsonObject.optInt("launch_freq_days", 14),
            jsonObject.optInt("launch_count", 0),
            jsonObject.optLong("launch_last_timestamp", 0L),
            true,

            0.0,
            Integer.MAX_VALUE,
            0,
            0,
            1,
            jsonObject.getInt("event_max_defer"),
            jsonObject.getInt("event_max_buffer")
        )
    }

    /**
     * True only when a client for the provider is acquired and its settings query returns at least
     * one row; any exception gives false, and both handles are closed in finally.
     */
    fun checkDownloadCPExists(): Boolean {
        val settings =
            Uri.parse("content://$_appAuthority/settings")
        var success = false
        var cursor: Cursor? = null
        var resolver: ContentProviderClient? = null
        try {
            resolver = applicationContext.contentResolver.acquireContentProviderClient(settings)
                ?: return false
            cursor = resolver.query(settings, null, null, null, null)
            if (cursor != null) {
                success = cursor.count > 0
            }
        } catch (e: java.lang.Exception) {
            if (Logger.shouldLog(Log.DEBUG)) Logger.d(
                "check CP present load exception: " + e.message
            )
        } finally {
            cursor?.close()
            resolver?.close()
        }
        return success
    }

    /**
     * Goes straight to the DAO, without changing cachedSettings or updatedField.
     */
    override fun setLastEventTimestamp(timestamp: Long) {
        if (Logger.shouldLog(Log.DEBUG))
            Logger.d("setLastEventTimestamp")
        db.serverSettingsDao.setLastEventTimestamp(timestamp)
    }

    override fun getLastEventTimestamp(): Long {
        return db.serverSettingsDao.getLastEventTimestamp()
    }

    /**
     * Output is Base64 without padding of the 12-byte IV followed by the GCM output; seed and salt
     * come from the repository passed in, and are not taken from this instance.
     */
    override fun encryptData(settingsRepository: ISettingsRepository, value: String): String {
        return Base64.encodeToString(
            SimpleCrypto.encrypt(
                SimpleCrypto.getSeedAndSalt(settingsRepository),
                value.toByteArray()
            ),
            Base64.NO_PADDING
        )
    }

    /**
     * Reverses encryptData; a wrong key or altered input makes GCM decryption throw rather than
     * return bytes.
     */
    override fun decryptData(settingsRepository: ISettingsRepository, value: String): String {
        return String(
            SimpleCrypto.decrypt(
                SimpleCrypto.getSeedAndSalt(settingsRepository),
                Base64.decode(value, Base64.NO_PADDING)
            )
        )
    }

    /**
     * Derives an AES key by PBKDF from the registry seed, used as the password, and the registry
     * salt; the salt size sets the key size, so a 32-byte salt gives a 256-bit key.
     */
    private object SimpleCrypto {

        /**
         * getSeed and getSalt throw RuntimeException when either value is empty, so missing seed
         * or salt makes both encrypt and decrypt fail.
         */
        fun getSeedAndSalt(registryInstance: ISettingsRepository) : SeedHolder {
            val seedHolder = SeedHolder()
            seedHolder.seed = getSeed(registryInstance)
            seedHolder.salt = getSalt(registryInstance)
            return seedHolder
        }
        fun generateSeed(): String {
            // returns a secure seed value (a random number)
            Logger.e("Generating new seed")
            // The seed is the decimal text of a random UUID's high 64 bits, and can be negative,
            // with a leading '-'.
            val mostNumericPart = UUID.randomUUID().mostSignificantBits
            return mostNumericPart.toString()
        }

        internal fun generateSalt(): String {
            // returns a base64 salt sized to the largest
            // encryption key supported by the device
            val saltLength = keySize
            val salt = ByteArray(saltLength)
            SecureRandom().nextBytes(salt)
            Logger.d("salt length: $saltLength")
            return Base64.encodeToString(salt, Base64.NO_PADDING)
        }

        @Throws(Exception::class)
        fun encrypt(holder: SeedHolder, clearBytes: ByteArray): ByteArray {
            // A fresh IV is drawn for each call and stored in front of the ciphertext, which
            // decrypt reads back first.
            val iv = ByteArray(IV_LENGTH_BYTE)
            SecureRandom().nextBytes(iv)
            val encryptedBytes = encrypt(getKeyBytes(holder.seed!!.toCharArray(), holder.salt!!), clearBytes, iv)
            return ByteBuffer.allocate(iv.size + encryptedBytes.size)
                .put(iv)
                .put(encryptedBytes).array()
        }

        @Throws(Exception::class)
        fun decrypt(holder: SeedHolder, encrypted: ByteArray) :ByteArray {
            // The first 12 bytes are taken as the IV and the rest as the ciphertext; input shorter
            // than 12 bytes makes the buffer read throw.
            val encryptedIvTextBytes = ByteBuffer.wrap(encrypted)
            val iv = ByteArray(IV_LENGTH_BYTE)
            encryptedIvTextBytes.get(iv)
            val encryptedBytes = ByteArray(encryptedIvTextBytes.remaining())
            encryptedIvTextBytes.get(encryptedBytes)
            val seedBytes = getKeyBytes(holder.seed!!.toCharArray(), holder.salt!!)
            return decrypt(seedBytes, encryptedBytes, iv)
        }

        @Throws(java.lang.Exception::class)
        private fun encrypt(raw: ByteArray, clear: ByteArray, iv: ByteArray): ByteArray {
            val skeySpec = SecretKeySpec(raw, "AES")
            val cipher = Cipher.getInstance(ENCRYPT_ALGO)
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, IvParameterSpec(iv))
            return cipher.doFinal(clear)
        }

        @Throws(java.lang.Exception::class)
        private fun decrypt(raw: ByteArray, encrypted: ByteArray, iv: ByteArray): ByteArray {
            val skeySpec = SecretKeySpec(raw, "AES")
            val cipher = Cipher.getInstance(ENCRYPT_ALGO)
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, IvParameterSpec(iv))
            return cipher.doFinal(encrypted)
        }


        /**
         * Tries 256, then 192, then 128 bits, returning 32, 24 or 16 bytes; when even 128 fails,
         * that exception propagates.
         */
        private val keySize: Int
            get() {
                var keyBytes = 32
                val random = SecureRandom()
                val key = KeyGenerator.getInstance("AES")
                try {
                    key.init(256, random)
                } catch (e: java.lang.Exception) {
                    try {
                        key.init(192, random)
                        keyBytes = 24
                    } catch (e1: java.lang.Exception) {
                        key.init(128, random)
                        keyBytes = 16
                    }
                }
                return keyBytes
            }

        @Throws(InvalidKeySpecException::class)
        private fun getKeyBytes(seed: CharArray, salt: ByteArray): ByteArray {
            // 1000 iterations with an output of salt.size * 8 bits, so the derived key length
            // matches the length of the stored salt.
            val spec: KeySpec = PBEKeySpec(
                seed,
                salt,
                1000,
                salt.size * 8
            )
            val factory = keyFactory
            return try {
                factory.generateSecret(spec).encoded
            } catch (e: java.security.spec.InvalidKeySpecException) {
                Logger.e("InvalidKeySpecException: " + e.message)
                throw e
            }
        }

        @get:Throws(Exception::class)
        private val keyFactory: SecretKeyFactory
            get() {
                try {
                    val fac = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    if (Logger.shouldLog(Log.DEBUG)) Logger.d("PBKDF2WithHmacSHA1")
                    return fac
                } catch (e1: NoSuchAlgorithmException) {
                    // try the next one
                }
                try {
                    val fac = SecretKeyFactory.getInstance("PBEWITHHMACSHA1")
                    if (Logger.shouldLog(Log.DEBUG)) Logger.d("PBEWITHHMACSHA1")
                    return fac
                } catch (e1: NoSuchAlgorithmException) {
                    // try the next one
                }
                try {
                    val fac = SecretKeyFactory.getInstance("PBEWITHHMACSHA")
                    if (Logger.shouldLog(Log.DEBUG)) Logger.d("PBEWITHHMACSHA")
                    return fac
                } catch (e1: NoSuchAlgorithmException) {
                    Logger.e("Exhausted algorithm attempts")
                    throw e1
                }
            }

        private fun getSalt(ri: ISettingsRepository): ByteArray {
            val saltText = ri.getRegistryValue(SALT_KEY)
            // Null or empty text is rejected before decoding; NO_PADDING matches how generateSalt
            // encoded it.
            if (TextUtils.isEmpty(saltText)) {
                throw RuntimeException("Invalid Salt")
            }
            return Base64.decode(saltText, Base64.NO_PADDING)
        }

        private fun getSeed(ri: ISettingsRepository): String? {
            val seed = ri.getRegistryValue(SEED_KEY)
            if (TextUtils.isEmpty(seed)) {
                throw RuntimeException("Invalid Seed")
            }
            return seed
        }

        /**
         * Mutable pair that carries seed and salt from the registry into encrypt and decrypt.
         */
        private class SeedHolder {
            var seed : String? = null
            var salt : ByteArray? = null
        }
    }

    /**
     * Every setter below follows the same steps: change the cache and updatedSettings, stamp
     * settingsLastModified, set the field's bit in updatedField so the observer reapplies it over
     * older emissions, and write to the DAO once loading is done. This one edits the object from
     * getServerSettings, which is either the cache or a fresh or database record, and then makes
     * it the cache.
     */
    override fun setDeviceId(devId: String) {
        val settings = getServerSettings()
        settings.deviceId = devId
        cachedSettings = settings
        updatedSettings?.deviceId = devId
        settingsLastModified = System.currentTimeMillis()
        updatedField = updatedField or SETTING_DEVICE_ID
        if (!serverSettingsLoaded) return
        db.serverSettingsDao.upsertDeviceId(cachedSettings!!, devId)
    }

    /**
     * Uses the external-id bit, which the observer also honours as part of the 0x400 backplane
     * group.
     */
    override fun setExternalDeviceId(extDevId: String) {
        cachedSettings?.externalDeviceId = extDevId
        updatedSettings?.externalDeviceId = extDevId
        settingsLastModified = System.currentTimeMillis()
        updatedField = updatedField or SETTING_EXTERNAL_DEVICE_ID
        if (!serverSettingsLoaded) return
        db.serverSettingsDao.setExternalDeviceId(extDevId, settingsLastModified)
    }

    /**
     * The startup-time bit restores startupTime in the merge, as 0x400 does.
     */
    override fun setStartupTime(startuptime: Long) {
        cachedSettings?.startupTime = startuptime
        updatedSettings?.startupTime = startuptime
        settingsLastModified = System.currentTimeMillis()
        updatedField = updatedField or SETTING_STARTUP_TIME
        if (!serverSettingsLoaded) return
        db.serverSettingsDao.setStartupTime(startuptime, settingsLastModified)
    }

    /**
     * 0x20 is the download-enabled bit; the observer restores downloadEnabled for it, and also
     * under SETTING_DEVICE_INFO.
     */
    override fun setDownloadEnabled(aEnabled: Boolean) {
        cachedSettings?.downloadEnabled = aEnabled
        updatedSettings?.downloadEnabled = aEnabled
        settingsLastModified = System.currentTimeMillis()
        updatedField = updatedField or 0x20
        if (!serverSettingsLoaded) return
        db.serverSettingsDao.setDownloadEnabled(aEnabled, settingsLastModified)
    }

    /**
     * 0x800000 makes the observer restore status, last authentication time, licence key and
     * signature together.
     */
    override fun setAuthenticationStatus(aStatus: Int, time: Long) {
        cachedSettings?.authenticationStatus = aStatus
        cachedSettings?.lastAuthentication = time
        updatedSettings?.authenticationStatus = aStatus
        updatedSettings?.lastAuthentication = time
        settingsLastModified = System.currentTimeMillis()
        updatedField = updatedField or 0x800000
        if (!serverSettingsLoaded) return
        db.serverSettingsDao.setAuthenticationStatus(aStatus, time, settingsLastModified)
    }

    /**
     * The observer restores deviceNotificationToken when this bit is set.
     */
    override fun setDevicePushToken(pushToken: String) {
        cachedSettings?.deviceNotificationToken = pushToken
        updatedSettings?.deviceNotificationToken = pushToken
        settingsLastModified = System.currentTimeMillis()
        updatedField = updatedField or SETTING_DEVICE_NOTIF_TOKEN
        if (!serverSettingsLoaded) return
        db.serverSettingsDao.setDevicePushToken(pushToken, settingsLastModified)
    }

    /**
     * Stores count as given in memory, without adding to the current value.
     */
    override fun incrementAppLaunchCount(count: Int) {
        cachedSettings?.appLaunchCount = count
        updatedSettings?.appLaunchCount = count
        settingsLastModified = System.currentTimeMillis()
        updatedField = updatedField or SETTING_APP_LAUNCH_COUNT
        if (!serverSettingsLoaded) return
        db.serverSettingsDao.incrementAppLaunchCount(count, settingsLastModified)
    }

    /**
     * Shares the launch-count bit, so the merge restores the zeroed count and timestamp together
     * with authenticationStatus.
     */
    override fun resetAppLaunchData() {
        cachedSettings?.appLaunchLastTimestamp = 0L
        cachedSettings?.appLaunchCount = 0
        updatedSettings?.appLaunchLastTimestamp = 0L
        updatedSettings?.appLaunchCount = 0
        settingsLastModified = System.currentTimeMillis()
        updatedField = updatedField or SETTING_APP_LAUNCH_COUNT
        if (!serverSettingsLoaded) return
        db.serverSettingsDao.resetAppLaunchData(settingsLastModified)
    }

    /**
     * Same launch-count bit; the merge restores count, timestamp and authenticationStatus as one
     * group.
     */
    override fun setLastAppLaunchEventTime(lastEventTimestamp: Long) {
        cachedSettings?.appLaunchLastTimestamp = lastEventTimestamp
        updatedSettings?.appLaunchLastTimestamp = lastEventTimestamp
        settingsLastModified = System.currentTimeMillis()
        updatedField = updatedField or SETTING_APP_LAUNCH_COUNT
        if (!serverSettingsLoaded) return
        db.serverSettingsDao.setLastAppLaunchEventTime(lastEventTimestamp, settingsLastModified)
    }

    /**
     * Outside licence-key mode the call changes nothing, in memory or in the database.
     */
    override fun setExpiryAfterPlay(expiry: Long) {
        if (CommonFunctions.usingLicenseKey()) {
            cachedSettings?.expireAfterPlay = expiry
            updatedSettings?.expireAfterPlay = expiry
            settingsLastModified = System.currentTimeMillis()
            updatedField = updatedField or SETTING_EAP
            if (!serverSettingsLoaded) return
            db.serverSettingsDao.setExpiryAfterPlay(expiry, settingsLastModified)
        }
    }

    /**
     * Like setExpiryAfterPlay, this runs only in licence-key mode; otherwise the value is ignored.
     */
    override fun setExpireAfterDownload(expiry: Long) {
        if (CommonFunctions.usingLicenseKey() && CommonFunctions.usingLicenseKey()) {
            cachedSettings?.expireAfterDownload = expiry
            updatedSettings?.expireAfterDownload = expiry
            settingsLastModified = System.currentTimeMillis()
            updatedField = updatedField or SETTING_EAD
            if (!serverSettingsLoaded) return
            db.serverSettingsDao.setExpiryAfterDownload(expiry, settingsLastModified)
        }
    }

    /**
     * Licence-key mode only; otherwise the limit is left unchanged.
     */
    override fun setMaxPermittedDownloads(downloads: Long) {
        if (CommonFunctions.usingLicenseKey() && CommonFunctions.usingLicenseKey()) {
            cachedSettings?.maxPermittedDownloads = downloads
            updatedSettings?.maxPermittedDownloads = downloads
            settingsLastModified = System.currentTimeMillis()
            updatedField = updatedField or SETTING_MAX_PERMITTED
            if (!serverSettingsLoaded) return
            db.serverSettingsDao.setMaxPermittedDownloads(downloads, settingsLastModified)
        }
    }


    /**
     * 0x400 makes the observer restore the keys, user id, external id and startup time from
     * updatedSettings. Before loading, the values stay in memory only, and a warning is logged.
     */
    override fun saveBackplaneData(aExternalDeviceID: String?, aUser: String, privKey: String, pubKey: String, startuptime: Long) {
        cachedSettings?.externalDeviceId = aExternalDeviceID
        cachedSettings?.deviceUserId = aUser
        cachedSettings?.privateKey = privKey
        cachedSettings?.publicKey = pubKey
        cachedSettings?.startupTime = startuptime
        updatedSettings?.externalDeviceId = aExternalDeviceID
        updatedSettings?.deviceUserId = aUser
        updatedSettings?.privateKey = privKey
        updatedSettings?.publicKey = pubKey
        updatedSettings?.startupTime = startuptime
        updatedSettings?.externalDeviceId = aExternalDeviceID
        updatedSettings?.deviceUserId = aUser
        updatedSettings?.privateKey = privKey
        updatedSettings?.publicKey = pubKey
        updatedSettings?.startupTime = startuptime
        settingsLastModified = System.currentTimeMillis()
        updatedField = updatedField or 0x400
        if (!serverSettingsLoaded) {
            Logger.w("Backplane credentials update before any previous data can be loaded")
            return
        }
        val ret = db.serverSettingsDao.saveBackplaneData(aExternalDeviceID, aUser, privKey, pubKey, startuptime, settingsLastModified)
        // The DAO result is the number of changed rows; any count other than one is logged.
        if (ret != 1) {
            Logger.w("Backplane credential update changed " + ret + " lines!")
        }
    }

    /**
     * Builds on getServerSettings like setDeviceId; 0x800000 restores the licence values in the
     * merge.
     */
    override fun saveLicenseValues(key: String, signature: String) {
        val settings = getServerSettings()
        settings.licenseKey = key
        settings.licenseSignature = signature
        cachedSettings = settings
        updatedSettings?.licenseKey = key
        updatedSettings?.licenseSignature = signature
        settingsLastModified = System.currentTimeMillis()
        updatedField = updatedField or 0x800000
        if (!serverSettingsLoaded) return
        db.serverSettingsDao.saveLicenseValues(key, signature, settingsLastModified)
    }

    /**
     * Uses the launch-count bit, whose merge branch also restores authenticationStatus, so the
     * status set here is kept too.
     */
    override fun resetAuthAppLaunchData(status:Int) {
        val settings = getServerSettings()
        settings.authenticationStatus = status
        settings.appLaunchLastTimestamp = 0L
        settings.appLaunchCount = 0
        cachedSettings = settings
        updatedSettings?.authenticationStatus = status
        updatedSettings?.appLaunchLastTimestamp = 0L
        updatedSettings?.appLaunchCount = 0
        settingsLastModified = System.currentTimeMillis()
        updatedField = updatedField or SETTING_APP_LAUNCH_COUNT
        if (!serverSettingsLoaded) return
        db.serverSettingsDao.resetAuthAppLaunchData(status, settingsLastModified)
    }

    /**
     * SETTING_DEVICE_INFO restores downloadEnabled, nickname and creation time in the merge.
     */
    override fun saveDeviceInfo(enabled: Boolean, nickname: String, created: Long) {
        val settings = getServerSettings()
        settings.downloadEnabled = enabled
        settings.deviceNickname = nickname
        settings.deviceCreated = created
        cachedSettings = settings
        updatedSettings?.downloadEnabled = enabled
        updatedSettings?.deviceNickname = nickname
        updatedSettings?.deviceCreated = created
        settingsLastModified = System.currentTimeMillis()
        updatedField = updatedField or SETTING_DEVICE_INFO
        if (!serverSettingsLoaded) return
        db.serverSettingsDao.saveDeviceInfo(enabled, nickname, created, settingsLastModified)
    }

    companion object {
        private const val SETTING_DEVICE_ID = 0x000800
        private const val SETTING_EXTERNAL_DEVICE_ID = 0x001000
        private const val SETTING_STARTUP_TIME = 0x002000
        private const val SETTING_DEVICE_NOTIF_TOKEN = 0x004000
        private const val SETTING_APP_LAUNCH_COUNT = 0x008000
        private const val SETTING_DEVICE_INFO = 0x010000

        /**
         * Registry keys under which init stores the seed and salt that SimpleCrypto reads.
         */
        private const val SEED_KEY = "simpleWidgetLineLength"
        private const val SALT_KEY = "simpleWidgetTextLength"
        /**
         * GCM with a 12-byte IV, the length that encrypt writes and decrypt reads back.
         */
        private const val ENCRYPT_ALGO = "AES/GCM/NoPadding"
        private const val IV_LENGTH_BYTE = 12

        /**
         * Names of the one-line JSON files in the cache directory that init imports when the
         * provider answers, then deletes.
         */
        const val REGISTRY_IMPORT = "registry_import.json"
        const val SERVER_IMPORT = "server_import.json"
    }
}
