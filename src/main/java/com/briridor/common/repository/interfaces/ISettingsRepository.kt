package com.briridor.common.repository.interfaces

import android.content.Context

import com.briridor.common.data.ServerSettings
import com.briridor.common.repository.impl.SettingsRepositoryImpl
import com.briridor.common.utility.InterfaceSingeltonHolder

/**
 * Callers obtain the repository through the companion's getInstance calls rather than constructing
 * SettingsRepositoryImpl directly.
 */
interface ISettingsRepository {

    /**
     * The SettingsRepositoryImpl constructor reference, which takes a Context, is handed to the
     * holder as the factory for the shared instance.
     */
    companion object: InterfaceSingeltonHolder<ISettingsRepository, Context, SettingsRepositoryImpl>(::SettingsRepositoryImpl) {
        /**
         * The short string is the stored key itself. Changing it leaves values written under the
         * old key unreachable.
         */
        const val LAST_SUCCESSFUL_SYNC_TIME = "lsync"

        /**
         * Key for the setting that stores the path used for the root keystore instance of this application,
         * so that the path used for the root keystore stays the same.
         */
        const val ROOT_KEYSTORE_DIR = "root_keystore_dir_path"


        //Device Settings
        const val AB_PLAYBACK_PERCENTAGE_OVERRIDE = "a_b_playback_percentage_override"

        @JvmStatic
        override fun getInstance(arg: Context): ISettingsRepository {
            return super.getInstance(arg)
        }

        /**
         * This overload takes no Context, so the holder decides what it returns when no instance
         * has been created yet.
         */
        @JvmStatic
        override fun getInstance(): ISettingsRepository {
            return super.getInstance()
        }

        /**
         * Also static for Java, so test code can put its own ISettingsRepository in place of the
         * factory-built one.
         */
        @JvmStatic
        override fun setTestInstance(value: ISettingsRepository) {
            super.setTestInstance(value)
        }
    }
    fun observeServerSettings(loaded: (Int?) -> Unit)

    /**
     * Takes no callback, unlike cancelObserveRegistryValues, so it cannot single out one observer
     * passed to observeServerSettings.
     */
    fun cancelObserverServerSettings()

    /**
     * Encrypt the passed value
     */
    fun encryptData(settingsRepository: ISettingsRepository, value: String): String

    /**
     * Decrypt the passed value
     */
    fun decryptData(settingsRepository: ISettingsRepository, value: String): String

    /**
     * Returns the current server settings.
     */
    fun getServerSettings(): ServerSettings

    /**
     * Returns the saved event timestamp value.
     */
    fun getLastEventTimestamp(): Long

    /**
     * Updates the stored server settings with the passed instance.
     */
    fun updateServerSettings(settings: ServerSettings)

    /**
     * Save the last event time
     */
    fun setLastEventTimestamp(timestamp: Long)

    /**
     * Set authentication status and the time
     */
    fun setAuthenticationStatus(aStatus: Int, time: Long)

    /**
     * Set External Device Id
     */
    fun setExternalDeviceId(externalDeviceId: String)

    /**
     * Set the licence values
     */
    fun saveLicenseValues(licenseKey: String, licenseSignature: String)

    /**
     * Retrieve a String value from registry as per regkey
     */
    fun getRegistryValue(registryKey: String): String?

    /**
     * Save incoming Registry values
     */
    fun saveBackplaneData(
        aExternalDeviceID: String?,
        aUser: String,
        privateKey: String,
        publicKey: String,
        startupTime: Long
    )

    /**
     * Set the download enabled setting
     */
    fun setDownloadEnabled(aEnabled: Boolean)

    /**
     * Update Registry key against a new value
     */
    fun updateRegistryValue(registryKey: String, value: String?)

    /**
     * Observe the registry values and return references when loaded back
     */
    fun observeRegistryValues(loaded: (String) -> Unit)

    /**
     * Get the application authority
     */
    fun getAppAuthority(): String

    /**
     * Stop observing the registry values
     */
    fun cancelObserveRegistryValues(loaded: (String) -> Unit)

    /**
     * Save the device settings
     */
    fun saveDeviceInfo(enabled: Boolean, nickname: String, created: Long)

    /**
     * Set the time at which the sdk was initalised
     */
    fun setStartupTime(startupTime: Long)

    /**
     * Set the device id of the device
     */
    fun setDeviceId(deviceId: String)

    /**
     * Increment the app launch count
     */
    fun incrementAppLaunchCount(count: Int)

    /**
     * Set the device push notification token
     */
    fun setDevicePushToken(pushToken: String)

    /**
     * Reset app launch data
     */
    fun resetAuthAppLaunchData(status: Int)
    /**
     * Used to reset the app launch values to defaults
     */
    fun resetAppLaunchData()

    /**
     * Set the last app launch event time
     */
    fun setLastAppLaunchEventTime(lastEventTimestamp: Long)

    /**
     * Set the expire after download time
     */
    fun setExpireAfterDownload(expiry: Long)

    /**
     * Set the time for when to expire after the media has been played
     */
    fun setExpiryAfterPlay(expiry: Long)

    /**
     * max permitted downloads number
     */
    fun setMaxPermittedDownloads(downloads: Long)

    /**
     * Get the application context
     */
    fun getAppContext(): Context
}
