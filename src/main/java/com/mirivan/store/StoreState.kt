/*
 * Holds state shared across the store code in one process-wide object. Nothing here is
 * synchronized except fontMutex, which FontCacheTask holds while it fills loadedFonts and before
 * it sets fontsLoaded to true. setForegroundPaywall changes the current paywall, its SKU groups
 * and its conversion type and URL in a single call.
 */
package com.mirivan.store

import android.graphics.Bitmap
import android.graphics.Typeface
import androidx.compose.ui.text.font.FontFamily
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.mirivan.api.model.AppConfig
import com.mirivan.api.model.ConversionType
import com.mirivan.api.model.Paywall2
import com.mirivan.api.model.SKU
import com.mirivan.billing.ExternalEntitlementData
import com.mirivan.billing.NamiPurchase
import com.mirivan.billing.NamiPurchaseCompleteResult
import com.mirivan.internal.NamiLog
import com.mirivan.api.model.namiamazonproducts.NamiAmazonProduct
import com.mirivan.paywall.SkuMenu
import com.mirivan.paywall.model.NamedEntity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

internal object StoreState {
    var sessionId: String? = null
    var userId: String? = null
    var conversionType: ConversionType? = null
    var conversionUrl: String? = null
    val activeSkus = mutableSetOf<Purchase>()

    var appConfig: AppConfig? = null
    var productIds: List<String>? = null
    var skus: List<SKU>? = null
    var products: List<Paywall2>? = null
    var purchaseRecords: List<ExternalEntitlementData> = emptyList()
    var purchaseCompleteListener: ((NamiPurchaseCompleteResult) -> Unit)? = null

    var currentPaywall: NamedEntity? = null

    var paywallCache = mutableMapOf<String, LinkedHashSet<NamiPurchase>>()

    // paywall background images, by url
    val images = mutableMapOf<String, Bitmap>()

    // fonts
    val fontFamilies = mutableMapOf<String, FontFamily>()
    /**
     * Starts as false. FontCacheTask sets it to true after every pass, whether or not the pass
     * succeeds, so readers can wait for it.
     */
    val fontsLoaded = MutableStateFlow(false)
    val fontMutex = Mutex()
    /**
     * Keyed by font name, so a later font with the same name replaces the earlier entry.
     */
    val loadedFonts = mutableMapOf<String, Pair<FontFamily, Typeface>>()

    // pending
    val pendingPurchases = mutableMapOf<String, ProductDetails>()
    val pendingEntries = mutableMapOf<String, NamiAmazonProduct?>()
    val pendingRequests = mutableMapOf<String, List<SkuMenu>>()

    /**
     * Makes a paywall the current one, with its SKU groups and its campaign's conversion (what
     * follows a purchase: its type and URL).
     */
    fun setForegroundPaywall(groups: List<SkuMenu>, paywall: NamedEntity, conversionType: ConversionType?, url: String?, message: String) {
        NamiLog.debug(message)
        // Keyed by paywall id, so calling this again for the same paywall replaces its groups.
        pendingRequests[paywall.id] = groups
        this.conversionType = conversionType
        conversionUrl = url
        currentPaywall = paywall
    }
}
