/*
 * Configures the SDK against a local NamiApiServer whose data files are written into a temporary
 * folder, then launches a one-button component paywall from MainActivity and presses its buy
 * button to check which purchase strategy the SDK picks and how the purchase ends. The class setup
 * writes the config, product, paywall and campaign rule files once, and it also adds the monthly
 * subscription to BillingClient's products for sale. Each test then calls configure, which clears
 * StoreState.skus and waits until the "stores" campaign and the SKUs are loaded again.
 * launchAndBuy records the paywall events into events and the opened screens into screens, and
 * closeScreens finishes those screens after every test and empties the Amazon product lists.
 */
package com.mirivan

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.Product
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.evlato.AppRunner
import com.evlato.MainActivity
import com.mirivan.billing.BypassStoreStrategy
import com.mirivan.billing.NamiPurchaseManager
import com.mirivan.billing.PurchaseBottomSheet
import com.mirivan.billing.createProxyPurchase
import com.mirivan.billing.strategy.AmazonPurchaseStrategy
import com.mirivan.campaign.NamiCampaignManager
import com.mirivan.internal.AmazonProductsState
import com.mirivan.paywall.NamiPurchaseSource
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.NamiSKUType
import com.mirivan.paywall.component.ComponentPaywallActivity
import com.mirivan.paywall.model.NamiPaywallAction
import com.mirivan.paywall.model.NamiPaywallEvent
import com.mirivan.server.NamiApiServer
import com.mirivan.store.StoreState
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.Date

/**
 * Purchases in the stores other than Google Play: Amazon's on an Amazon device, and the bypass
 * store when the test configures the SDK with it, bought from a component paywall.
 */
