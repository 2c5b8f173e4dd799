package com.briridor.virtuososdk.internal.impl

import android.content.Context
import android.os.Looper
import android.text.TextUtils
import com.briridor.common.internal.interfaces.concurrent.ConcurrentHashSet
import com.briridor.common.repository.interfaces.ISettingsRepository
import com.briridor.common.utility.DiskUtils
import com.briridor.common.utility.Logger
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance
import com.briridor.virtuososdk.utility.CommonUtil
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Singleton
class RegistryInstanceImpl @Inject constructor(@Named("ApplicationContext") appContext: Context): IRegistryInstance {

    companion object {
        private val emptyString: String = ""
        /**
         * This is shared by all instances. An empty string means no path is cached yet.
         */
        private val baseDestinationPath: AtomicReference<String> = AtomicReference(emptyString)

        private fun createSettingsRepository(registryInstanceImpl: RegistryInstanceImpl): ISettingsRepository {
            Logger.d("Entering lazy settings instantiation")
            val settings = ISettingsRepository.getInstance(registryInstanceImpl.applicationContext)
            settings.observeRegistryValues { v -> registryInstanceImpl.onRegistryLoaded(v) }
            return settings
        }
        /**
         * Attempt to update a registry value.
         *
         * @param key the key to use
         * @param value the value to use
         */
        private fun updateRegistryValue(registryInstanceImpl: RegistryInstanceImpl, key: String, value: String?) {
            try {
                registryInstanceImpl.settingsRepository.updateRegistryValue(key, value)
            }
            catch (ex: Exception) {
                Logger.e("Exception in update registry value " + ex.message)
            }
        }
    }

    private val applicationContext: Context = appContext
    /**
     * The observer is only attached when something first reads this property. Until then
     * onRegistryLoaded cannot run and loaded stays false.
     */
    private val settingsRepository: ISettingsRepository by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { createSettingsRepository(this) }
    private val observers = ConcurrentHashSet<IRegistryInstance.RegistryLoadedObserver>()
    @Volatile
    private var loaded = false

    private fun onRegistryLoaded(s: String) {
        // This is set before notifying, so observers added from now on are called directly instead
        // of being queued.
        synchronized(observers) {
            loaded = true
        }
        notifyObservers()
    }

    /**
     * Notify all the observers on a background thread.
     */
    private fun notifyObservers() {
        // Each call starts a new scope on the IO dispatcher. Observers stay registered and are
        // called again on every load callback. One observer throwing does not stop the rest.
        CoroutineScope(Dispatchers.IO).launch{
            for (observer in observers) {
                try {
                    observer.registryLoaded()
                } catch (ex: Exception) {
                    Logger.w("Exception in registryLoaded", ex)
                }
            }
        }
    }

    /**
     * Returns the file path used to store cached ad media, creating the folder if it
     * does not exist yet.
     */
    override fun GetRegistryAdvertDestinationPath(context: Context, settings: IInternalSettings): String {
        var mediaRootDir = DiskUtils.getAdMediaRoot(context, settings.destinationPath, settings.destinationPathIsAbsolute())
        if (TextUtils.isEmpty(mediaRootDir)) {
            // need to create
            if (!CommonUtil.Directory.createAdMediaRoot(context, settings.destinationPath, settings.destinationPathIsAbsolute())) {
                Logger.w("Failed to create ad media. may already exist. ")
            }
            mediaRootDir = DiskUtils.getAdMediaRoot(context, settings.destinationPath, settings.destinationPathIsAbsolute())
            if (TextUtils.isEmpty(mediaRootDir)) {
                Logger.e("Failed to create ad media root. will not be able to download adverts.")
            }
        }

        // Throws if the second lookup returns null. An empty result is returned as it is.
        return mediaRootDir!!
    }

