/*
 * Keeps the SDK's server-issued settings behind a settings repository that is created on first
 * use, and works out whether a session is valid from the stored authentication status, a cached
 * license check and the offline time limit. Getters read the repository's current ServerSettings
 * on the calling thread. Each method that writes to the repository goes through saveMethod, which
 * posts the write when called on the main looper and runs it inline otherwise. When the repository
 * reports a change, the observer registered at creation sends a BACKPLANE_UPDATED broadcast tagged
 * with the authority, schedules a permission reset, may clear the cached license key and may
 * notify the user id observer.
 */
package com.briridor.virtuososdk.internal.impl

import android.content.Context
import android.os.Bundle
import android.os.Looper
import com.briridor.common.CommonFunctions
import com.briridor.common.data.ServerSettings
import com.briridor.common.repository.interfaces.ISettingsRepository
import com.briridor.common.utility.CommonUtil
import com.briridor.common.utility.DeviceUidUtils
import com.briridor.common.utility.LicenseVerifier
import com.briridor.common.utility.Logger
import com.briridor.virtuososdk.client.IServerSettings
import com.briridor.virtuososdk.dagger.VirtuosoDIClockHelper
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox
import com.briridor.virtuososdk.internal.impl.workmanager.WorkManagerTaskScheduler
import com.briridor.virtuososdk.internal.interfaces.IInternalServerSettings
import com.briridor.virtuososdk.service.VirtuosoService
import java.net.MalformedURLException
import java.net.URL
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton

/**
 * Implementation of [IInternalServerSettings].
 * This implementation wraps an [ISettingsRepository] object.
 * @property appContext The Application Context
 * @property authority The app authority, used to tag settings update broadcasts.
 */
@Singleton
internal class ServerSettingsImpl @Inject constructor(@Named("ApplicationContext") private val appContext : Context, @Named("AppAuthority") private val authority: String) : IInternalServerSettings {

    /**
     * Set to true by the first observer callback and never set back to false; refresh skips its
     * forced read once any update has arrived.
     */
    private var settingsLoaded = false
    /**
     * Notified when an update's flags have bit 0x400 set, or when the callback delivers null.
     */
    private var userIdObserver: IInternalServerSettings.UserIdObserver? = null
    /**
     * An empty value makes the next hasValidSession or hasValidDownloadSession call run
     * LicenseVerifier again. It is cleared when the key-change flag arrives or when verification
     * returns error 10.
     */
    var lastLicenseKey = ""
    /**
     * True only when the last verification returned error 0. While lastLicenseKey is non-empty,
     * the session checks reuse this value without verifying again.
     */
    var authenticationValid = false
    /**
     * Passed to scheduleLicenseVerifier when authentication is not valid.
     */
    var lastVerificationResult = 0
    var updates : ServerSettings? = null
    /**
     * Created by the first broadcastSettingsUpdate call and reused for every later update.
     */
    private var taskScheduler: WorkManagerTaskScheduler? = null

    /**
     * SYNCHRONIZED makes threads racing on first access share one repository, so the observer
     * below is registered only once.
     */
    private val settingsLazy: Lazy<ISettingsRepository> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { sharedPrefs() }
    private val settings: ISettingsRepository get() = settingsLazy.value

    private fun sharedPrefs(): ISettingsRepository {
        Logger.Forest.d("Entering lazy settings instantiation")
        val returnVal = ISettingsRepository.getInstance(appContext)
        // The callback receives Int flags or null. Example: 0x800400 broadcasts, clears the
        // license cache and notifies the user id observer, while 0x1 only broadcasts.
        returnVal.observeServerSettings {
            settingsLoaded = true
            it?.let {
                broadcastSettingsUpdate(it)
                clearLicenseCacheOnKeyChange(it)
                // flag bit that notifies the user id observer
                if (it and 0x400 > 0) {
                    userIdObserver?.userIdLoaded()
                }
            }
            if (it == null) {
                userIdObserver?.userIdLoaded()
            }
        }
        return returnVal
    }

    override fun setDeviceId(deviceId: String){
        saveMethod {
            settings.setDeviceId(deviceId)
        }
    }

