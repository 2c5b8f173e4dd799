/*
 * Runs component paywalls end to end under Robolectric. The class setup starts a local
 * NamiApiServer and a MockWebServer for media, and it points the billing client at store.json,
 * which lists three subscriptions. Before each test, serverData rewrites the image, the video, the
 * config, two paywalls, the campaign rules and the products, and then waits for the "spring"
 * campaign. Each test opens a screen with launch, which builds the started
 * ComponentPaywallActivity and waits for its prices; the test then reads and taps the screen
 * through its Compose semantics and checks the gathered events with sent. Tests that change shared
 * BillingClient or StoreState values undo those changes in finally blocks, and closeScreens tears
 * down every screen.
 */
package com.mirivan.paywall

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams.SubscriptionUpdateParams.ReplacementMode
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.ProductDetails
import com.mirivan.store.StoreState
import com.mirivan.api.model.AppConfig
import com.evlato.AppRunner
import com.mirivan.billing.BillingManager
import com.mirivan.billing.GooglePlayPurchaseManager
import com.mirivan.billing.NamiPurchaseManager
import com.mirivan.billing.NamiPurchaseResponse
import kotlinx.coroutines.runBlocking
import com.evlato.MainActivity
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.mirivan.NamiTest
import com.mirivan.campaign.LaunchCampaignError
import com.mirivan.campaign.LaunchCampaignResult
import com.mirivan.campaign.NamiCampaignManager
import com.mirivan.paywall.component.ComponentPaywallActivity
import com.mirivan.paywall.model.NamiPaywallAction
import com.mirivan.paywall.model.NamiPaywallEvent
import com.mirivan.paywall.model.PaywallLaunchContext
import com.mirivan.server.NamiApiServer
import com.mirivan.api.model.ConversionType
import com.mirivan.entitlement.NamiEntitlementManager
import com.mirivan.util.extensions.consumeConversion
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File
import java.nio.file.Files
import java.time.Duration

/**
 * A component paywall launched by its campaign from the app, as the app starts the paywall SDK,
 * against the API server stand-in and the Play Billing stand-in's products data file. The screen
 * is read and tapped through its Compose semantics.
 */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h1600dp-mdpi")
