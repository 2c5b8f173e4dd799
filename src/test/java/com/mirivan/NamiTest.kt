/*
 * Runs the paywall SDK as the app starts it, against a local NamiApiServer whose JSON files the
 * tests rewrite. It checks device registration, sessions, caches, campaign listing, refresh and
 * launch. The companion starts the server once per class and points the SDK at it through the
 * nami.launchOptions system property. It also adds a monthly subscription to the BillingClient's
 * products for sale. Before each test, serverData rewrites the files and waits for the new app's
 * session and both campaigns. Tests match the device id stored in shared preferences against the
 * server's devices and sessions, and use awaitUntil to wait for asynchronous work.
 */
package com.mirivan

import android.app.Activity
import android.net.Uri
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.mirivan.api.model.Paywall2
import com.mirivan.campaign.LaunchCampaignError
import com.mirivan.campaign.LaunchCampaignResult
import com.mirivan.campaign.NamiCampaignManager
import com.mirivan.internal.SessionManager
import com.mirivan.paywall.NamiPaywall
import com.mirivan.server.NamiApiServer
import com.mirivan.store.StoreState
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import com.evlato.AppRunner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.nio.file.Files

/**
 * The paywall SDK as the app starts it (MainApplication), against the API server stand-in given
 * two campaigns and their paywalls.
 */
@RunWith(AppRunner::class)
class NamiTest {
    companion object {
        /**
         * Shared by every test in the class: the server serves the config, paywalls, campaign
         * rules and products written here, and serverData and some tests overwrite them.
         */
        private val data: File = Files.createTempDirectory("nami").toFile()
        private lateinit var server: NamiApiServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = NamiApiServer(data, 0)
            // namiAPIHost sends the SDK's API calls to this server, which is why server.devices
            // and server.sessions fill up as the app runs.
            System.setProperty("nami.launchOptions", "namiAPIHost=" + server.url())
            // The store sells the monthly subscription at 4.99 a month.
            BillingClient.productsForSale += ProductDetails("com.evlato.monthly", BillingClient.ProductType.SUBS, "Monthly", "Monthly",
                "", null, listOf(ProductDetails.SubscriptionOfferDetails("base", null, "token", emptyList(), ProductDetails.PricingPhases(
                    listOf(ProductDetails.PricingPhase("$4.99", 4_990_000, "USD", "P1M", 0, 1))))))
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            // Undoes each global change made in startServer, so later test classes see neither the
            // property nor the product.
            server.stop()
            System.clearProperty("nami.launchOptions")
            BillingClient.productsForSale.clear()
        }

        /**
         * Builds one label rule for all segments on phones. Tests turn it into a URL rule by
         * replacing "label", or into another form factor by replacing "phone".
         */
        fun rule(id: String, paywall: String, label: String) =
            """{"id":"$id","paywall":"$paywall","segment":"all","type":"label","value":"$label","form_factors":[{"form_factor":"phone"}]}"""