    override fun getDeviceId(): String {
        // When no device id is stored, a UUID from DeviceUidUtils is returned; this method does
        // not save it.
        return settings.getServerSettings().deviceId ?: DeviceUidUtils.getDeviceUUID(appContext)
    }
    override fun setExternalDeviceId(aExternalDeviceId: String) {
        saveMethod {
            settings.setExternalDeviceId(aExternalDeviceId)
        }
    }
    override fun getExternalDeviceId(): String? {
        return settings.getServerSettings().externalDeviceId

    }
    override fun setDownloadEnabled(aEnabled: Boolean){
        saveMethod {
            settings.setDownloadEnabled(aEnabled)
        }
    }

    override fun getDownloadEnabled(): Boolean {
        return settings.getServerSettings().downloadEnabled

    }
    override fun setStartupTime() {
        saveMethod {
            // Stored in seconds, after the clock has been reloaded if needed.
            settings.setStartupTime(VirtuosoDIClockHelper().getClock().reloadIfNeeded().timeInSeconds())
        }
    }

    override fun resetStartupTime() {
        saveMethod {
            settings.setStartupTime(0L)
        }
    }

    override fun getStartupTime(): Long {
        return settings.getServerSettings().startupTime

    }

    override fun getMaxDownloadsPerAsset(): Long {
        return settings.getServerSettings().maxAssetDownloads

    }
    override fun getMaxCopiesPerAsset(): Long {
        return settings.getServerSettings().maxAssetCopies

    }
    override fun getMaxDownloadsPerAccount(): Long {
        return settings.getServerSettings().maxAccountDownload

    }
    override fun getMaxDevicesAllowedForDownload(): Long {
        return settings.getServerSettings().maxDevicesAllowedForDownload

    }
    override fun getMaxOffline(): Long {
        return settings.getServerSettings().maxOfflineTime

    }
    /**
     * The value is saved only when a license key is in use; otherwise the call does nothing. It
     * returns this for chaining, and on the main thread the write happens after the call returns.
     */
    override fun setMaxPermittedDownloads(downloads: Long): IServerSettings {
        if (CommonFunctions.usingLicenseKey())
            saveMethod {
                settings.setMaxPermittedDownloads(downloads)
            }
        return this
    }
    override fun getMaxPermittedDownloads(): Long {
        return settings.getServerSettings().maxPermittedDownloads

    }
    override fun setExpiryAfterDownlod(intervalMs: Long): IServerSettings {
        if (CommonFunctions.usingLicenseKey())
            saveMethod {
                settings.setExpireAfterDownload(intervalMs)
            }
        return this
    }
    override fun getExpiryAfterDownload(): Long {
        return settings.getServerSettings().expireAfterDownload

    }
    override fun setExpiryAfterPlay(intervalMs: Long): IServerSettings {
        if (CommonFunctions.usingLicenseKey())
            saveMethod {
                settings.setExpiryAfterPlay(intervalMs)
            }
        return this
    }
    override fun getExpiryAfterPlay(): Long {
        return settings.getServerSettings().expireAfterPlay
    }
    override fun getLicenseKey(): String? {
        return settings.getServerSettings().licenseKey

    }