class ComponentPaywallTest {
    companion object {
        /**
         * The folder holds the server's JSON files and also the image and video that the paywalls
         * load through file URIs.
         */
        private val data: File = Files.createTempDirectory("paywall").toFile()
        private lateinit var server: NamiApiServer
        /** The conversions' pages and videos, as their content types tell. */
        private val media = MockWebServer().apply {
            // Any path gets an empty body with a content type chosen by suffix: only paths ending
            // in ".mp4" are answered as video/mp4, and every other path as text/html.
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) =
                    MockResponse().setHeader("Content-Type", if (request.path!!.endsWith(".mp4")) "video/mp4" else "text/html")
            }
        }

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = NamiApiServer(data, 0)
            media.start()
            System.setProperty("nami.launchOptions", "namiAPIHost=" + server.url())
            // Three subscriptions with prices in micros. The ${'$'} escape keeps the dollar sign
            // literal. As launch's wait on "$39.99/year" shows, the periods P1M and P1Y are
            // displayed as "/month" and "/year".
            File(data, "store.json").writeText("""[
                {"productId":"com.evlato.monthly","type":"subs","name":"Monthly","price":"${'$'}4.99","priceMicros":4990000,"currency":"USD","period":"P1M"},
                {"productId":"com.evlato.yearly","type":"subs","name":"Yearly","price":"${'$'}39.99","priceMicros":39990000,"currency":"USD","period":"P1Y"},
                {"productId":"com.evlato.family","type":"subs","name":"Family","price":"${'$'}9.99","priceMicros":9990000,"currency":"USD","period":"P1M"}]""")
            // The billing client reads its products from the path in this property; stopServer
            // clears it together with the launch options.
            System.setProperty("billing.products", File(data, "store.json").path)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.stop()
            media.shutdown()
            System.clearProperty("nami.launchOptions")
            System.clearProperty("billing.products")
        }

        /**
         * For example, sku("monthly") gives ref monthly, store id com.evlato.monthly and name
         * monthly, which the "Buy ${sku.name}" label renders as "Buy monthly".
         */
        fun sku(ref: String) = """{"sku_ref_id":"$ref","store_id":"com.evlato.$ref","name":"$ref","sku_type":"subscription"}"""
        /**
         * extra is inserted inside the same JSON object, so it has to start with a comma, as the
         * values of selected and "position" do.
         */
        fun text(text: String, extra: String = "") = """{"component":"text","text":"$text"$extra}"""
        fun button(label: String, onTap: String) = """{"component":"button","components":[${text(label)}],"onTap":$onTap}"""
        /**
         * Tapping an item calls setState with its id as the new currentGroupId, so "Individual"
         * selects g-1 and "Family" selects g-2.
         */
        fun item(id: String, text: String) = """{"component":"segmentPickerItem","grow":true,"id":"$id","text":"$text","activeFillColor":"#ffffff",
            "activeFontSize":14,"inactiveFontSize":14,"activeBorderColor":"#000000","activeBorderWidth":1,"inactiveBorderWidth":0,
            "activeBorderRadius":4,"inactiveBorderRadius":4,"onTap":{"function":"setState","parameters":{"partialState":{"currentGroupId":"$id"}}}}"""
    }

    /**
     * Runs the main thread's work, 50 ms of its clock at a time, until the condition holds (or 10 s
     * pass); the screen's spinner animates for as long as it shows, so the looper is never idle.
     */
    private fun awaitUntil(condition: () -> Boolean) {
        // The deadline is 10,000 ms of wall-clock time; each pass advances the looper 50 ms and
        // sleeps 10 ms so background threads can run. On timeout the loop just returns, and the
        // caller's assertion fails.
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /**
     * Filled by the callback in launch; sent reads the last event of an action from it.
     */
    private val events = mutableListOf<NamiPaywallEvent>()
    private val screens = mutableListOf<ActivityController<ComponentPaywallActivity>>()

    /**
     * The screens close as the user leaves them, which releases their video player and cache; then
     * the main thread's work is run out, as Robolectric drops what is left of it before the next
     * test, and Compose's main dispatcher (one for all tests) would wait for a dropped dispatch.
     */
    @After
    fun closeScreens() {
        screens.forEach { it.get().finish(); it.pause().stop().destroy() }
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
    }
    /**
     * Both files are rewritten by serverData before every test, and the paywalls reference them
     * through their file URIs.
     */
    private val image = File(data, "logo.png")
    private val video = File(data, "intro.mp4")

    @Before
    fun serverData() {
        // Animations off, as a user may set them: Robolectric moves its clock on at each frame,
        // which the screen's spinner, animating endlessly, would never let rest.
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // A 4 by 4 PNG is enough for the image component to have content; the first test finds its
        // URI in a node's content description.
        image.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        video.writeBytes(ByteArray(64))
        // The backslash keeps ${sku.price}/${sku.period} as a template, which the paywall renders
        // per product, for example "$4.99/month".
        val price = "\${sku.price}/\${sku.period}"
        // The SKU's text shows a check mark once it is the selected product of the group g-1.
        val selected = ""","conditionAttributes":[{"assertions":[{"value":"${'$'}{state.selectedProducts.g-1}","operator":"equals",
            "expected":"${'$'}{sku.name}"}],"attributes":{"text":"✓ $price"}}]"""
        // Both paywalls use this picker, which switches between group g-1 (monthly and yearly) and
        // group g-2 (family).
        val picker = """{"component":"segmentPicker","direction":"horizontal","components":[${item("g-1", "Individual")},${item("g-2", "Family")}]}"""
        // Page one holds the header (title and Close), the picker, a select row and a buy row for
        // each product, the image, the video and three buttons: More goes to page2, Learn more
        // opens a deep link, and Restore restores purchases.
        val page1 = """{"name":"page1","id":"page1","route":"page1",
            "header":[${text("Spring sale")},${button("Close", """{"function":"namiClosePaywall"}""")}],
            "content":{"component":"container","components":[
              $picker,
              {"component":"productContainer","direction":"horizontal","components":[
                {"component":"button","onTap":{"function":"namiSelectSKU"},"components":[${text(price, selected)}]}]},
              {"component":"productContainer","direction":"horizontal","components":[
                {"component":"button","onTap":{"function":"namiBuySKU"},"components":[${text("Buy \${sku.name}")}]}]},
              {"component":"image","url":"${image.toURI()}"},
              {"component":"videoUrl","id":"v-1","title":"Intro","url":"${video.toURI()}","autoplayVideo":false},
              ${button("More", """{"function":"namiNavigateToScreen","parameters":{"screen":"page2"}}""")},
              ${button("Learn more", """{"function":"namiDeeplink","parameters":{"url":"https://evlato.example/learn"}}""")},
              ${button("Restore", """{"function":"namiRestorePurchases"}""")}]}}"""
        // Page two has only a text and a Back button to page1, so the navigation test can tell the
        // pages apart by "Page two" and "More".
        val page2 = """{"name":"page2","id":"page2","route":"page2","content":{"component":"container","components":[
              ${text("Page two")},${button("Back", """{"function":"namiNavigateToScreen","parameters":{"screen":"page1"}}""")}]}}"""
        // The plan includes purchase management, without which a purchase's outcome is not handled.
        File(data, "config.json").writeText("""{"id":"config-1","capabilities":["purchase_management","entitlement_management"]}""")
        // Paywall pw-1 sets displaySingleGroup, so only the current group's products show; after
        // switching to Family, "$4.99/month" is gone. Paywall pw-2 carries the stack, the
        // collapsible container, the grid over launch.customObject.cells, and the video buttons.
        File(data, "paywalls.json").writeText("""[{"id":"pw-1","name":"Spring","paywall_type":"component",
            "sku_menus":[{"id":"g-1","ref":"main","products":[${sku("monthly")},${sku("yearly")}]},
                         {"id":"g-2","ref":"family","products":[${sku("family")}]}],
            "template":{"displaySingleGroup":true,"initialState":{"currentGroupId":"g-1","currentPage":"page1","selectedProducts":{}},
              "pages":[$page1,$page2]}},
            {"id":"pw-2","name":"Snow","paywall_type":"component","sku_menus":[{"id":"g-1","ref":"main","products":[${sku("monthly")},${sku("yearly")}]},
                         {"id":"g-2","ref":"family","products":[${sku("family")}]}],
            "template":{"initialState":{"currentGroupId":"g-1","currentPage":"page1","selectedProducts":{}},
              "pages":[{"name":"page1","id":"page1","route":"page1","content":{"component":"container","components":[
                {"component":"stack","components":[${text("Under")},${text("Over", ""","position":"center-top"""")}]},
                $picker,
                {"component":"productContainer","direction":"horizontal","components":[${text(price)}]},
                {"component":"collapseContainer","id":"faq","direction":"vertical","collapseHeader":{"component":"container",
                  "components":[${text("FAQ")}]},"components":[${text("Cancel any time")}]},
                {"component":"responsiveGrid","direction":"vertical","loopSource":"${'$'}{launch.customObject.cells}","loopVariable":"cell",
                  "components":[${text("\${cell.label}")}]},
                {"component":"videoUrl","id":"v-2","title":"Snow","url":"${video.toURI()}","autoplayVideo":false},
                {"component":"playPauseButton","pausedComponents":[${text("Play")}],"playingComponents":[${text("Pause")}],
                  "pausedOnTap":{"function":"namiPlayVideo"},"playingOnTap":{"function":"namiPauseVideo"}},
                {"component":"volumeButton","dropShadow":"2 -3 0 rgb(0 0 0)","volumeComponents":[${text("Mute")}],"mutedComponents":[${text("Unmute")}],
                  "mutedOnTap":{"function":"namiMuteVideo"},"volumeOnTap":{"function":"namiUnmuteVideo"}}]}}]}}]""")
        // The winter campaign's paywall is not served; the snow campaign's shows the stack, collapsible, grid and video buttons, one with a shadow cast upwards.
        // A tablet shows the spring paywall upright only; a purchase from it converts to its in-app video.
        File(data, "campaign_rules.json").writeText("[" + NamiTest.rule("r-1", "pw-1", "spring").replace("}]", "},{" +
            """"form_factor":"tablet","supports_portrait":true,"supports_landscape":false}]""").dropLast(1) + ""","campaign_id":"c-1","conversion_event_type":"IN_APP","conversion_event_url":"${media.url("/intro.mp4")}"},""" +
            NamiTest.rule("r-2", "pw-9", "winter") + "," + NamiTest.rule("r-3", "pw-2", "snow") + "]")
        // Each plan grants the premium entitlement.
        File(data, "products.json").writeText(listOf("monthly", "yearly", "family").joinToString(",", "[", "]") {
            // Each SKU's JSON has a single closing brace, so replace adds the entitlements field
            // inside the object; a paid purchase then grants "premium".
            sku(it).replace("}", ""","entitlements":[{"reference_id":"premium"}]}""") })
        // The campaign rules are fetched asynchronously after the files change, so the test waits
        // until the "spring" label can be launched.
        awaitUntil { NamiCampaignManager.isCampaignAvailable("spring") }
    }

    /**
     * Collects every StyledPlayerView below this view, depth first; the tests expect exactly one
     * per screen.
     */
    private fun View.players(): List<StyledPlayerView> = listOfNotNull(this as? StyledPlayerView) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).players() } } ?: emptyList())

    private fun View.composeRoot(): ViewRootForTest? = this as? ViewRootForTest
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).composeRoot() } }

    private fun SemanticsNode.walk(): Sequence<SemanticsNode> = sequenceOf(this) + children.asSequence().flatMap { it.walk() }

    /** The screen's semantics, laid out first (Robolectric draws no frames, which would lay out what changed). */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun ComponentPaywallActivity.nodes() = window.decorView.composeRoot()
        ?.also { it.measureAndLayoutForTest() }?.semanticsOwner?.rootSemanticsNode?.walk().orEmpty()

    /**
     * Flattens the Text values of every node in walk order; the stack test relies on this order to
     * check "Under" before "Over".
     */
    private fun ComponentPaywallActivity.texts() =
        nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }.toList()

    /** Touches (down, up) the middle of the clickable node that shows [label]. */
    private fun ComponentPaywallActivity.tap(label: String) {
        // The first node with this exact text and a click action is the one tapped; if there is
        // none, the error lists the screen's texts to show what was there.
        val node = nodes().firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } &&
            n.config.getOrNull(SemanticsActions.OnClick) != null } ?: throw AssertionError("no $label in ${texts()}")
        // The node's center in root coordinates becomes the touch point, dispatched to the Compose
        // host view below.
        val at = node.boundsInRoot.center
        val time = SystemClock.uptimeMillis()
        // A down and an up event 20 ms apart at the same point make the click pass through
        // Compose's pointer handling rather than calling the semantics action.
        window.decorView.composeRoot()!!.view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
        window.decorView.composeRoot()!!.view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, at.x, at.y, 0))
    }

    /** Launches the campaign from the app's main activity and starts the screen it raises, once it shows its prices. */
    private fun launch(label: String = "spring", context: PaywallLaunchContext? = null): ActivityController<ComponentPaywallActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var result: LaunchCampaignResult? = null
        // The callback arguments are the paywall event sink, the optional launch context, and the
        // launch result, which is delivered before the next line reads it.
        NamiCampaignManager.launch(main, label, { events += it }, context) { result = it }
        // The message prints the result, so a failed launch shows its error.
        assertTrue("$result", result is LaunchCampaignResult.Success)
        // Robolectric only records the started intent, so the test builds the paywall activity
        // from it and registers the controller for closeScreens.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ComponentPaywallActivity::class.java.name, intent.component?.className)
        val controller = Robolectric.buildActivity(ComponentPaywallActivity::class.java, intent).setup().also { screens += it }
        // Both paywalls show "$39.99/year" in group g-1, so this text marks the screen as loaded
        // whichever campaign was launched.
        awaitUntil { "\$39.99/year" in controller.get().texts() }
        return controller
    }

    /** The last event of this action, which names the campaign and paywall. */
    private fun sent(action: NamiPaywallAction, paywall: String = "pw-1") = events.last { it.action == action }.also {
        // Events from pw-1 carry campaign c-1, the campaign_id added to rule r-1; events from any
        // other paywall are expected to have an empty campaign id.
        assertEquals((if (paywall == "pw-1") "c-1" else "") to paywall, it.campaignId to it.paywallId)
    }

    @Test
    fun aCampaignLaunchShowsItsComponentPaywallWithTheStoresPrices() {
        // This file sits in the app's cache directory outside the video cache, and the check after
        // launch shows it survives the player setting up its cache.
        val other = File(RuntimeEnvironment.getApplication().cacheDir, "other.bin").apply { writeText("kept") }
        val screen = launch().get()
        val texts = screen.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("Spring sale", "Close", "Individual", "Family", "\$4.99/month", "\$39.99/year")))
        assertTrue(screen.nodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(image.toURI().toString()) == true })
        val player = screen.window.decorView.players().single().player!!
        // The screen's only player must have loaded the video file's URI.
        assertEquals(video.toURI().toString(), player.currentMediaItem?.localConfiguration?.uri.toString())
        // The video cache keeps to its own folder of the app's cache.
        assertTrue(other.path, other.exists())
        // With this class's phone-sized qualifiers, the spring screen also requests portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.requestedOrientation)
        sent(NamiPaywallAction.NAMI_SHOW_PAYWALL)
    }

    @Test
    fun stackPickerCollapsibleGridAndVideoButtonsAreDrawnByTheirComposables() {
        val cells = listOf(mapOf("label" to "Cell A"), mapOf("label" to "Cell B"))
        // The grid's loop source reads launch.customObject.cells, and each cell's label renders
        // through ${cell.label}, which yields "Cell A" and "Cell B".
        val screen = launch("snow", PaywallLaunchContext(null, customObject = mapOf("cells" to cells))).get()
        val texts = screen.texts()
        // The stack's children in paint order, the grid's cells from the launch context's loop source.
        assertEquals(listOf("Under", "Over"), texts.filter { it == "Under" || it == "Over" })
        // The FAQ drawer starts collapsed, so its body text is not in the semantics tree until the
        // header is tapped.
        assertTrue(texts.toString(), texts.containsAll(listOf("FAQ", "Cell A", "Cell B", "Pause", "Mute")) && "Cancel any time" !in texts)

        // Each tap on the header toggles the drawer. The open event's componentChange carries the
        // container id "faq" and the header text "FAQ".
        screen.tap("FAQ")
        awaitUntil { "Cancel any time" in screen.texts() }
        assertEquals("faq" to "FAQ", sent(NamiPaywallAction.NAMI_COLLAPSIBLE_DRAWER_OPEN, "pw-2").componentChange.let { it?.id to it?.name })
        screen.tap("FAQ")
        awaitUntil { "Cancel any time" !in screen.texts() }
        sent(NamiPaywallAction.NAMI_COLLAPSIBLE_DRAWER_CLOSE, "pw-2")

        // The picker item switches the group to g-2, whose family plan renders "$9.99/month".
        screen.tap("Family")
        awaitUntil { "\$9.99/month" in screen.texts() }
        sent(NamiPaywallAction.NAMI_TOGGLE_CHANGE, "pw-2")

        // The play/pause button plays the paused player; the volume button mutes it and shows its muted children.
        val player = screen.window.decorView.players().single().player!!
        // The player is paused outside the button, so playWhenReady can only be true again through
        // the tap that follows.
        player.pause()
        screen.tap("Pause")
        assertTrue(player.playWhenReady)
        screen.tap("Mute")
        awaitUntil { "Unmute" in screen.texts() }
        // Muting sets the player's volume to 0 and swaps the button to its muted children, which
        // show "Unmute".
        assertEquals(0f, player.volume)
        sent(NamiPaywallAction.NAMI_VIDEO_MUTED, "pw-2")
    }

    @Test
    fun tapsReachTheActionHandlerWhichSendsTheirEvents() {
        val screen = launch().get()
        // Selecting the monthly product stores its name under selectedProducts.g-1, which turns
        // its text into the check-marked variant; the yearly text stays plain.
        screen.tap("\$4.99/month")
        awaitUntil { "✓ \$4.99/month" in screen.texts() }
        assertEquals("monthly", sent(NamiPaywallAction.NAMI_SELECT_SKU).sku?.id)
        assertTrue("\$39.99/year" in screen.texts())

        screen.tap("Family")
        awaitUntil { "\$9.99/month" in screen.texts() }
        // Because pw-1 shows only the current group, the monthly price leaves the screen once g-2
        // is selected.
        assertFalse(screen.texts().toString(), "\$4.99/month" in screen.texts())
        sent(NamiPaywallAction.NAMI_TOGGLE_CHANGE)

        // Each wait requires both the new page's text and the absence of the other page's, so a
        // half-swapped tree doesn't count.
        screen.tap("More")
        awaitUntil { screen.texts().let { "Page two" in it && "More" !in it } }
        assertEquals("page2", sent(NamiPaywallAction.NAMI_PAGE_CHANGE).componentChange?.name)
        screen.tap("Back")
        awaitUntil { screen.texts().let { "More" in it && "Page two" !in it } }
        screen.tap("More")
        awaitUntil { screen.texts().let { "Page two" in it && "More" !in it } }
        // A back press on page two returns to page one instead of finishing; the message lists the
        // event actions if it finishes.
        @Suppress("DEPRECATION") screen.onBackPressed()
        awaitUntil { screen.texts().let { "More" in it && "Page two" !in it } }
        assertFalse(events.map { it.action }.toString(), screen.isFinishing)

        // Restore without the app's handler opens Google Play's subscriptions; with it, the handler restores.
        screen.tap("Restore")
        // Without a registered restore handler, Restore opens Google Play's subscriptions page and
        // still sends the restore event.
        assertEquals("https://play.google.com/store/account/subscriptions", shadowOf(screen).nextStartedActivity.dataString)
        sent(NamiPaywallAction.NAMI_RESTORE_PURCHASES)
        var restoredIn: Any? = null
        // The handler is registered only around this tap and cleared in finally, so later tests
        // run without one.
        NamiPaywallManager.registerRestoreHandler { restoredIn = it }
        try {
            screen.tap("Restore")
        } finally {
            NamiPaywallManager.registerRestoreHandler(null)
        }
        // The handler receives the paywall activity, and no activity is started this time.
        assertEquals(screen, restoredIn)
        assertEquals(null, shadowOf(screen).nextStartedActivity)

        // The deep link starts an ACTION_VIEW intent for its URL, and the screen finishes after
        // it.
        screen.tap("Learn more")
        val link = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://evlato.example/learn", link.action to link.dataString)
        assertEquals("https://evlato.example/learn", sent(NamiPaywallAction.NAMI_DEEP_LINK).deeplinkUrl)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun buyingAProductLaunchesPlaysBillingFlowWithItsOfferAndTheUnpaidAnswerLeavesTheScreen() {
        val screen = launch().get()
        // The flows list is shared, so it is cleared to make single() see only this tap's flow.
        BillingClient.launchedFlows.clear()
        screen.tap("Buy monthly")
        // Without a buyer set, the flow returns unpaid, which the SDK reports as cancelled; the
        // screen stays open.
        awaitUntil { events.any { it.action == NamiPaywallAction.NAMI_PURCHASE_CANCELLED } }
        val flow = BillingClient.launchedFlows.single().productDetailsParamsList.single()
        assertEquals("com.evlato.monthly" to "token-0", flow.productDetails.productId to flow.offerToken)
        sent(NamiPaywallAction.NAMI_PURCHASE_CANCELLED)
        assertFalse(screen.isFinishing)

        // A SKU that the store doesn't sell launches no flow.
        var response: NamiPurchaseResponse? = null
        // com.evlato.weekly is not in store.json, so buySKU answers with the ITEM_UNAVAILABLE
        // message, and the flow count stays at 1.
        NamiPurchaseManager.buySKU(screen, "com.evlato.weekly", null) { response = it }
        awaitUntil { response != null }
        assertEquals(BillingManager.errorMessageForCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE),
            (response as NamiPurchaseResponse.Error).message)
        assertEquals(1, BillingClient.launchedFlows.size)

        // The offer asked for is bought; one that the product lacks falls back to its first offer.
        val monthly = StoreState.pendingPurchases.getValue("com.evlato.monthly")
        val base = monthly.subscriptionOfferDetails!!.single()
        // The monthly product is swapped for a copy with two offers: the original base offer and
        // an "intro" offer with token "token-intro".
        StoreState.pendingPurchases["com.evlato.monthly"] = ProductDetails(monthly.productId, monthly.productType, monthly.title,
            monthly.name, "", null, listOf(base, ProductDetails.SubscriptionOfferDetails("base", "intro", "token-intro", emptyList(), base.pricingPhases)))
        try {
            // Asking for "intro" buys that offer. "spring" matches no offer, so it falls back to
            // the first offer, whose token is "token-0".
            NamiPurchaseManager.buySKU(screen, "com.evlato.monthly", "intro") {}
            NamiPurchaseManager.buySKU(screen, "com.evlato.monthly", "spring") {}
        } finally {
            // The original product is put back even if a call throws, since StoreState is shared
            // with later tests.
            StoreState.pendingPurchases["com.evlato.monthly"] = monthly
        }
        // drop(1) skips the flow from the earlier tap, leaving just the two flows from the buySKU
        // calls.
        assertEquals(listOf("token-intro", "token-0"), BillingClient.launchedFlows.drop(1).map { it.productDetailsParamsList.single().offerToken })
        // Only the first flow is kept, so the count check after the buy handler expects 1.
        BillingClient.launchedFlows.retainAll(BillingClient.launchedFlows.take(1))

        // With third-party transactions in the plan (as the server would send it), the app's buy handler gets the SKU.
        val config = StoreState.appConfig
        // A config whose capabilities include third_party_transactions makes a buy tap go to the
        // app's handler instead of billing.
        StoreState.appConfig = AppConfig("config-1", listOf("purchase_management", "third_party_transactions"))
        var bought: NamiSKU? = null
        NamiPaywallManager.registerBuySkuHandler { _, sku -> bought = sku }
        try {
            // The handler and the config are both restored in finally whatever the tap does.
            screen.tap("Buy yearly")
        } finally {
            NamiPaywallManager.registerBuySkuHandler(null)
            StoreState.appConfig = config
        }
        assertEquals("com.evlato.yearly", bought?.skuId)
        // The flow count is unchanged, so no billing flow was launched for the yearly tap.
        assertEquals(1, BillingClient.launchedFlows.size)

        // Restore finds no purchases.
        runBlocking { (NamiPurchaseManager.billingStrategy as GooglePlayPurchaseManager).restorePurchases() }
        // The restore runs to completion inside runBlocking and finds nothing, so the active
        // purchases are empty.
        assertTrue(NamiPurchaseManager.activePurchases(true).isEmpty())
    }

    @Test
    fun aPlanChangeReplacesTheOwnedPlanProratedOnAnUpgradeAndDeferredOnADowngrade() {
        // The family plan is registered as owned, so each buySKU below becomes a plan change that
        // carries its purchase token.
        val screen = launch().get()
        // Test-only: the user owns the family plan, a paid state that only a test sets (the store stand-in sells nothing paid).
        val owned = Purchase("""{"productId":"com.evlato.family","purchaseToken":"t-family"}""", "")
        StoreState.activeSkus += owned
        try {
            BillingClient.launchedFlows.clear()
            NamiPurchaseManager.buySKU(screen, "com.evlato.yearly", null) {}
            NamiPurchaseManager.buySKU(screen, "com.evlato.monthly", null) {}
            // The expected modes match the price micros in store.json: yearly's 39,990,000 is
            // above family's 9,990,000 (prorated charge), and monthly's 4,990,000 is below it
            // (deferred).
            assertEquals(listOf("t-family" to ReplacementMode.CHARGE_PRORATED_PRICE, "t-family" to ReplacementMode.DEFERRED),
                BillingClient.launchedFlows.map { it.subscriptionUpdateParams!!.let { p -> p.oldPurchaseToken to p.replacementMode } })
        } finally {
            // The owned purchase is removed in finally so later tests start owning nothing.
            StoreState.activeSkus -= owned
        }
    }

    @Test
    fun aPaidPurchaseIsValidatedAcknowledgedGrantsItsEntitlementAndClosesTheScreenForTheConversion() {
        // The buyer lambda answers each flow with a purchase for the product being bought, under
        // token "t-paid".
        val screen = launch().get()
        // Test-only: the buyer pays at the store's sheet, a paid state that only a test sets (the stand-in answers unpaid).
        BillingClient.buyer = { flow -> Purchase("""{"orderId":"GPA.1","productId":"${flow.productDetailsParamsList[0].productDetails.productId}",
            "purchaseToken":"t-paid","purchaseState":0,"acknowledged":false}""", "") }
        try {
            screen.tap("Buy monthly")
            // The screen starts the conversion activity only after the purchase is handled, so a
            // started activity marks the end of the flow.
            awaitUntil { shadowOf(screen).peekNextStartedActivity() != null }
            // The server has recorded a single purchase event, which carries the paid token.
            val event = server.purchases.values.single().getJSONObject(0)
            assertEquals("t-paid", event.getString("purchase_token"))
            assertTrue(BillingClient.ownedPurchases.single().second.isAcknowledged)
            // The purchase grants "premium", the entitlement products.json attaches to each plan.
            assertEquals(listOf("premium"), NamiEntitlementManager.active().map { it.referenceId })
            assertEquals("t-paid", sent(NamiPaywallAction.NAMI_PURCHASE_SUCCESS).purchases?.single()?.purchaseToken)
            assertTrue(screen.isFinishing)
            // The campaign's in-app conversion is a video, which plays full screen.
            val video = shadowOf(screen).nextStartedActivity
            // Rule r-1's conversion is IN_APP with the media server's /intro.mp4 URL, so a video
            // player activity opens with that URL as an extra.
            assertEquals(NamiVideoPlayerActivity::class.java.name to media.url("/intro.mp4").toString(),
                video.component?.className to video.getStringExtra("intent_extra_key_video_url"))
        } finally {
            // Every shared value the test set (the buyer, owned purchases, active SKUs, server
            // purchases) is cleared even on failure.
            BillingClient.buyer = null
            BillingClient.ownedPurchases.clear()
            StoreState.activeSkus.clear()
            server.purchases.clear()
        }
    }

    @Test
    fun anInAppConversionOpensAVideoOrAPageAndADeepLinkOpensItsUrl() {
        val screen = launch().get()
        // convert sets the conversion directly in StoreState and calls consumeConversion on the
        // screen, then returns the next activity the screen started.
        fun convert(type: ConversionType, url: String): Intent {
            StoreState.conversionType = type
            StoreState.conversionUrl = url
            screen.consumeConversion()
            awaitUntil { shadowOf(screen).peekNextStartedActivity() != null }
            return shadowOf(screen).nextStartedActivity
        }
        // The media server answers /offer as text/html, and the IN_APP conversion opens it in
        // NamiWebViewActivity, which loads the URL.
        val page = convert(ConversionType.IN_APP, media.url("/offer").toString())
        assertEquals(NamiWebViewActivity::class.java.name, page.component?.className)
        val web = Robolectric.buildActivity(NamiWebViewActivity::class.java, page).setup().get()
        assertEquals(media.url("/offer").toString(), shadowOf(web.findViewById<WebView>(com.mirivan.R.id.webView)).lastLoadedUrl)
        // /intro.mp4 is answered as video/mp4, so the same conversion type opens the video player
        // instead.
        val video = Robolectric.buildActivity(NamiVideoPlayerActivity::class.java, convert(ConversionType.IN_APP, media.url("/intro.mp4").toString())).setup()
        awaitUntil { video.get().window.decorView.players().isNotEmpty() }
        assertEquals(media.url("/intro.mp4").toString(), video.get().window.decorView.players().single().player?.currentMediaItem?.localConfiguration?.uri.toString())
        // This activity is not in screens, so it is torn down here.
        video.pause().stop().destroy()
        // A DEEPLINK conversion starts an ACTION_VIEW intent for its URL.
        val link = convert(ConversionType.DEEPLINK, "evlato://my-library/downloads")
        assertEquals(Intent.ACTION_VIEW to "evlato://my-library/downloads", link.action to link.dataString)
    }

    @Test
    fun closeAndBackOnTheFirstPageFinishTheScreen() {
        val closed = launch().get()
        // Close finishes the screen at once, and sent checks that its event names campaign c-1.
        closed.tap("Close")
        assertTrue(closed.isFinishing)
        sent(NamiPaywallAction.NAMI_CLOSE_PAYWALL)

        val backed = launch().get()
        // A back press on the first page finishes the screen and sends a second close event.
        @Suppress("DEPRECATION") backed.onBackPressed()
        assertTrue(backed.isFinishing)
        assertEquals(2, events.count { it.action == NamiPaywallAction.NAMI_CLOSE_PAYWALL })
    }

    @Test
    fun aLaunchFailsForALabelWithoutACampaignOrWhoseRulesPaywallIsNotServed() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val results = mutableListOf<LaunchCampaignResult>()
        // No rule has the label "autumn".
        NamiCampaignManager.launch(main, "autumn") { results += it }
        // The SDK drops the rule of the winter campaign, whose paywall is not served, as it fetches the rules.
        NamiCampaignManager.launch(main, "winter") { results += it }
        // The "winter" rule points at pw-9, which paywalls.json does not contain, so both launches
        // fail with the same error.
        assertEquals(listOf(LaunchCampaignError.LABELED_CAMPAIGN_NOT_FOUND, LaunchCampaignError.LABELED_CAMPAIGN_NOT_FOUND),
            results.map { (it as LaunchCampaignResult.Failure).error })
        // Neither failure started an activity.
        assertEquals(null, shadowOf(main).nextStartedActivity)
    }

    /**
     * These qualifiers describe a large screen, where rule r-1's tablet form factor allows
     * portrait only, so the screen requests portrait.
     */
    @Test
    @Config(qualifiers = "w800dp-h1280dp-large-mdpi")
    fun onATabletTheScreenTakesTheOrientationOfTheCampaignsTabletFormFactor() {
        // A tablet without form factors would show the paywall in landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, launch().get().requestedOrientation)
    }
}