        /** Runs the main thread's work until the condition holds (or 10 s pass). */
        fun awaitUntil(condition: () -> Boolean) {
            // Returns quietly when the 10 s pass. The caller's assertion then fails, rather than
            // the test hanging. The sleep gives the SDK's own threads time between idles.
            val end = System.currentTimeMillis() + 10_000
            while (!condition() && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper()
                Thread.sleep(10)
            }
        }
    }

    /**
     * The SDK keeps its device id and API version in NAMI_PREFS, as the keys read here show; mode
     * 0 is MODE_PRIVATE.
     */
    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("NAMI_PREFS", 0)

    /**
     * Null until a device is registered, and again after the stored data is wiped.
     */
    private fun deviceId() = prefs().getString("KEY_NAMI_UUID", null)

    /** The sessions the server holds for this app's device. */
    private fun sessions() = server.sessions.filterValues { it.optString("device") == deviceId() }

    @Before
    fun serverData() {
        // All four files are rewritten before every test, so a test that changes
        // campaign_rules.json leaves the next one unaffected.
        File(data, "config.json").writeText("""{"id":"config-1","capabilities":[]}""")
        // pw-2 is a legacy paywall whose texts name its first SKU's values.
        File(data, "paywalls.json").writeText("""[{"id":"pw-1","name":"Spring","paywall_type":"component"},
            {"id":"pw-2","name":"Summer","paywall_type":"paywall_creator",
             "sku_menus":[{"id":"g-1","ref":"main","products":[{"sku_ref_id":"monthly","store_id":"com.evlato.monthly"}]}],
             "text_block":{"headline":"Summer: ${'$'}{sku.0.price} for ${'$'}{sku.0.duration}","subheadline":"${'$'}{sku.0.invalid}"}}]""")
        // Two label rules: spring shows pw-1 and summer shows pw-2.
        File(data, "campaign_rules.json").writeText("[" + rule("r-1", "pw-1", "spring") + "," + rule("r-2", "pw-2", "summer") + "]")
        File(data, "products.json").writeText("""[{"sku_ref_id":"monthly","store_id":"com.evlato.monthly","sku_type":"subscription"}]""")
        // Each test starts a new app: it registers its own device and starts its own session.
        awaitUntil { SessionManager.sessionId in sessions() && NamiCampaignManager.allCampaigns().size == 2 }
    }

    @Test
    fun deviceIsRegisteredOnceAndReusedAfterARestart() {
        val deviceId = deviceId()
        assertTrue(server.devices.containsKey(deviceId))

        val devices = server.devices.size
        // Configuring again with the same configuration acts as a restart. A second session should
        // appear for the same stored device id, with no new device on the server.
        Nami.configure(Nami.refs.configuration.value)
        awaitUntil { sessions().size == 2 }
        assertEquals(2, sessions().size)
        assertEquals(deviceId, deviceId())
        assertEquals(devices, server.devices.size)
    }

    @Test
    fun configProductsPaywallsAndCampaignRulesAreCached() {
        // Each cache is filled at startup from the server files written in serverData.
        assertEquals("config-1", Nami.refs.configRepository.value.getCachedAppConfig()?.id)
        assertEquals(listOf("com.evlato.monthly"), Nami.refs.skuRepository.value.loadCachedSkus()?.map { it.skuId })
        assertEquals(listOf("pw-1", "pw-2"), Nami.refs.getPaywallManager().getCachedWebPaywalls()?.map(Paywall2::id))
        assertEquals(listOf("r-1", "r-2"), Nami.refs.getCampaignManager().getCachedCampaignRules()?.map { it.id })
    }

    @Test
    fun aSessionIsStarted() {
        // Exactly one session belongs to this device, and it is the SDK's current one.
        assertEquals(listOf(SessionManager.sessionId), sessions().keys.toList())
        assertEquals("google", sessions().values.single().optString("platform"))
    }

    @Test
    fun allCampaignsListsBothCampaigns() {
        // The expected order is the rules' order in campaign_rules.json.
        assertEquals(listOf("pw-1" to "spring", "pw-2" to "summer"),
            NamiCampaignManager.allCampaigns().map { it.paywall to it.value })
    }

    @Test
    fun aLaunchedLegacyPaywallHasItsSkuPlaceholdersFilledFromTheStore() {
        // The startup gives the paywall's SKUs the store's details.
        awaitUntil { StoreState.pendingRequests["pw-2"].orEmpty().any { menu -> menu.skuMap.orEmpty().values.any { it.productDetails != null } } }
        // The launch fills pw-2's placeholders from the store's details: sku.0.price becomes $4.99
        // and sku.0.duration turns the P1M period into "1 month".
        NamiCampaignManager.launch(Robolectric.buildActivity(Activity::class.java).get(), "summer")
        val paywall = StoreState.currentPaywall as NamiPaywall
        assertEquals("Summer: \$4.99 for 1 month", paywall.title)
        // A value that is no String (the SKU is not invalid: false) leaves its placeholder as written.
        assertEquals("\${sku.0.invalid}", paywall.subTitle)
    }

    @Test
    fun campaignIsAvailableOnlyForTheServersLabels() {
        assertTrue(NamiCampaignManager.isCampaignAvailable("spring"))
        assertTrue(NamiCampaignManager.isCampaignAvailable("summer"))
        // autumn has no rule here; only refreshPicksUpACampaignAddedToTheServer adds one, and
        // serverData restores the two rules first.
        assertFalse(NamiCampaignManager.isCampaignAvailable("autumn"))
    }

    @Test
    fun refreshPicksUpACampaignAddedToTheServer() {
        // The third rule only reaches the SDK once refresh fetches the rules again.
        File(data, "campaign_rules.json").writeText(
            "[" + rule("r-1", "pw-1", "spring") + "," + rule("r-2", "pw-2", "summer") + "," + rule("r-3", "pw-1", "autumn") + "]")
        var refreshed: List<String>? = null
        NamiCampaignManager.refresh { campaigns -> refreshed = campaigns.map { it.value.orEmpty() } }
        // refresh answers through its callback, so the test waits for the list instead of reading
        // it at once.
        awaitUntil { refreshed != null }
        assertEquals(listOf("spring", "summer", "autumn"), refreshed)
        assertTrue(NamiCampaignManager.isCampaignAvailable("autumn"))
    }

    @Test
    fun aUrlCampaignIsNotLaunchedForAShorterUrl() {
        // The second rule becomes a URL rule whose value is a longer path than the URI launched
        // below.
        File(data, "campaign_rules.json").writeText("[" + rule("r-1", "pw-1", "spring") + "," +
            rule("r-3", "pw-1", "https://evlato.example/promo/spring").replace("\"label\"", "\"url\"") + "]")
        var refreshed = false
        NamiCampaignManager.refresh { refreshed = true }
        awaitUntil { refreshed }
        var result: LaunchCampaignResult? = null
        // The launched URI is only a prefix of the rule's URL, so no URL campaign matches and the
        // callback receives URL_CAMPAIGN_NOT_FOUND.
        NamiCampaignManager.launch(Robolectric.buildActivity(Activity::class.java).get(), uri = Uri.parse("https://evlato.example/promo")) { result = it }
        assertEquals(LaunchCampaignError.URL_CAMPAIGN_NOT_FOUND, (result as? LaunchCampaignResult.Failure)?.error)
    }

    @Test
    fun campaignRulesWithoutAServedPaywallOrForAnotherFormFactorAreDropped() {
        // winter points at pw-9, which paywalls.json does not serve, and summer is limited to
        // television. Only spring should survive the refresh.
        File(data, "campaign_rules.json").writeText("[" + rule("r-1", "pw-1", "spring") + "," + rule("r-9", "pw-9", "winter") + "," +
            rule("r-2", "pw-2", "summer").replace("phone", "television") + "]")
        var refreshed: List<String>? = null
        NamiCampaignManager.refresh { campaigns -> refreshed = campaigns.map { it.value.orEmpty() } }
        awaitUntil { refreshed != null }
        assertEquals(listOf("spring"), refreshed)
    }

    @Test
    fun aDeviceTheServerDoesNotKnowIsRegisteredAgain() {
        val forgotten = deviceId()
        // Emptying the server's devices makes the stored id unknown. After the refresh, the SDK
        // should register again and store a different id.
        server.devices.clear()
        var refreshed = false
        NamiCampaignManager.refresh { refreshed = true }
        // The test waits for the new id as well as the callback, because it needs the new
        // registration, not just the refresh.
        awaitUntil { refreshed && deviceId() != forgotten && deviceId() != null }
        assertTrue(server.devices.containsKey(deviceId()))
        assertFalse(forgotten == deviceId())
    }

    @Test
    fun aStoredDataOfAnotherApiVersionIsWipedOnStart() {
        val old = deviceId()
        // Storing v2 in place of the v3 asserted below makes the next configure wipe the stored
        // data, device id included. commit writes synchronously, so the value is stored before
        // configure runs.
        prefs().edit().putString("KEY_API_VERSION", "v2").commit()
        Nami.configure(Nami.refs.configuration.value)
        // Waits for a new device id and a session for it before checking that the version was
        // stored back as v3.
        awaitUntil { deviceId() != old && deviceId() != null && sessions().isNotEmpty() }
        assertNotNull(server.devices[deviceId()])
        assertFalse(old == deviceId())
        assertEquals("v3", prefs().getString("KEY_API_VERSION", null))
    }
}