    override fun getLicenseSignature(): String? {
        return settings.getServerSettings().licenseSignature
    }
    override fun setInvalidLicense() {
        // Stores status 3, which getBackplaneAuthenticationStatus reports as 0 until a last
        // authentication time above zero exists.
        setAuthenticationStatus(3)
    }
    /**
     * Before any observer callback, this forces a repository read. On the main looper the read is
     * posted and any exception is logged; on other threads it runs inline and exceptions reach the
     * caller.
     */
    override fun refresh(): IServerSettings {
        if (!settingsLoaded) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                com.briridor.virtuososdk.utility.CommonUtil.post {
                    try {
                        settings.getServerSettings()
                    }  catch(e: Exception) {
                        Logger.Forest.e( "Exception in fetching server settings")
                    }
                }
            } else {
                settings.getServerSettings()
            }
        }
        return this
    }

    override fun reset() {
        saveMethod {
            // Replaces every stored field with the defaults of a newly constructed ServerSettings.
            settings.updateServerSettings(ServerSettings())
        }
    }

    @Synchronized
    private fun clearLicenseCacheOnKeyChange(flags: Int) {
        // flag bit for a license key change
        if (flags and 0x800000 > 0) {
            try {
                lastLicenseKey = ""
            } catch (e : Exception){
                Logger.Forest.e("Issue resetting cached license value upon key change: ${e.message}")
            }
        }
    }

    /**
     * A status below 1, or equal to 4, fails at once, and license-key mode passes at once.
     * Otherwise the result depends on the cached verification and the offline limit, and the
     * stored status may be rewritten to 2 or 1 along the way.
     */
    override fun hasValidSession(): Boolean {
        val status = getAuthenticationStatus()
        if (status < 1 || status == 4) {
            return false
        } else {

            if (CommonFunctions.usingLicenseKey()) {
                return true
            }

            /**
             * The license is verified only while no license key is cached; the cache is cleared
             * when the license key changes or when verification ends with error 10.
             */
            if(lastLicenseKey.isEmpty()) {
                // Verification runs synchronously on the calling thread. Error 10 leaves the cache
                // empty, so the next call verifies again; any other result caches the current key
                // when one exists.
                lastVerificationResult = LicenseVerifier().verify().licenseState.error
                authenticationValid = lastVerificationResult == 0
                if (lastVerificationResult == 10) {
                    lastLicenseKey = ""
                } else {
                    this.getLicenseKey()?.let {
                        lastLicenseKey = it
                    }
                }
            }

            /**
             * This code will verify that the device has successfully logged into the Backplane within the offline time period.
             */
            val max = getMaxOffline()
            // Time is in seconds. Example: max 86400, last authentication 1000 and time 90000 give
            // 90000 > 87400, so status becomes 2 and the result is false. A max of 0 turns this
            // check off.
            val time = VirtuosoDIClockHelper().getClock().timeInSeconds()
            if(!authenticationValid) {
                // A new scheduler is created on each failed check and is passed the last
                // verification error.
                WorkManagerTaskScheduler(true).scheduleLicenseVerifier(lastVerificationResult)
                return false
            } else if (max > 0 && time > (getLastAuthentication() + max)) {
                // The status is written only when it changes, because every write also stores the
                // current time.
                if (2 != getAuthenticationStatus()) {
                    setAuthenticationStatus(2)
                }
                return false
            }
            if (1 != getAuthenticationStatus()) {
                setAuthenticationStatus(1)
            }
            return true
        }
    }

    /**
     * Uses the same status gate and cached license verification as hasValidSession, but has no
     * offline-time check, writes no status and schedules nothing.
     */
    override fun hasValidDownloadSession(): Boolean {
        val status = getAuthenticationStatus()
        if (status < 1 || status == 4) {
            return false
        }

        if (CommonFunctions.usingLicenseKey()) {
            return true
        }

        /**
         * The license is verified only while no license key is cached; the cache is cleared
         * when the license key changes or when verification ends with error 10.
         */
        if(lastLicenseKey.isEmpty()) {
            lastVerificationResult = LicenseVerifier().verify().licenseState.error
            authenticationValid = lastVerificationResult == 0
            if (lastVerificationResult == 10) {
                lastLicenseKey = ""
            } else {
                this.getLicenseKey()?.let {
                    lastLicenseKey = it
                }
            }
        }
        return authenticationValid
    }

    override fun getAuthenticationStatus(): Int {
        // Negative stored statuses read as 0, so the status < 1 checks treat them as having no
        // session.
        return getBackplaneAuthenticationStatus().coerceAtLeast(0)
    }

    override fun getBackplaneAuthenticationStatus(): Int {
        var status = settings.getServerSettings().authenticationStatus
        /**
         * Until the device has authenticated at least once, a stored status of 3 is reported as 0.
         */
        if (status == 3 && getLastAuthentication() <= 0) {
            status = 0
        }
        return status
    }

    override fun setAuthenticated() {
        setAuthenticationStatus(1)
    }

    override fun setAuthenticationStatus(aStatus: Int) {
        // On the main thread the write is posted, so a getAuthenticationStatus call made right
        // after may still return the old value.
        saveMethod { applyAuthenticationStatus(aStatus) }
    }

    override fun getLastAuthentication(): Long {
        return settings.getServerSettings().lastAuthentication
    }

    override fun getPublicKey(): String? {
        return settings.getServerSettings().publicKey

    }
    override fun getPrivateKey(): String? {
        return settings.getServerSettings().privateKey

    }
    override fun getUsedDownloadQuota(): Int {
        // The stored Long is narrowed with toInt, which keeps only its low 32 bits.
        return settings.getServerSettings().usedDownloadQuota.toInt()

    }
    override fun getUserId(): String? {
        return settings.getServerSettings().deviceUserId
    }
    override fun setUserIdObserver(observer: IInternalServerSettings.UserIdObserver?) {
        userIdObserver = observer
    }
    override fun getMAC(): Long {
        // Reads the same field as getMaxCopiesPerAsset; getMAD and getMDA below likewise match
        // getMaxDownloadsPerAsset and getMaxDownloadsPerAccount.
        return settings.getServerSettings().maxAssetCopies

    }
    override fun getMAD(): Long {
        return settings.getServerSettings().maxAssetDownloads
    }
    override fun getMDA(): Long {
        return settings.getServerSettings().maxAccountDownload
    }

    /**
     * Threads without a looper, and any looper other than the main one, run the function inline,
     * so exceptions reach the caller. Only posted calls are wrapped by runSafely, which logs
     * exceptions.
     */
    fun saveMethod(function: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            com.briridor.virtuososdk.utility.CommonUtil.post {
                runSafely(function)
            }
        } else {
            function()
        }
    }

    private fun runSafely(function: () -> Unit) {
        try {
            function()
        } catch (e: Exception) {
            // unable to update settings
            Logger.Forest.e("Exception in updating server settings: ${e.message}")
        }
    }

    override fun cancelShutdown() {
        setAuthenticationStatus(1)
    }

    override fun getAppLaunchCount() : Int {
        val returnVal = settings.getServerSettings().appLaunchCount
        return returnVal
    }

    override fun getAppLaunchFrequency() : Int {
        val returnVal = settings.getServerSettings().appLaunchFrequencyDays
        return returnVal
    }

    override fun getLastAppLaunchEvent() : Long {
        val returnVal = settings.getServerSettings().appLaunchLastTimestamp
        return returnVal
    }

    override fun appLaunchEventDue() : Boolean {
        // Example: a frequency of 7 days gives 604800000 ms, and the event is due once the current
        // time passes the last event by more. The comparison uses System milliseconds, so the
        // stored timestamp must be in milliseconds, unlike the seconds used for authentication
        // times.
        val timeInMillis = getAppLaunchFrequency() * 24L * 3600L * 1000L
        val timeCheck = System.currentTimeMillis()
        return timeCheck > getLastAppLaunchEvent() + timeInMillis
    }

    override fun setLastAppLaunchEventTime(lastEventTimestamp : Long){
            saveMethod { applyLastAppLaunchEventTime(lastEventTimestamp)
            }
    }

    override fun incrementAppLaunchCount(){
        saveMethod {
            applyIncrementAppLaunchCount()
        }
    }

    override fun resetAppLaunchData(){
        saveMethod {
            applyResetAppLaunchData()
        }
    }

    override fun getDeviceNickname(): String? {
        return settings.getServerSettings().deviceNickname
    }

    override fun setDevicePushToken(aToken: String) {
        saveMethod {
            applyDevicePushToken(aToken)
        }
    }

    override fun getDevicePushToken(): String? {
        return settings.getServerSettings().deviceNotificationToken
    }

    override fun getRequirePermissionWhenQueued(): Boolean {
        return settings.getServerSettings().requirePermissionOnQueued
    }

    override fun saveBackplaneData(
        aExternalDeviceID: String?,
        aUser: String,
        privateKey: String,
        publicKey: String) {
        saveMethod {
            applyBackplaneData(aExternalDeviceID, aUser, privateKey, publicKey)
        }
    }


    override fun getEventMaxBuffer(): Int {
        // Falls back to 3 when the settings read yields null; getEventMaxDefer below falls back to
        // 2.
        return settings.getServerSettings()?.eventMaxBuffer ?: 3
    }

    override fun getEventMaxDefer(): Int {
        return settings.getServerSettings()?.eventMaxDefer ?: 2
    }

    /**
     * Utility method for determining whether a backplane feature is disabled by the manifest.
     *
     * @return `true` if feature is disabled.
     */
    override fun getBackplaneFeatureDisabled(): Boolean {
        return backplaneDisabledLazy.value
    }

    /**
     * Default lazy mode: the manifest is read once and the result is kept for the life of this
     * singleton.
     */
    private val backplaneDisabledLazy: Lazy<Boolean> = lazy { com.briridor.virtuososdk.utility.CommonUtil.getBackplaneIsDisabledInManifest(appContext) }

    /**
     * Call with URL of backplane for internal use by SDK.
     *
     * @return URL of backplane. Used internally by SDK.
     */
    override fun getURL(): URL? {
        var url: URL? = null
        // Reads from the common CommonUtil, not the virtuososdk utility class used elsewhere in
        // this class. A null string returns null; a malformed one is logged at debug level and
        // also returns null.
        val backplaneURLString: String? = CommonUtil.backplaneUrl
        if (backplaneURLString != null) {
            try {
                url = URL(backplaneURLString)
            } catch (e: MalformedURLException) {
                Logger.Forest.d("This exception has been gracefully handled.  Logging here for tracking purposes.", e)
            }
        }
        return url
    }

    /**
     * Holding the object lock keeps two updates from creating separate schedulers.
     */
    @Synchronized
    private fun broadcastSettingsUpdate(flags : Int) {
        try {
            // The bundle carries the authority and the raw update flags to receivers.
            val i = Bundle()
            i.putString("com.briridor.virtuososdk.client.pckg", authority)
            i.putInt("flags", flags)
            //determine if we are in the main process or not.
            if (taskScheduler == null) {
                // inMain is true when the process check gives anything other than MAIN_PROCESS. It
                // is computed only once, on the first update.
                val inMain = CommonUtil.ProcessUtilities.inMainAppProcess(appContext) !=
                        CommonUtil.ProcessUtilities.AppProcessResult.MAIN_PROCESS

                taskScheduler = WorkManagerTaskScheduler(inMain)
            }
            taskScheduler?.let {ts ->
                ts.scheduleSettingsPermissionReset(flags)
            }
            // The action name is prefixed with the authority, and the broadcast is addressed to
            // the two receiver classes. Because scheduling comes first, an exception there skips
            // the broadcast; both kinds of failure are only logged.
            CommonUtil.Broadcasts.sendBroadcast("$authority.virtuoso.intent.action.BACKPLANE_UPDATED", i, VirtuosoContentBox.ClientMessageReceiver::class.java, VirtuosoService.ServiceMessageReceiver::class.java)
        } catch (e: Exception) {
            Logger.Forest.e("persist exception: ${e.message}")
        }
    }

    /**
     * Persists the authentication status together with the current time.
     * Status 4 also clears the stored "stat_auth" registry value.
     */
    private fun applyAuthenticationStatus(aStatus: Int) {
        // The status and the current clock time in seconds are saved together, which is why status
        // writes elsewhere are done only on change.
        settings.setAuthenticationStatus(aStatus, VirtuosoDIClockHelper().getClock().timeInSeconds())
        if(aStatus == 4) {
            settings.updateRegistryValue("stat_auth", null)
        }
    }

    private fun applyLastAppLaunchEventTime(lastEventTimestamp: Long) {
        settings.setLastAppLaunchEventTime(lastEventTimestamp)
    }

    private fun applyIncrementAppLaunchCount() {
        // The new count is the stored count plus one, passed as an absolute value. For example, a
        // stored 4 becomes 5.
        settings.incrementAppLaunchCount(getAppLaunchCount() + 1)
    }

    private fun applyResetAppLaunchData(){
        settings.resetAppLaunchData()
    }

    private fun applyDevicePushToken(aToken: String) {
        settings.setDevicePushToken(aToken)
    }

    private fun applyBackplaneData(
        aExternalDeviceId: String?,
        aUserId: String,
        aPrivateKey: String,
        aPublicKey: String
    ){
        // The keys and ids are saved together with the current time in seconds, taken after the
        // clock has been reloaded if needed.
        settings.saveBackplaneData(aExternalDeviceId, aUserId, aPrivateKey, aPublicKey, VirtuosoDIClockHelper().getClock().reloadIfNeeded().timeInSeconds())
    }
}