    /**
     * Returns the file path used to store cached media, creating the root and media folders
     * if they do not exist yet, and caches the result.
     */
    override fun GetRegistryBaseDestinationPath(context: Context, settings: IInternalSettings): String {

        var mediaRootDir = DiskUtils.getDownloadMediaRoot(context, settings.destinationPath, settings.destinationPathIsAbsolute())

        // If the resolved path equals the cached one, it is returned at once and the .nomedia step
        // below is skipped.
        if (!mediaRootDir.isNullOrEmpty() && mediaRootDir == baseDestinationPath.get()) {
            return mediaRootDir
        } else  if (TextUtils.isEmpty(mediaRootDir)) {
            // need to create
            if (!CommonUtil.Directory.createRoot(context, settings.destinationPath,
                    settings.destinationPathIsAbsolute())) {
                Logger.w("Failed to create root.")
                // This returns before the .nomedia step, and the cache is left unchanged.
                return emptyString
            }
            if (!CommonUtil.Directory.createMediaRoot(context, settings.destinationPath,
                    settings.destinationPathIsAbsolute())) {
                Logger.w("Failed to create media. may already exist. ")
            }
            mediaRootDir = DiskUtils.getDownloadMediaRoot(context, settings.destinationPath, settings.destinationPathIsAbsolute())
            if (TextUtils.isEmpty(mediaRootDir)) {
                Logger.e("Failed to create media root. will not be able to download.")
            } else {
                // Exchange and see if we already had a value in here
                val oldVal = baseDestinationPath.getAndSet(mediaRootDir)
                if (oldVal != emptyString) {
                    // we had a value!
                    // Atomic so no race conditions so sanity check to see
                    // if we really had got this
                    Logger.d("BaseDestination Path already set as %s which matches %s just retreived : %s", oldVal, mediaRootDir, oldVal == mediaRootDir)
                } else {
                    Logger.d("BaseDest value set to : %s ", mediaRootDir)
                    Logger.d("Updating Registry BaseDest value to : %s ", mediaRootDir)
                }
            }
        } else {
            // we have an existing different destination path
            Logger.d("Setting BaseDest value to : " + mediaRootDir + " ")
            // A path change overwrites whatever was cached, whether set here or by another caller.
            baseDestinationPath.set(mediaRootDir)
        }

        //Create .nomedia if not present.
        DiskUtils.createNoMediaFile(context, settings.destinationPath, settings.destinationPathIsAbsolute())

        // This returns the cached path, which may differ from mediaRootDir. If creation failed, it
        // may be the empty string.
        return baseDestinationPath.get() as String
    }

    /**
     * Adds an observer to be notified when the registry has loaded its values.
     *
     * @param observer the observer to add
     */
    override fun addObserver(observer: IRegistryInstance.RegistryLoadedObserver) {
        // Once loaded, the observer runs on the calling thread and is not stored, so it gets no
        // later notifications.
        val loadedNow = synchronized(observers) {
            if (!isLoaded())
                observers.add(observer)
            isLoaded()
        }
        if (loadedNow)
            observer.registryLoaded()
    }

    /**
     * Gets a registry value.
     *
     * @param name the key to use to get the value
     * @return the registry value, or null if not available
     */
    override operator fun get(name: String): String? {
        // Only want to return nulls on the main thread if values have not been loaded yet.
        if (!loaded && Looper.myLooper() == Looper.getMainLooper()) {
            // Start loading in the background so the values become available.
            CoroutineScope(Dispatchers.IO).launch { settingsRepository }
            return null
        }

        var value = settingsRepository.getRegistryValue(name)

        // A missing init state is initialized to 1
        if(value == null) {
            if (name == "downloader_init_state") {
                // On the main thread, set only posts this write, so the store is not yet updated
                // when the value is returned.
                value = "1"
                set("downloader_init_state", value)
            }
        }

        return value
    }

    /**
     * Determine if the registry has been loaded.
     *
     * @return true if the registry has been loaded, false otherwise
     */
    override fun isLoaded(): Boolean {
        return loaded
    }

    /**
     * Removes an observer
     * @param observer the observer to remove
     */
    override fun removeObserver(observer: IRegistryInstance.RegistryLoadedObserver) {
        observers.remove(observer)
    }

    /**
     * Sets a registry value in the settings repository.
     *
     * @param name the key to use
     * @param value the value to store
     */
    override operator fun set(name: String, value: String?) {
        // When called from the main thread the update is posted instead of run directly.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Exceptions are caught and logged on this path. On the other branch they reach the
            // caller.
            CommonUtil.post(Runnable { updateRegistryValue(this, name, value) })
        } else {
            settingsRepository.updateRegistryValue(name, value)
        }
    }
}
