/*
 * Picks a push provider once, at construction, by probing the classpath: ADM if present, otherwise
 * FCM when both the Firebase Messaging and Play Services classes load, otherwise none. The choice
 * is kept in MANAGER_TYPE. getRegistrationId returns the token cached in the server settings, or
 * fetches one from the provider and persists it through storeRegistrationId. register reports
 * provider availability to an observer, and registerTokenWithServer sends the stored token from a
 * background thread. Storing and sending are skipped whenever CommonFunctions.usingLicenseKey() is
 * true.
 */
package com.briridor.common.internal.impl

import android.content.Context
import android.text.TextUtils
import com.amazon.device.messaging.ADM
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.briridor.common.CommonFunctions
import com.briridor.common.comms.ServerComms
import com.briridor.common.internal.interfaces.IPushTokenManager
import com.briridor.common.repository.interfaces.GlobalAppContext
import com.briridor.common.repository.interfaces.ISettingsRepository
import com.briridor.common.utility.Logger
import com.briridor.virtuososdk.client.IPushRegistrationObserver
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Implementation that manages the token used in push for the Android platform
 * @exclude
 */
class PushTokenManager(context: Context) : IPushTokenManager {

    val ctx = context
    /**
     * Selects the branch taken in every provider-dependent method (0 none, 1 ADM, 2 FCM), and
     * register passes it on to the observer.
     */
    var MANAGER_TYPE = 0

    init {
        try {
            // ADM is probed first, so a build containing both libraries uses ADM.
            Class.forName("com.amazon.device.messaging.ADM")
            MANAGER_TYPE = 1
        }
        catch (ignore: ClassNotFoundException) {
            try {
                Class.forName("com.google.firebase.messaging.FirebaseMessaging")
                // Both classes must load, because getRegistrationId uses Firebase Messaging and
                // checkGooglePlayServices uses Play Services.
                Class.forName("com.google.android.gms.common.GoogleApiAvailabilityLight")
                MANAGER_TYPE = 2
            }
            catch (ex: ClassNotFoundException) {
                MANAGER_TYPE = 0
            }
        }
        Logger.d("Setting Manager as type as : " + when(MANAGER_TYPE) { 1 -> "ADM"; 2 -> "FCM";else -> "NONE"})
    }

    override fun tokenType(): String? {
        return when(MANAGER_TYPE) {
            1 -> "adm"
            2 -> "gcm"
            else -> null
        }
    }

    override fun getRegistrationId(): String? {

        // first check if the setting is available
        var registrationId: String? = ISettingsRepository.getInstance().getServerSettings().deviceNotificationToken
        // A token already stored in settings skips every provider call; only a null or empty value
        // leads to a fetch.
        if (TextUtils.isEmpty(registrationId)) {

            when(MANAGER_TYPE) {
                0 -> {
                    registrationId = null
                }
                1 -> {
                    val adm = ADM(ctx);
                    // On an unsupported device the stored, empty value stays as the result.
                    if (adm.isSupported) {
                        registrationId = adm.registrationId
                        if (registrationId == null) {
                            Logger.d("no registration token for ADM attempting to register")
                            // startRegister gives no token to this call, so the result stays null
                            // here, and a later call can read adm.registrationId instead.
                            adm.startRegister();
                        }
                    }
                }
                2 -> {
                    // If no default FirebaseApp exists, one is initialized from the app's
                    // resources, and failures are only logged. Any IllegalStateException raised
                    // further down by FirebaseMessaging makes the method return null.
                    try {
                        // throws if the default FirebaseApp is not initialised in this process
                        FirebaseApp.getInstance()
                    }
                    catch (ex: IllegalStateException) {
                        Logger.d("Firebase not initialised in process attempting initialization")
                        // try to initialize firebase from the application's resources
                        try {
                            val options = FirebaseOptions.fromResource(GlobalAppContext.getInstance().get())
                            if (options != null) {
                                FirebaseApp.initializeApp(ctx, options)
                            }
                        }
                        catch (e: Exception) {
                            Logger.w("Could not initialize firebase trying list", e);
                            val firebaseAppList = FirebaseApp.getApps(ctx);
                            for (app in firebaseAppList) {
                                Logger.w("Found app " + app.name)
                            }
                        }
                    }

                    var executor: ExecutorService? = null
                    try {
                        // The completion listener runs on this separate thread, so it can release
                        // the latch while the calling thread is blocked in await. The executor is
                        // shut down in finally on every path.
                        executor = Executors.newFixedThreadPool(1)
                        val latch = CountDownLatch(1)
                        val instance = FirebaseMessaging.getInstance()
                        val task = instance.token
                        task.addOnCompleteListener(executor) {
                            latch.countDown()
                        }

                        try {
                            // The boolean result of await is ignored. After a 4-second timeout the
                            // task is still unfinished, so isSuccessful is false and the method
                            // returns null.
                            latch.await(4, TimeUnit.SECONDS)
                        } catch (ignore: InterruptedException) {
                            Logger.w("FCM Push token task failed. Is firebase correctly configured in your application?")
                            return null
                        }

                        if (task.isSuccessful) {
                            registrationId = task.result
                        }
                        else {
                            Logger.w("FCM Push token task timed out. Is firebase correctly configured in your application?");
                            return null
                        }
                    }
                    catch (ignore: IllegalStateException) {
                        Logger.w("Could not initialize FCM. Is firebase correctly configured in your application?");
                        return null
                    }
                    finally {
                        executor?.shutdown()
                    }
                }
                else -> throw IllegalStateException("Unexpected value: $MANAGER_TYPE")
            }
            // Only a non-empty fetched token is persisted, so a later call can read it from the
            // settings.
            if (!TextUtils.isEmpty(registrationId)) {
                storeRegistrationId(registrationId)
            }
        }
        // With no provider the result is null, even if a token was stored earlier.
        return if(MANAGER_TYPE == 0) null else registrationId
    }