@RunWith(AppRunner::class)
class StorePurchasesTest {
    companion object {
        /**
         * One folder serves the whole class: it is handed to NamiApiServer, and startServer writes
         * config.json, products.json, paywalls.json and campaign_rules.json into it before any
         * test configures the SDK.
         */
        private val data: File = Files.createTempDirectory("stores").toFile()
        private lateinit var server: NamiApiServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = NamiApiServer(data, 0)
            // The launch options property carries the server's URL, so it can only be set after
            // the server exists; stopServer clears it so later classes in the same process don't
            // reach this server.
            System.setProperty("nami.launchOptions", "namiAPIHost=" + server.url())
            // The same SKU object goes into products.json and into the paywall's sku menu, so both
            // name the store id com.evlato.monthly that the Google Play and Amazon products below
            // also use.
            val sku = """{"sku_ref_id":"com.evlato.monthly","store_id":"com.evlato.monthly","product_id":"com.evlato.monthly",
                "name":"monthly","sku_type":"subscription"}"""
            File(data, "config.json").writeText("""{"id":"config-1","capabilities":["purchase_management"]}""")
            File(data, "products.json").writeText("[$sku]")
            // Paywall pw-s has one page holding one button bound to namiBuySKU; its text template
            // "Buy ${sku.name}" resolves to "Buy monthly", which launchAndBuy searches for. The
            // ${'$'} escape keeps the template's dollar sign literal inside the Kotlin string.
            File(data, "paywalls.json").writeText("""[{"id":"pw-s","name":"Stores","paywall_type":"component",
                "sku_menus":[{"id":"g-1","ref":"main","products":[$sku]}],
                "template":{"initialState":{"currentGroupId":"g-1","currentPage":"page1","selectedProducts":{}},
                  "pages":[{"name":"page1","id":"page1","route":"page1","content":{"component":"container","components":[
                    {"component":"productContainer","direction":"horizontal","components":[{"component":"button",
                      "onTap":{"function":"namiBuySKU"},"components":[{"component":"text","text":"Buy ${'$'}{sku.name}"}]}]}]}}]}}]""")
            // dropLast(1) removes the last character of the rule NamiTest.rule builds for label
            // "stores", so that the campaign_id field can be appended inside that same object,
            // which the appended text then closes along with the array.
            File(data, "campaign_rules.json").writeText("[" + NamiTest.rule("r-s", "pw-s", "stores").dropLast(1) + ""","campaign_id":"c-1"}]""")
            // Google Play sells the monthly subscription (the bypass store shows its price).
            BillingClient.productsForSale += ProductDetails("com.evlato.monthly", BillingClient.ProductType.SUBS, "Monthly", "Monthly",
                "", null, listOf(ProductDetails.SubscriptionOfferDetails("base", null, "token", emptyList(), ProductDetails.PricingPhases(
                    listOf(ProductDetails.PricingPhase("$4.99", 4_990_000, "USD", "P1M", 0, 1))))))
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.stop()
            System.clearProperty("nami.launchOptions")
            // The monthly product was added to a shared list, so it is removed here to keep it out
            // of later test classes.
            BillingClient.productsForSale.clear()
        }
    }

    /**
     * Filled by the paywall callback that launchAndBuy passes to NamiCampaignManager.launch; the
     * tests read the last event of a given action from it.
     */
    private val events = mutableListOf<NamiPaywallEvent>()
    private val screens = mutableListOf<ActivityController<ComponentPaywallActivity>>()

    /** Runs the main thread's work, 50 ms of its clock at a time, until the condition holds (or 30 s pass). */
    private fun awaitUntil(condition: () -> Boolean) {
        // The deadline uses wall-clock time, 30,000 ms ahead. On timeout the loop just returns,
        // and the caller's next assertion then fails.
        val end = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < end) {
            // Each pass advances Robolectric's main looper by 50 ms so that posted work runs. The
            // 10 ms real sleep then lets the server and other background threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    @After
    fun closeScreens() {
        // Each screen is finished and then taken through pause, stop and destroy; the five 50 ms
        // idles afterwards run whatever that teardown posted to the main thread.
        screens.forEach { it.get().finish(); it.pause().stop().destroy() }
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        // The Amazon product state is reset so that a later test configuring the bypass store does
        // not find products from the Amazon test.
        AmazonProductsState.amazonProducts = emptyList()
        PurchasingService.productsForSale.clear()
    }

    /**
     * The SDK configured again, as the app starts it, with the bypass store if asked; done once it
     * holds the SKUs again (the state is the process's, which earlier tests left).
     */
    private fun configure(bypassStore: Boolean = false) {
        val app = RuntimeEnvironment.getApplication()
        // Clearing the SKUs first makes the wait below end only once this configuration has loaded
        // them, and not on SKUs left over from an earlier test.
        StoreState.skus = null
        // Animations are turned off so that the main looper can settle between steps instead of
        // running animation frames.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        Nami.configure(NamiConfiguration.Builder(app, app.getString(com.evlato.R.string.NAMI_APP_PLATFORM_ID_ANDROID))
            .settingsList(listOf("namiAPIHost=" + server.url())).bypassStore(bypassStore).build())
        // Both conditions are needed: the campaign can become available before the SKUs are set,
        // and the buy flow needs both.
        awaitUntil { NamiCampaignManager.isCampaignAvailable("stores") && StoreState.skus != null }
    }

    /**
     * Depth-first search for the first view that is a ViewRootForTest, which is the Compose host
     * inside the activity's decor view; returns null if none is found.
     */
    private fun View.composeRoot(): ViewRootForTest? = this as? ViewRootForTest
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).composeRoot() } }

    /**
     * Pre-order walk, so a parent comes before its children and the first match that button finds
     * is the outermost matching node.
     */
    private fun SemanticsNode.walk(): Sequence<SemanticsNode> = sequenceOf(this) + children.asSequence().flatMap { it.walk() }

    /** The clickable node of the screen that shows [label], if it shows. */
    private fun ComponentPaywallActivity.button(label: String) = window.decorView.composeRoot()?.semanticsOwner?.rootSemanticsNode
        ?.walk()?.firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } &&
            n.config.getOrNull(SemanticsActions.OnClick) != null }

    /** Launches the stores campaign from the app and taps the screen's buy button of the monthly plan. */
    private fun launchAndBuy(): ComponentPaywallActivity {
        // The campaign is launched from a set-up MainActivity, and the intent it tries to start is
        // read from the shadow; Robolectric does not start it, so the test builds the paywall
        // activity from that intent itself.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        NamiCampaignManager.launch(main, "stores", { events += it })
        val controller = Robolectric.buildActivity(ComponentPaywallActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        screens += controller
        // button returns null until Compose has laid out a node that both shows "Buy monthly" and
        // has an OnClick action.
        awaitUntil { controller.get().button("Buy monthly") != null }
        // The semantics OnClick action is invoked directly instead of dispatching touch events.
        controller.get().button("Buy monthly")!!.config[SemanticsActions.OnClick].action!!.invoke()
        return controller.get()
    }

    @Test
    fun onAnAmazonDeviceAmazonIapIsAskedForTheProductsAndThePurchaseWhichEndsUnpaid() {
        val app = RuntimeEnvironment.getApplication()
        // Sets the app's installing and initiating package; the next assertion checks that
        // configure then chooses AmazonPurchaseStrategy.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.amazon.venezia", "com.amazon.venezia")
        // The Amazon PurchasingService lists the monthly product at "$4.99", which the price check
        // below expects to find in AmazonProductsState.
        PurchasingService.productsForSale += Product("com.evlato.monthly", "SUBSCRIPTION", "", "Monthly", "Monthly plan", "$4.99",
            "Monthly", null, null)
        configure()
        assertTrue(NamiPurchaseManager.billingStrategy is AmazonPurchaseStrategy)
        // The Amazon products arrive after configure returns, so the test waits for them before
        // reading their price.
        awaitUntil { AmazonProductsState.amazonProducts.isNotEmpty() }
        assertEquals("$4.99", AmazonProductsState.amazonProducts.single { it.productId == "com.evlato.monthly" }.price)

        val screen = launchAndBuy()
        awaitUntil { events.any { it.action == NamiPaywallAction.NAMI_PURCHASE_FAILED } }
        // The purchase fails with this message, and the paywall stays open because a failed
        // purchase does not finish the screen.
        assertEquals("Amazon purchase ended: FAILED", events.last { it.action == NamiPaywallAction.NAMI_PURCHASE_FAILED }.purchaseError)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun withTheBypassStoreTheSheetBuysWithoutTheStoreForFiveMinutes() {
        configure(bypassStore = true)
        // With bypassStore true, the strategy must be BypassStoreStrategy; the cast throws if it
        // is not.
        val strategy = NamiPurchaseManager.billingStrategy as BypassStoreStrategy
        val screen = launchAndBuy()
        // The bypass store shows a PurchaseBottomSheet under the fragment tag "a", so the test
        // waits until that fragment has a view.
        awaitUntil { screen.supportFragmentManager.findFragmentByTag("a")?.view != null }
        val sheet = (screen.supportFragmentManager.findFragmentByTag("a") as PurchaseBottomSheet).requireView()
        // The price "$4.99" comes from the Google Play ProductDetails added in startServer, and
        // the bypass duration shown next to it is 5 minutes.
        assertEquals("$4.99 for 5 minutes", sheet.findViewById<TextView>(com.mirivan.R.id.namiDuration)!!.text.toString())

        // The time is taken before the click, so expires minus boughtAt is at least 5 minutes
        // (300,000 ms). The range allows up to 1,000 ms more for the time between the click and
        // the moment the purchase is recorded.
        val boughtAt = Date().time
        sheet.findViewById<View>(com.mirivan.R.id.namiBypassSubscribeBtn)!!.performClick()
        awaitUntil { screen.isFinishing }
        assertEquals("com.evlato.monthly", events.last { it.action == NamiPaywallAction.NAMI_PURCHASE_SUCCESS }.sku?.skuId)
        val purchase = strategy.getPurchases().single()
        assertEquals("BPS-GPA.0000-0000-0000-00000", purchase.transactionIdentifier)
        assertTrue(purchase.expires!!.time - boughtAt in 300_000L..301_000L)

        // Once expired, the purchase is dropped.
        val purchases = Nami.refs.sessionRepository.value
        // The purchase is saved again with expires one millisecond before boughtAt. getPurchases
        // then returns nothing, and afterwards the stored set is empty as well.
        purchases.savePurchases(setOf(purchase.copy(expires = Date(boughtAt - 1))))
        assertTrue(strategy.getPurchases().isEmpty())
        assertTrue(purchases.loadPurchases().isEmpty())
    }

    @Test
    fun aProxyPurchaseLastsByItsPeriodInTheBypassStoreElseUntilTheDateGiven() {
        configure(bypassStore = true)
        // A yearly product (period P1Y, price $39.99) is built here directly rather than taken
        // from the store, and it is only used for the proxy purchases below.
        val yearly = ProductDetails("com.evlato.yearly", BillingClient.ProductType.SUBS, "Yearly", "Yearly", "", null,
            listOf(ProductDetails.SubscriptionOfferDetails("base", null, "token", emptyList(), ProductDetails.PricingPhases(
                listOf(ProductDetails.PricingPhase("$39.99", 39_990_000, "USD", "P1Y", 0, 1))))))
        val sku = NamiSKU("yearly", "com.evlato.yearly", NamiSKUType.SUBSCRIPTION, yearly)
        val now = Date().time
        // In the bypass store the date passed in (now plus 5,000 ms) is not used: the pending
        // purchase expires 1,800,000 ms (30 minutes) after now for this P1Y plan, with a 1,000 ms
        // margin for the call's own time.
        createProxyPurchase(sku, "com.evlato", "com.evlato.yearly", NamiPurchaseSource.CAMPAIGN, Date(now + 5_000), null)
        assertTrue(Nami.refs.store.value.getPendingPurchase()!!.expires - now in 1_800_000L..1_801_000L)

        // Configuring again without the bypass store switches the strategy, and the same call then
        // keeps the given date exactly.
        configure()
        createProxyPurchase(sku, "com.evlato", "com.evlato.yearly", NamiPurchaseSource.CAMPAIGN, Date(now + 5_000), null)
        assertEquals(now + 5_000, Nami.refs.store.value.getPendingPurchase()!!.expires)
    }
}
