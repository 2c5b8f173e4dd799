package com.briridor.common

import android.content.Context
import android.os.Process
import android.util.Log
import com.briridor.common.comms.RequestWorker
import com.briridor.common.comms.ServerComms
import com.briridor.common.database.impl.CommonDatabase
import com.briridor.common.internal.interfaces.CommonStartupObserver
import com.briridor.common.internal.interfaces.IVirtuosoClock
import com.briridor.common.repository.interfaces.GlobalAppContext
import com.briridor.common.repository.interfaces.ISettingsRepository
import com.briridor.common.utility.CommonUtil
import com.briridor.common.utility.DiskUtils
import com.briridor.common.utility.LicenseVerifier
import com.briridor.common.utility.Logger
import com.briridor.common.utility.initCommonDirectories
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object CommonFunctions {

    private var started = false
    private val startupObservers = mutableListOf<CommonStartupObserver>()
    private var initializeJob : Job? = null
    private var licenseType = CommonUtil.LicenseType.UNCHECKED

    /**
     * Starts up the Briridor components of this library. This function can be called multiple times with different
     * context but only actually does anything if necessary. This also means that calling this on the main thread is
     * permissible but the startup function will not be guaranteed to run on the main thread.
     *
     * @param context The context of the calling application.
     */
    @JvmStatic
    @Synchronized
    fun startupCommonComponents(context: Context, observer: CommonStartupObserver) {
        // The license type is decided once. After the first call it is LICENSE_KEY or BACKPLANE
        // and is never checked again.
        if (licenseType == CommonUtil.LicenseType.UNCHECKED) checkType()
        if (started == false) {
            // Observers queue here until initialization succeeds. Callers that arrive while the
            // job is running add to the queue but never launch a second job.
            startupObservers.add(observer)
            if (initializeJob == null) {
                initializeJob = CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.LAZY) {
                    try {
                        initializeBriridorCommonComponents(context)
                        synchronized(CommonFunctions::class.java) {
                            started = true
                            notifyStartupObservers()
                        }
                    } catch (e: RuntimeException) {
                        Log.e("CommonComponent", "Initialization issue: ${e.message}")
                        // On failure the queued observers are kept but not notified. The next call
                        // launches a new attempt, and that attempt notifies them if it succeeds.
                        synchronized(CommonFunctions::class.java) {
                            started = false
                        }
                    }
                    // Clearing the job lets a later call retry after a failure.
                    synchronized(CommonFunctions::class.java) {
                        initializeJob = null
                    }
                }
                initializeJob?.start()
            }
        } else {
            // Late callers are notified asynchronously on an IO thread, never on the calling
            // thread.
            CoroutineScope(Dispatchers.IO).launch {
                observer.startupComplete()
            }
        }
    }

    @Synchronized
    private fun notifyStartupObservers() {
        for (o in startupObservers) {
            o.startupComplete()
        }
        startupObservers.clear()
    }

    /**
     * Initializes logging, the database, the settings repository, the common directories and the clock.
     * Throws a RuntimeException if the common directories cannot be created.
     *
     * @param context The context of the calling application.
     */
    @JvmStatic
    fun initializeBriridorCommonComponents(context: Context) {

        // Removing the existing trees keeps repeated initialization from planting duplicate
        // loggers.
        if (Logger.Forest.treeCount() > 0) {
            Logger.Forest.uprootAll()
        }
        Logger.Forest.plant(if (CommonUtil.inDebugMode()) Logger.DebugTree() else Logger.ReleaseTree(), context)
        Logger.Forest.i("Logger planted in process: ${Process.myPid()}")
        GlobalAppContext.getInstance(context)
        CommonDatabase.getInstance(context)
        val settingsRepo = ISettingsRepository.getInstance(context)

        // Check for filesystem availability and create the common directories.
        if (initCommonDirectories(context) != DiskUtils.InitResult.SUCCESS) {
            // startupCommonComponents catches this, so startup stays unfinished and can be
            // retried.
            throw RuntimeException("Unable to create common directories.  File system unavailable or directory creation failed.")
        }

        // if the registered directory for the keystore is empty, set it now
        val test = settingsRepo.getRegistryValue("root_keystore_dir_path")
        // This is only written when missing, so a path that is already stored is kept.
        if (test.isNullOrEmpty()) {
            settingsRepo.updateRegistryValue("root_keystore_dir_path", DiskUtils.keystoreRootDirectory!!)
        }

        // Resumes the clock and reloads its state if needed.  Components that need the clock during startup
        // must be called after this.
        val clock = IVirtuosoClock.getInstance(context)
        clock.onResume()
        clock.reloadIfNeeded()

        // The log event request is only sent from the main process and not when using license keys
        if (CommonUtil.ProcessUtilities.inMainAppProcess(context) == CommonUtil.ProcessUtilities.AppProcessResult.MAIN_PROCESS && !usingLicenseKey()) {
            RequestWorker.runLogEventRequest(context)
        }
    }

    /**
     * Pauses the clock.
     *
     * @param context The context of the calling application.
     */
    @JvmStatic
    fun releaseBriridorCommonComponents(context: Context) {
        // Only the clock is paused here.
        IVirtuosoClock.getInstance(context).onPause()
    }

    /**
     * This function updates or inserts the registration token data.
     */
    fun registerBriridorCommonComponents(context: Context,
                                         publicKey: String,
                                         privateKey: String,
                                         userId : String,
                                         externalDeviceId : String? = null)
    {
        val settingsRepo = ISettingsRepository.getInstance(context)
        settingsRepo.saveBackplaneData(
            externalDeviceId,
            userId,
            privateKey,
            publicKey,
            IVirtuosoClock.getInstance(context).reloadIfNeeded().time()
        )

        // The data is stored, so start the server comms
        ServerComms.startup(context)
    }

    /**
     * This function does not perform remote server http API calls; it returns the stored
     * authentication status, matching [ServerSettings.authenticationStatus].
     *
     * If the device user id is set and the last config sync is more than 12 hours old,
     * this method launches an IO coroutine that attempts to update the authentication
     * status through remote server calls.
     *
     * Therefore, the value that is returned on any call to this function may
     * not have been the result of a remote call.
     *
     * @param context The host applications context
     */
    fun checkBriridorCommonComponentsAuthenticationStatus(context: Context): Int {
        val repo = ISettingsRepository.getInstance(context)
        val settings = repo.getServerSettings()
        val deviceUserId = settings.deviceUserId

        if (!deviceUserId.isNullOrEmpty()) {
            val registryValue = repo.getRegistryValue("lsync")
            // A missing "lsync" counts as 0, which forces a refresh. A non-numeric value throws
            // NumberFormatException.
            val lastSync = (registryValue ?: "0").toLong()
            // The threshold 43200000 ms is 12 h (12 × 60 × 60 × 1000).
            val now = System.currentTimeMillis()

            // in this case, we have not updated the config in the last 12 hours, so we should do it.
            if (lastSync < now - 43200000L) {
                // The refresh runs in the background. This call does not wait for it.
                CoroutineScope(Dispatchers.IO).launch {
                    refreshAuthenticationStatus(context)
                }
            }

        } else {
            Logger.Forest.w("Unable to check authentication status because deviceUserId has not been set")
        }
        // This is the stored status, possibly from before the refresh that was just launched.
        return settings.authenticationStatus
    }

    /**
     * Syncs with the backplane, which stores the authentication status and the sync time.
     */
    private fun refreshAuthenticationStatus(context: Context) {
        ServerComms.sync(context)
    }

    /**
     * Check if the host is using a license key for authentication
     */
    @JvmStatic
    fun usingLicenseKey() : Boolean {
        // Returns false until startupCommonComponents has run checkType, because licenseType
        // starts as UNCHECKED.
        return licenseType == CommonUtil.LicenseType.LICENSE_KEY
    }

    /**
     * Check if the manifest file includes a license key for authentication
     * or if license keys are not present, it defaults to the backplane for
     * authentication.
     */
    @Synchronized
    private fun checkType() {
        val key = CommonUtil.licenseKey
        // A key that is present but fails verification is treated like no key, so it falls back to
        // BACKPLANE.
        if (key.isNotEmpty() && LicenseVerifier().verifyVersionLicenseKey(key)) licenseType = CommonUtil.LicenseType.LICENSE_KEY
        if (licenseType == CommonUtil.LicenseType.UNCHECKED) licenseType =  CommonUtil.LicenseType.BACKPLANE
    }
}
