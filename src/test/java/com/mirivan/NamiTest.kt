package com.mirivan

import com.mirivan.api.model.Paywall2
import com.mirivan.campaign.NamiCampaignManager
import com.mirivan.internal.SessionManager
import com.mirivan.server.NamiApiServer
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
        private val data: File = Files.createTempDirectory("nami").toFile()
        private lateinit var server: NamiApiServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = NamiApiServer(data, 0)
            System.setProperty("nami.launchOptions", "namiAPIHost=" + server.url())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.stop()
            System.clearProperty("nami.launchOptions")
        }

        fun rule(id: String, paywall: String, label: String) =
            """{"id":"$id","paywall":"$paywall","segment":"all","type":"label","value":"$label","form_factors":[{"form_factor":"phone"}]}"""

        /** Runs the main thread's work until the condition holds (or 10 s pass). */
        fun awaitUntil(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!condition() && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper()
                Thread.sleep(10)
            }
        }
    }

    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("NAMI_PREFS", 0)

    private fun deviceId() = prefs().getString("KEY_NAMI_UUID", null)

    /** The sessions the server holds for this app's device. */
    private fun sessions() = server.sessions.filterValues { it.optString("device") == deviceId() }

    @Before
    fun serverData() {
        File(data, "config.json").writeText("""{"id":"config-1","capabilities":[]}""")
        File(data, "paywalls.json").writeText(
            """[{"id":"pw-1","name":"Spring","paywall_type":"component"},{"id":"pw-2","name":"Summer","paywall_type":"component"}]""")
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
        Nami.configure(Nami.refs.configuration.value)
        awaitUntil { sessions().size == 2 }
        assertEquals(2, sessions().size)
        assertEquals(deviceId, deviceId())
        assertEquals(devices, server.devices.size)
    }

    @Test
    fun configProductsPaywallsAndCampaignRulesAreCached() {
        assertEquals("config-1", Nami.refs.entitlementRepository.value.getCachedAppConfig()?.id)
        assertEquals(listOf("com.evlato.monthly"), Nami.refs.settingsRepository.value.loadCachedSkus()?.map { it.skuId })
        assertEquals(listOf("pw-1", "pw-2"), Nami.refs.getPaywallManager().getCachedWebPaywalls()?.map(Paywall2::id))
        assertEquals(listOf("r-1", "r-2"), Nami.refs.getCampaignManager().getCachedCampaignRules()?.map { it.id })
    }

    @Test
    fun aSessionIsStarted() {
        assertEquals(listOf(SessionManager.sessionId), sessions().keys.toList())
        assertEquals("google", sessions().values.single().optString("platform"))
    }

    @Test
    fun allCampaignsListsBothCampaigns() {
        assertEquals(listOf("pw-1" to "spring", "pw-2" to "summer"),
            NamiCampaignManager.allCampaigns().map { it.paywall to it.value })
    }

    @Test
    fun campaignIsAvailableOnlyForTheServersLabels() {
        assertTrue(NamiCampaignManager.isCampaignAvailable("spring"))
        assertTrue(NamiCampaignManager.isCampaignAvailable("summer"))
        assertFalse(NamiCampaignManager.isCampaignAvailable("autumn"))
    }

    @Test
    fun refreshPicksUpACampaignAddedToTheServer() {
        File(data, "campaign_rules.json").writeText(
            "[" + rule("r-1", "pw-1", "spring") + "," + rule("r-2", "pw-2", "summer") + "," + rule("r-3", "pw-1", "autumn") + "]")
        var refreshed: List<String>? = null
        NamiCampaignManager.refresh { campaigns -> refreshed = campaigns.map { it.value.orEmpty() } }
        awaitUntil { refreshed != null }
        assertEquals(listOf("spring", "summer", "autumn"), refreshed)
        assertTrue(NamiCampaignManager.isCampaignAvailable("autumn"))
    }

    @Test
    fun campaignRulesWithoutAServedPaywallOrForAnotherFormFactorAreDropped() {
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
        server.devices.clear()
        var refreshed = false
        NamiCampaignManager.refresh { refreshed = true }
        awaitUntil { refreshed && deviceId() != forgotten && deviceId() != null }
        assertTrue(server.devices.containsKey(deviceId()))
        assertFalse(forgotten == deviceId())
    }

    @Test
    fun aStoredDataOfAnotherApiVersionIsWipedOnStart() {
        val old = deviceId()
        prefs().edit().putString("KEY_API_VERSION", "v2").commit()
        Nami.configure(Nami.refs.configuration.value)
        awaitUntil { deviceId() != old && deviceId() != null && sessions().isNotEmpty() }
        assertNotNull(server.devices[deviceId()])
        assertFalse(old == deviceId())
        assertEquals("v3", prefs().getString("KEY_API_VERSION", null))
    }
}