    override fun storeRegistrationId(regId: String?) {
        // In license-key mode nothing is stored; a null regId is also ignored.
        if (!CommonFunctions.usingLicenseKey()) {
            val instance = ISettingsRepository.getInstance()
            if (regId != null) {
                instance.setDevicePushToken(regId)
            }
        } else {
            Logger.i("Push not supported in serverless mode, not registration id stored")
        }
    }

    override fun registerTokenWithServer() {
        // Make a "registerPush" call through ServerComms
        if (!CommonFunctions.usingLicenseKey()) {
            // The request runs on a new thread and its outcome is only logged. Success needs
            // requestOk together with a server error code of exactly 0.
            Thread {
                val response = ServerComms.registerPush(ctx)
                if (!response.requestOk || response.serverError?.responseData?.code != 0) {
                    Logger.e("Registration ID cannot be delivered to server -- retry later : " + response.serverError?.responseData?.message)
                } else {
                    Logger.i("Registration ID successfully delivered to server")
                }
            }.start()
        } else {
            Logger.i("Push not supported in serverless mode, no token registered with server")
        }
    }

    /**
     * Method to support the registration of push token.
     *
     * @param  listener  a listener for feedback on the availability of push service
     * @return int Error Code. Android getting error should reflect the result of [IPushRegistrationObserver.onServiceAvailabilityResponse] and be immediately available from this method
     */
    override fun register(listener: IPushRegistrationObserver): Int {
        var err = 0

        // For FCM, err is the Play Services status code, where 0 means available. ADM on an
        // unsupported device and the no-provider case both give -1. An ADM device that already
        // holds a registration ID keeps err at 0.
        when(MANAGER_TYPE) {
            2 -> {
                Logger.d("Registering with FCM")
                err = checkGooglePlayServices()
            }
            1 -> {
                val adm = ADM(ctx)
                if (adm.isSupported) {
                    if (adm.registrationId == null) {
                        Logger.d("Registering with ADM")
                        adm.startRegister()
                    }
                } else {
                    err = -1
                }
            }
            else -> {
                Logger.d("no registration process $MANAGER_TYPE")
                err = -1
            }
        }

        // The observer receives the provider type along with the same err that is returned.
        listener.onServiceAvailabilityResponse(MANAGER_TYPE, err)
        return err
    }

    private fun checkGooglePlayServices(): Int {
        // check if the hosting device supports the Google Play Services.
        // we are not going to check if firebase initialised is ok
        val gApi = GoogleApiAvailabilityLight.getInstance()
        // Only device support for Play Services is checked here, not whether Firebase is
        // configured; a result of 0 means available.
        return gApi.isGooglePlayServicesAvailable(ctx)
    }
}
