package com.mirivan

import android.app.Application
import com.amazon.device.iap.PurchasingService
import com.mirivan.api.model.Capability
import com.mirivan.api.model.configHasCapability
import com.mirivan.billing.BillingManager
import com.mirivan.billing.BypassStoreStrategy
import com.mirivan.billing.GooglePlayPurchaseManager
import com.mirivan.billing.NamiPurchaseManager
import com.mirivan.billing.amazon.AmazonDeviceChecker
import com.mirivan.billing.strategy.AmazonPurchaseStrategy
import com.mirivan.billing.strategy.AmazonPurchasingListener
import com.mirivan.internal.ApiVersionChecker
import com.mirivan.internal.BillingConnectionLogger
import com.mirivan.internal.NamiContext
import com.mirivan.internal.NamiLifecycleObserver
import com.mirivan.internal.NamiLog
import com.mirivan.store.StoreState

/**
 * The SDK's entry: configure it once, at the app's start.
 */
object Nami {

    @get:JvmName("getRefs\$sdk_publicGoogleVideoRelease")
    internal lateinit var refs: NamiContext

    internal fun getRefs(): NamiContext = refs

    /**
     * Sets the SDK up for the app: connects billing and, once connected, checks the stored API
     * version and loads the SDK's data from the cache and the server (device, session, config,
     * products, paywalls, campaigns). The callback gets true once the SDK is set up.
     */
    @JvmStatic
    @JvmOverloads
    fun configure(namiConfiguration: NamiConfiguration, resultCallback: NamiResultCallback<Boolean>? = null) {
        NamiLog.logLevel = namiConfiguration.logLevel
        val namiContext = NamiContext(namiConfiguration)
        refs = namiContext
        namiContext.enabled = true

        val application = namiConfiguration.context.applicationContext as Application
        val observer = NamiLifecycleObserver(namiContext)
        application.registerActivityLifecycleCallbacks(observer)
        application.registerComponentCallbacks(observer)

        // The store: the bypass store when the configuration asks for it, Amazon's on an Amazon device, else Google Play.
        NamiPurchaseManager.billingStrategy = when {
            namiContext.settings.bypassStore -> BypassStoreStrategy()
            AmazonDeviceChecker.isAmazonDevice(application) -> AmazonPurchaseStrategy().also {
                PurchasingService.registerListener(application, AmazonPurchasingListener)
            }
            else -> GooglePlayPurchaseManager()
        }

        BillingManager.connect(namiConfiguration.context, BillingConnectionLogger {
            namiContext.isReady = true
            ApiVersionChecker(namiContext.deviceSync.value)()
            namiContext.store.value.setApiVersion()
        })
        resultCallback?.invoke(true)
    }

    @JvmStatic
    fun isInitialized(): Boolean = ::refs.isInitialized && refs.enabled

    /**
     * Whether the plan has purchase management: null until the app config is known.
     */
    @JvmStatic
    fun purchaseManagementEnabled(): Boolean? =
        StoreState.appConfig?.let { it.configHasCapability(Capability.PURCHASE_MANAGEMENT) }
}
