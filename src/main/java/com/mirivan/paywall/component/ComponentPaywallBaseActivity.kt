/*
 * Hosts a Compose paywall screen in an activity. It reads campaign and paywall identifiers from
 * intent extras, picks a screen orientation, and renders from PaywallViewModel's state flow either
 * one template screen or a NavHost of pages. Until initial state, SKUs and fonts are ready, only a
 * progress view is drawn; after that each screen is laid out as background with overlay, header
 * row, scrolling content and footer row, each part drawn by ConditionalModifiers.renderComponent
 * with one shared action handler. onResume hands the current component paywall to the view model,
 * and the pause and destroy callbacks release the video player and cache once the activity is
 * finishing. Back presses go through dismissPaywall, which steps back a page or closes and reports
 * events to PaywallConverter.onPaywallEvent; purchases go to a registered handler or to
 * NamiPurchaseManager, whose result returns through PurchaseCompleteHandler on the main thread.
 */
package com.mirivan.paywall.component

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.window.OnBackInvokedDispatcher
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.progressSemantics
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.mirivan.Nami
import com.mirivan.api.model.Capability
import com.mirivan.api.model.ConversionType
import com.mirivan.api.model.CustomFont
import com.mirivan.api.model.NamiFormFactor
import com.mirivan.api.model.PaywallPage
import com.mirivan.api.model.Template
import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.api.model.component.custom.expandTemplate
import com.mirivan.api.model.configHasCapability
import com.mirivan.api.model.paywall.InitialState
import com.mirivan.billing.NamiPurchaseManager
import com.mirivan.billing.NamiPurchaseResponse
import com.mirivan.util.extensions.consumeConversion
import com.mirivan.billing.amazon.AmazonDeviceChecker
import com.mirivan.campaign.NamiCampaignManager
import com.mirivan.internal.NamiLog
import com.mirivan.internal.PaywallConverter
import com.mirivan.paywall.NamiPaywallManager
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.PlayerState
import com.mirivan.paywall.SkuMenu
import com.mirivan.paywall.VideoPaywallPlayer
import com.mirivan.paywall.component.utils.LinearGradientBrush
import com.mirivan.paywall.component.utils.parseBackground
import com.mirivan.paywall.component.utils.UiUtils
import com.mirivan.paywall.model.NamiComponentPaywall
import com.mirivan.paywall.model.NamiPaywallAction
import com.mirivan.paywall.model.NamiPaywallComponentChange
import com.mirivan.paywall.model.NamiPaywallEvent
import com.mirivan.paywall.model.NamiPaywallEventVideoMetadata
import com.mirivan.paywall.model.PaywallLaunchContext
import com.mirivan.store.StoreApi
import com.mirivan.store.StoreState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal open class ComponentPaywallBaseActivity : AppCompatActivity() {

    companion object {
        /**
         * Gives code outside the activity the activity's own view model instance when it holds
         * only a reference to the activity.
         */
        fun getViewModel(activity: ComponentPaywallBaseActivity): PaywallViewModel = activity.viewModel
    }

    /**
     * Scoped to this activity by the viewModels delegate, so the state flow survives configuration
     * changes such as rotation while the activity instance is recreated.
     */
    internal val viewModel: PaywallViewModel by viewModels()

    /**
     * Read once, at first access (in onResume), and kept for the activity's lifetime; if Nami is
     * not initialized at that moment the map stays empty even if initialization happens later.
     */
    private val consumerAttributes: Map<String, String> by lazy {
        if (!Nami.isInitialized()) return@lazy mapOf()
        Nami.refs.store.value.getAll()
    }

    /**
     * Each of these extras is read lazily on first access; an absent extra becomes an empty
     * string, so event fields are never null, while the two campaign event extras below stay
     * nullable.
     */
    internal val campaignId: String by lazy { intent.getStringExtra("intent_extra_key_campaignid") ?: "" }
    internal val campaignName: String by lazy { intent.getStringExtra("intent_extra_key_campaignname") ?: "" }
    internal val campaignType: String by lazy { intent.getStringExtra("intent_extra_key_campaigntype") ?: "" }
    internal val campaignLabel: String by lazy { intent.getStringExtra("intent_extra_key_campaignlabel") ?: "" }
    internal val campaignUrl: String by lazy { intent.getStringExtra("intent_extra_key_campaignurl") ?: "" }
    /**
     * Only consumed in onResume, where it must be the exact name of a ConversionType constant,
     * because ConversionType.valueOf throws IllegalArgumentException for any other string.
     */
    private val campaignEventType: String? by lazy { intent.getStringExtra("intent_extra_key_campaigneventtype") }
    private val campaignEventUrl: String? by lazy { intent.getStringExtra("intent_extra_key_campaigneventurl") }
    internal val paywallId: String by lazy { intent.getStringExtra("intent_extra_key_paywallid") ?: "" }
    internal val paywallName: String by lazy { intent.getStringExtra("intent_extra_key_paywallname") ?: "" }
    internal val segment: String by lazy { intent.getStringExtra("intent_extra_key_segment") ?: "" }
    internal val externalSegment: String by lazy { intent.getStringExtra("intent_extra_key_externalsegment") ?: "" }
    /**
     * A missing extra or one of another type gives null through the safe cast; the value is passed
     * on to every template expansion and component render.
     */
    internal val launchContext: PaywallLaunchContext? by lazy {
        intent.getSerializableExtra("intent_extra_key_launch_context") as? PaywallLaunchContext
    }
    /**
     * Only the first entry is used, and only on tablets, to choose the requested orientation in
     * onCreate.
     */
    private val formFactors: List<NamiFormFactor>? by lazy {
        intent.getSerializableExtra("intent_extra_key_formfactors") as? List<NamiFormFactor>
    }

    /**
     * Assigned during composition on the paged path only; it stays null for single-screen
     * paywalls, and dismissPaywall relies on that null to take the close path.
     */
    internal var navController: NavHostController? = null
    internal var currentRoute: String = ""

    /**
     * The action handler holds this activity and is handed to every rendered component.
     */
    private val backPressHandler = UserActionHandler(this)


    /**
     * Sets the active flag, registers back handling, fixes the orientation, then builds the
     * Compose tree that switches from the progress view to the paywall once the state is ready.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        NamiLog.debug("ComponentPaywallActivity onCreate")
        // The flag is cleared again by releaseResources or by the close path of dismissPaywall.
        if (PaywallConverter.isPaywallActive == false) PaywallConverter.isPaywallActive = true

        // From API 33 back is delivered through OnBackInvokedDispatcher; earlier versions use the
        // AndroidX dispatcher bound to this activity's lifecycle. Both routes end in
        // dismissPaywall, so back never finishes the activity directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT) {
                NamiLog.debug("ComponentPaywallActivity - handleOnBackPressed (SDK 33+)")
                dismissPaywall()
            }
        } else {
            onBackPressedDispatcher.addCallback(
                this,
                object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() {
                        NamiLog.debug("ComponentPaywallActivity- handleOnBackPressed (<SDK 33)")
                        dismissPaywall()
                    }
                }
            )
        }

        // Leanback is the TV feature flag; the result is also passed down to every renderer, not
        // only used for orientation.
        val isLeanback = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        val orientation = if (isLeanback) {
            // TV uses landscape
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            // The masked size class is compared against LARGE, so both LARGE and XLARGE screens
            // count as tablets.
            val screenLayout = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
            val isTablet = screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE
            // Example: a tablet whose first form factor allows portrait only gets PORTRAIT; both
            // flags give FULL_USER; a non-null but empty list makes firstOrNull return null, every
            // branch fails, and the result is LANDSCAPE.
            if (isTablet && formFactors != null) {
                val formFactor = formFactors?.firstOrNull()
                when {
                    formFactor?.portraitEnabled == true && formFactor.landscapeEnabled == true -> {
                        ActivityInfo.SCREEN_ORIENTATION_FULL_USER
                    }

                    formFactor?.portraitEnabled == true -> {
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }

                    formFactor?.landscapeEnabled == true -> {
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    }

                    else -> {
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    }
                }
            } else if (isTablet) {
                // Tablets without form factors use landscape
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            } else {
                // Phones default to portrait
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
        // Setting this may recreate the activity if the current orientation does not match; the
        // view model keeps its state across that.
        requestedOrientation = orientation



        setContent {

            // Every emission of the view model state recomposes this content and restarts the
            // effects keyed on state.
            val state by viewModel.stateFlow.collectAsState()
            // This starts true and only becomes false at the effect below, once initial state
            // exists, the button loader is off and skus are non-empty. Until then only the progress
            // view is drawn. Nothing here sets it back to true.
            val fontsLoadFlag = remember { mutableStateOf(true) }
            val fontsLoadedState by StoreState.fontsLoaded.collectAsState()
            // Kept as a State object rather than delegated so the effect below can key on its
            // current value.
            val exoPlayerState = state.paywallVideoManager.playbackState.collectAsState()
            val sideLoadProductsAvailable by NamiPaywallManager.areSideLoadProductsAvailable.collectAsState()


            // Reload the SKUs whenever the side-loaded products availability changes
            LaunchedEffect(sideLoadProductsAvailable) {
                // A LaunchedEffect also runs when it first enters composition, so the SKUs are
                // reloaded once at start as well as on each later change.
                viewModel.reloadSkus()
            }

            // Restarts on each playback state change. Both events carry the player's metadata and
            // are dropped by sendPaywallEvent when there is no video URL or the player is idle.
            LaunchedEffect(exoPlayerState.value) {

                withContext(Dispatchers.Main) {

                    when (exoPlayerState.value) {
                        PlayerState.PLAYING -> {
                            sendPaywallEvent(NamiPaywallAction.NAMI_VIDEO_STARTED, state.paywallVideoManager.getVideoMetadata())
                        }

                        PlayerState.ENDED -> {
                            sendPaywallEvent(NamiPaywallAction.NAMI_VIDEO_ENDED, state.paywallVideoManager.getVideoMetadata())
                        }

                        else -> {
                        }
                    }
                }
            }


            // Keyed on the whole state, so it reruns on every emission; the flag clears on the
            // first emission that has initial state, no button loader and at least one SKU.
            LaunchedEffect(state) {
                state.initialState?.let {

                    withContext(Dispatchers.Main) {
                        if (!state.showButtonLoader && state.skus.isNotEmpty()) {
                            fontsLoadFlag.value = false
                        }
                    }
                }
            }


            // Observed once, from the first composition on.
            if (Nami.isInitialized()) LaunchedEffect(Unit) {
                // Registered with the activity as lifecycle owner, so updates arrive only while it
                // is started and the observer is removed on destroy. When getSkus returns null
                // nothing is set; groups are derived from the mapped SKUs only when those exist.
                Nami.refs.productsLiveData.observe(this@ComponentPaywallBaseActivity) { products ->
                    viewModel.getSkus(products)?.let {
                        viewModel.setSkus(it)
                        viewModel.getSkuGroups(it)?.let { skuGroups ->
                            viewModel.setSkuGroups(skuGroups)
                        }
                    }
                }
            }

            // The progress view is always drawn first; the paywall, when drawn, is a later child
            // of the Box and so covers it.
            Box(
                modifier = Modifier,
                contentAlignment = Alignment.TopStart
            ) {
                // This will only render the progressBar
                renderProgressView(state.initialState, state.skus, state.skuMenus)


                // All three must hold: a template exists, the loading flag has cleared, and the
                // store reports fonts loaded. Any failing keeps only the progress view on screen.
                if (state.paywall?.template != null && !fontsLoadFlag.value && fontsLoadedState) {
                    // Example: a template with paywallPages and an initial currentPage of a page
                    // route starts the NavHost on that route; if either is null the template is
                    // drawn as one screen without navigation.
                    if (state.paywall!!.template!!.paywallPages != null && state.initialState?.currentPage != null) {
                        // The controller is remembered across recompositions, and the field is
                        // reassigned each time so dismissPaywall always sees the live one.
                        val controller = rememberNavController()
                        navController = controller
                        NavHost(
                            navController = controller,
                            startDestination = state.initialState!!.currentPage!!,
                            builder = NavGraphPagesBuilder(state, this@ComponentPaywallBaseActivity, isLeanback, controller)
                        )
                    } else {
                        state.paywall!!.template!!.let {
                            renderPaywallScreen(
                                it,
                                state.skus,
                                state.skuMenus,
                                state.initialState,
                                isLeanback,
                                paywallPlayerManager = state.paywallVideoManager,
                                fonts = state.paywall!!.fonts
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * When finishing, releaseResources may already have run in onPause; its second run finds the
     * cache and the restore callback already null, so neither is touched again.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (this.isFinishing) {
            releaseResources()
            viewModel.stateFlow.value.paywallVideoManager.release()
        }
        NamiLog.debug("ComponentPaywallActivity onDestroy")
    }

    /**
     * A finishing activity releases here rather than waiting for onDestroy, so the active flag and
     * the video player are cleared as soon as the screen leaves.
     */
    override fun onPause() {
        super.onPause()
        NamiLog.debug("ComponentPaywallActivity onPause")
        if (this.isFinishing) {
            releaseResources()
            viewModel.stateFlow.value.paywallVideoManager.release()
        }
    }

    /**
     * Rebuilds the paywall from the campaign manager's list by id, may raise it into the store
     * state, then starts the paywall in the view model with a show event.
     */
    override fun onResume() {
        super.onResume()

        // Only landscape maps to landscape here; any other value, including undefined, reports
        // portrait.
        val orientation = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"

        NamiLog.debug("ComponentPaywallActivity onResume")
        val apiPaywall = NamiCampaignManager.allPaywalls().find { it.id == paywallId }
        val skuGroups = apiPaywall?.let { with(PaywallConverter) { it.fetchSkuGroups() } }
        // Both the API paywall and its SKU groups must exist; either missing leaves newPaywall
        // null and skips the foreground raise.
        val newPaywall = if (apiPaywall != null && skuGroups != null) {
            PaywallConverter.toNamiPaywall(apiPaywall, skuGroups)
        } else {
            null
        }

        // A paywall raised while in the background is shown once the activity is in the foreground
        if (newPaywall != null && skuGroups != null && StoreState.currentPaywall == null) {
            val converterType: ConversionType? = campaignEventType?.let { ConversionType.valueOf(it) }
            StoreState.setForegroundPaywall(
                skuGroups,
                newPaywall,
                converterType,
                campaignEventUrl,
                "Raising Nami Component Paywall on foreground!"
            )
        }

        // Applies the manager's loading setting on every resume.
        viewModel.setLoading(NamiPaywallManager.showLoadingIndicator)

        // Only component paywalls start here; any other paywall type in the store state, or none,
        // skips the show event and onPaywallStart.
        val paywall = StoreState.currentPaywall as? NamiComponentPaywall
        paywall?.let {
            // Create paywall campaign action event and update controller.
            NamiPaywallEvent(
                NamiPaywallAction.NAMI_SHOW_PAYWALL,
                campaignId,
                campaignName,
                campaignType,
                campaignLabel,
                campaignUrl,
                paywallId,
                paywallName,
                segmentId = segment,
                externalSegmentId = externalSegment,
                timeSpentOnPaywall = viewModel.getElapsedSeconds()
            ).run {
                // Receives device type, the show event, the night-mode flag (uiMode masked to the
                // night bits equal to YES), the consumer attributes and the orientation string
                // computed above.
                viewModel.onPaywallStart(
                    it,
                    AmazonDeviceChecker.isAmazonDevice(this@ComponentPaywallBaseActivity),
                    this,
                    resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES,
                    consumerAttributes,
                    orientation,
                    campaignId,
                    campaignLabel
                )
            }
        }
    }

    override fun onRestart() {
        super.onRestart()
        NamiLog.debug("ComponentPaywallActivity onRestart")
    }

    override fun onStop() {
        super.onStop()
        NamiLog.debug("ComponentPaywallActivity onStop")
    }

    /**
     * Called only for configuration changes the activity handles itself; otherwise the activity is
     * recreated and onResume reports the orientation instead.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val orientation = (when (newConfig.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> "landscape"
            Configuration.ORIENTATION_PORTRAIT -> "portrait"
            else -> "portrait"
        })

        // Square and undefined orientations are reported as portrait, matching onResume.
        viewModel.updateOrientation(orientation)
        viewModel.updateDarkModeIfNeeded(resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES)
    }




    /**
     * Draws the background component full size and then a second full-size Box over it carrying
     * the overlay color, so the overlay dims or tints the background only, not header, content or
     * footer drawn later.
     */
    @Composable
    private fun renderBackground(
        isLeanback: Boolean,
        component: BasePaywallComponent?,
        state: InitialState?,
        paywallPlayerManager: VideoPaywallPlayer,
        skus: List<NamiSKU>,
        skuMenus: List<SkuMenu>,
        attributes: Map<String, Map<String, Any>>?,
        fonts: Map<String, CustomFont>?,
        showButtonLoader: Boolean
    ) {

        Box(
            modifier = Modifier
                .fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {

            // A null component draws nothing, but the overlay layer below is still added.
            component?.let {
                ConditionalModifiers.renderComponent(
                    isLeanback, it, null, skus, skuMenus, attributes, state, launchContext, backPressHandler, null, null,
                    customFonts = fonts, paywallPlayerManager = paywallPlayerManager
                )
            }

            // The raw overlay value is a template expanded against the SKUs, menus, initial state
            // and launch context before parsing, so it can depend on the selected product.
            val overlayColor = component?.let { bgComp ->
                bgComp.overlayColor?.let { rawColor ->
                    rawColor.expandTemplate(null, skus, null, state, launchContext, skuMenus = skuMenus)
                }
            }

            // The parser may yield a Color, a LinearGradientBrush or a Brush, and the matching
            // modifier is applied. Any other result, including none, leaves the overlay transparent.
            val parsedColor = parseBackground(overlayColor)

            // Overlay layer for dimming/tinting
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .applyIf(condition = parsedColor is Color) {
                        ColorBackgroundModifier(parsedColor as Color)
                    }
                    .applyIf(condition = parsedColor is LinearGradientBrush) {
                        GradientBackgroundModifier(parsedColor as LinearGradientBrush)
                    }
                    .applyIf(condition = parsedColor is Brush && parsedColor !is LinearGradientBrush) {
                        BrushBackgroundModifier(parsedColor as Brush)
                    }
            )

        }

    }

    @Composable
    fun renderContent(
        isLeanback: Boolean,
        component: BasePaywallComponent?,
        state: InitialState?,
        paywallPlayerManager: VideoPaywallPlayer,
        skus: List<NamiSKU>,
        skuMenus: List<SkuMenu>,
        attributes: Map<String, Map<String, Any>>?,
        fonts: Map<String, CustomFont>?,
        showButtonLoader: Boolean
    ) {
        // The constraints scope lets the content size itself to the space the Column leaves it;
        // the content is one item of a lazy column, which scrolls.
        BoxWithConstraints {
            // A null component leaves the list empty; the Column still reserves the weighted space
            // for it.
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                component?.let {
                    item {
                        ConditionalModifiers.renderComponent(
                            isLeanback, it, null, skus, skuMenus, attributes, state, launchContext, backPressHandler, null, null,
                            customFonts = fonts, paywallPlayerManager = paywallPlayerManager
                        )
                    }
                }
            }
        }
    }

    @Composable
    private fun renderHeader(
        isLeanback: Boolean,
        components: List<BasePaywallComponent>?,
        skus: List<NamiSKU>,
        skuMenus: List<SkuMenu>,
        attributes: Map<String, Map<String, Any>>?,
        state: InitialState?,
        showButtonLoader: Boolean,
        fonts: Map<String, CustomFont>?
    ) {

        // Returning before the Row means an empty header takes no height in the Column.
        if (components.isNullOrEmpty()) {
            return
        }
        // The Row receives the list returned by this resolution against SKUs, initial state,
        // launch context and menus, not the raw template list.
        val processedComponents: List<BasePaywallComponent> = UiUtils.resolveConditionalComponents(
            components = components,
            skus = skus,
            initialState = state,
            launchContext = launchContext,
            skuMenus = skuMenus
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {

            // wrapHorizontalChild gets the whole resolved list alongside each child, so sizing can
            // depend on its siblings.
            processedComponents.map { component ->

                UiUtils.wrapHorizontalChild(this, component, processedComponents) {
                    ConditionalModifiers.renderComponent(
                        isLeanback, component, null, skus, skuMenus, attributes, state, launchContext, backPressHandler, null, null,
                        customFonts = fonts
                    )
                }
            }
        }
    }

    @Composable
    private fun renderFooter(
        isLeanback: Boolean,
        components: List<BasePaywallComponent>?,
        skus: List<NamiSKU>,
        skuMenus: List<SkuMenu>,
        attributes: Map<String, Map<String, Any>>?,
        state: InitialState?,
        showButtonLoader: Boolean,
        fonts: Map<String, CustomFont>?
    ) {
        // An empty footer adds nothing, leaving the weighted content to reach the bottom.
        if (components.isNullOrEmpty()) {
            return
        }

        // Unlike the header, the footer passes the raw component list with no conditional
        // resolution, and children align to the top rather than centered.
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            components.map { component ->
                UiUtils.wrapHorizontalChild(this, component, components) {
                    ConditionalModifiers.renderComponent(
                        isLeanback, component, null, skus, skuMenus, attributes, state, launchContext, backPressHandler, null, null,
                        customFonts = fonts
                    )
                }
            }
        }
    }

    /**
     * Lays out one screen from either the template (currentPage null) or a page, and stacks
     * progress view, background, and a header–content–footer column.
     */
    @Composable
    internal fun renderPaywallScreen(
        template: Template,
        skus: List<NamiSKU>,
        skuMenus: List<SkuMenu>,
        state: InitialState?,
        isLeanback: Boolean,
        navHostController: NavHostController? = null,
        currentPage: PaywallPage? = null,
        paywallPlayerManager: VideoPaywallPlayer,
        fonts: Map<String, CustomFont>?
    ) {
        // Only entries whose values are maps are kept; for example, contexts {"a": {...}, "b":
        // "x"} give attributes with key "a" only.
        val attributes = template.skuContexts?.filter { it.value is Map<*, *> }?.mapValues { it.value as Map<String, Any> }

        val paywallViewState = viewModel.stateFlow.collectAsState()
        val showButtonLoader = paywallViewState.value.showButtonLoader
        // A null route becomes the empty string so the effect below always has a stable key.
        val screenRoute = paywallViewState.value.screenToNavigate ?: ""
        // Local to this screen; while true the screen shows only the progress view.
        // ScreenNavigationEffect receives it and the back-stack effect below clears it.
        val fontsLoading = remember { mutableStateOf(false) }

        // Reruns whenever the view model asks for a different screen route.
        LaunchedEffect(screenRoute) {
            ScreenNavigationEffect(screenRoute, currentPage, this@ComponentPaywallBaseActivity, navHostController, fontsLoading)
                .invoke(this)
        }
        // Coming back to this page ends the navigation that left it.
        val currentEntry = navHostController?.let { it.currentBackStackEntryAsState().value }
        // Example: after navigating from page A to B and popping back, the top entry's route
        // equals A's route again, so A's flag is cleared and it draws its content instead of the
        // progress view.
        LaunchedEffect(currentEntry) {
            if (currentEntry != null && currentEntry.destination.route == currentPage?.route) fontsLoading.value = false
        }

        Box(
            modifier = Modifier,
            contentAlignment = Alignment.TopStart
        ) {

            // Drawn under the screen on every composition, so it shows through until the screen's
            // layers cover it.
            renderProgressView(state, skus, skuMenus)

            // Returns from the Box only, after the progress view has been added, leaving that as
            // the sole visible layer.
            if (fontsLoading.value) return@Box

            Box(
                modifier = Modifier
                    .fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // Render background
                renderBackground(
                    isLeanback = isLeanback,
                    component = if (currentPage == null) template.backgroundContainer else currentPage.background,
                    state = state,
                    paywallPlayerManager = paywallPlayerManager,
                    skus = skus,
                    skuMenus = skuMenus,
                    attributes = attributes,
                    fonts = fonts,
                    showButtonLoader = showButtonLoader
                )

                // Header and footer take their natural height; the weighted Box gives the content
                // all height left between them.
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {

                    renderHeader(
                        isLeanback = isLeanback,
                        components = if (currentPage == null) template.header else currentPage.header,
                        skus = skus,
                        skuMenus = skuMenus,
                        attributes = attributes,
                        state = state,
                        showButtonLoader = showButtonLoader,
                        fonts = fonts
                    )

                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        contentAlignment = Alignment.TopStart
                    ) {
                        renderContent(
                            isLeanback = isLeanback,
                            component = if (currentPage == null) template.contentContainer else currentPage.content,
                            state = state,
                            paywallPlayerManager = paywallPlayerManager,
                            skus = skus,
                            skuMenus = skuMenus,
                            attributes = attributes,
                            fonts = fonts,
                            showButtonLoader = showButtonLoader
                        )
                    }

                    renderFooter(
                        isLeanback = isLeanback,
                        components = if (currentPage == null) template.footer else currentPage.footer,
                        skus = skus,
                        skuMenus = skuMenus,
                        attributes = attributes,
                        state = state,
                        showButtonLoader = showButtonLoader,
                        fonts = fonts
                    )

                }
            }
        }
    }

    /**
     * Fills the space behind a centered 32 dp spinner; the two background conditions are
     * complements, so exactly one background applies.
     */
    @Composable
    internal fun renderProgressView(
        state: InitialState?,
        skus: List<NamiSKU>,
        skuMenus: List<SkuMenu>
    ) {
        val backgroundTemplate = state?.loadingBackgroundColor
        val contentTemplate = state?.loadingIndicatorColor

        Box(
            modifier = Modifier.fillMaxSize()
                .applyIf(condition = backgroundTemplate != null) {
                    // The modifier receives state, SKUs and menus, so the loading background can
                    // itself be a template.
                    ProgressBackgroundModifier(state, skus, this@ComponentPaywallBaseActivity, skuMenus)
                }
                .applyIf(condition = state?.loadingBackgroundColor == null) {
                    BlackBackgroundModifier
                },
            contentAlignment = Alignment.Center
        ) {

            // resolve the indicator color template
            val resolvedTemplate = contentTemplate?.let { rawColor ->
                val expanded = rawColor.expandTemplate(null, skus, null, state, launchContext, skuMenus = skuMenus)
                // A gradient or any non-Color result falls back to dark gray below, since the
                // indicator takes only a solid color.
                parseBackground(expanded)
            }

            // if it’s a simple Color, use it directly; otherwise fall back:
            val indicatorColor: Color = (resolvedTemplate as? Color) ?: Color.DarkGray

            CircularProgressIndicator(
                modifier = Modifier
                    .progressSemantics()
                    .size(32.dp),
                color = indicatorColor
            )
        }
    }


    /**
     * Called by all back paths. It keeps video playing, restores the previous SKU group, reports
     * video end, then either steps back one page or closes the paywall.
     */
    private fun dismissPaywall() {
        val pages = viewModel.stateFlow.value.paywall?.template?.paywallPages
        // Read before any pop, so the page change event names the page being left.
        val currentRoute: String? = navController?.currentBackStackEntry?.destination?.route

        val paywallVideoPlayer = viewModel.stateFlow.value.paywallVideoManager

        // Set before navigation so a page change or close does not stop playback through this
        // path.
        paywallVideoPlayer.keepPlaying = true

        // Restore the SKU group that was active before a menu was opened
        viewModel.stateFlow.value.previousGroupId?.let { sourceGroupId ->

            val skusObject = viewModel.getSkusForGroup(sourceGroupId)
            // Example: opening a menu from group "g1" stores it as previousGroupId; going back
            // sets currentGroupId to "g1" and swaps in that group's SKUs.
            viewModel.updateState {
                it.copy(initialState = it.initialState?.copy(currentGroupId = sourceGroupId), skus = skusObject)
            }
        }

        // If a video is being tracked, send a video ended event
        sendPaywallEvent(NamiPaywallAction.NAMI_VIDEO_ENDED, paywallVideoPlayer.getVideoMetadata())

        val firstPageId = pages?.first()?.id
        // With pages, any route other than the first page goes back a page and reports the page
        // change, and the paywall stays open. With no pages and no NavHost, both sides are null
        // and the close path runs. When pages is non-null it must be non-empty, because first()
        // throws on an empty list.
        if (currentRoute != firstPageId) {
            navController?.popBackStack()

            // The component field is null; only the route of the page being left is reported.
            val componentChange = NamiPaywallComponentChange(null, currentRoute)

            NamiPaywallEvent(
                NamiPaywallAction.NAMI_PAGE_CHANGE,
                campaignId,
                campaignName,
                campaignType,
                campaignLabel,
                campaignUrl,
                paywallId,
                paywallName,
                componentChange,
                segmentId = segment,
                externalSegmentId = externalSegment,
                timeSpentOnPaywall = viewModel.getElapsedSeconds()
            ).run {
                PaywallConverter.onPaywallEvent?.invoke(this)
            }
            // Returning here keeps the activity open and skips the close event.
            return
        }

        // Trigger paywall-specific logic
        if (PaywallConverter.onPaywallShown != null) {
            PaywallConverter.onPaywallShown?.invoke(this)
        } else {
            finish()
            PaywallConverter.isPaywallActive = false
        }

        // The close event includes the SKUs on screen, unlike video and purchase events, which
        // send none.
        val currentSkus = viewModel.stateFlow.value?.skus

        // Sent whichever branch above ran, including when a callback handles the close.
        NamiPaywallEvent(
            NamiPaywallAction.NAMI_CLOSE_PAYWALL,
            campaignId,
            campaignName,
            campaignType,
            campaignLabel,
            campaignUrl,
            paywallId,
            paywallName,
            segmentId = segment,
            externalSegmentId = externalSegment,
            skus = currentSkus,
            timeSpentOnPaywall = viewModel.getElapsedSeconds()
        ).run {
            PaywallConverter.onPaywallEvent?.invoke(this)
        }
    }


    /**
     * Builds an event from the intent's campaign fields and the view model's elapsed time and
     * gives it to the registered event callback, if any.
     */
    internal fun sendPaywallEvent(
        action: NamiPaywallAction,
        metadata: NamiPaywallEventVideoMetadata? = null
    ) {
        val paywallVideoPlayer = viewModel.stateFlow.value.paywallVideoManager

        // If we have no video or the video is idle, there is no video playing or video to track
        if (paywallVideoPlayer.videoUrl.isEmpty() || paywallVideoPlayer.playbackState.value == PlayerState.IDLE) {
            return
        }


        NamiPaywallEvent(
            action,
            campaignId,
            campaignName,
            campaignType,
            campaignLabel,
            campaignUrl,
            paywallId,
            paywallName,
            segmentId = segment,
            externalSegmentId = externalSegment,
            skus = null,
            videoMetadata = metadata,
            timeSpentOnPaywall = viewModel.getElapsedSeconds()
        ).run {
            PaywallConverter.onPaywallEvent?.invoke(this)
        }
    }

    /**
     * Clears the active flag, releases and drops the shared video cache, and completes any pending
     * restore callback with true before clearing it so it runs at most once.
     */
    private fun releaseResources() {
        PaywallConverter.isPaywallActive = false
        // Release the video cache
        ComponentPaywallActivity.CacheHolder.cache?.release()
        ComponentPaywallActivity.CacheHolder.cache = null
        PaywallConverter.onRestoreResult?.invoke(true)
        PaywallConverter.onRestoreResult = null
    }

    /**
     * A registered handler gets the activity and owns the whole restore. Without one, third-party
     * transaction configs do nothing, and all others open the store's subscriptions page with an
     * ACTION_VIEW intent.
     */
    internal fun restorePurchases() {
        val restoreHandler = PaywallConverter.onPaywallDismissed

        if (restoreHandler == null) {
            // If we have third party transactions, we want to always use the developer callback
            if (StoreState.appConfig.configHasCapability(Capability.THIRD_PARTY_TRANSACTIONS)) {
                return
            }
            NamiLog.warn("NamiPaywallManager.registerRestoreHandler is not registered, so restore option on the paywall will use default behavior.")
            when {
                packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                        (Nami.isInitialized() && AmazonDeviceChecker.isAmazonDevice(Nami.refs.context)) -> {
                    val intent = Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("https://play.google.com/store/account/subscriptions"))
                    startActivity(intent)
                }
                else -> {
                    val intent = Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("https://play.google.com/store/account/subscriptions"))
                    startActivity(intent)
                }
            }
            return
        }

        restoreHandler.invoke(this)
    }

    /**
     * Turns the loader on, then either hands the SKU to the registered third-party handler or
     * starts a store purchase whose result comes back through PurchaseCompleteHandler.
     */
    internal fun purchaseSku(sku: NamiSKU) {

        // Start the loading indicator
        viewModel.setLoading(true)
        if (StoreState.appConfig.configHasCapability(Capability.THIRD_PARTY_TRANSACTIONS)) {

            // With third-party transactions and no handler registered, only a warning is logged
            // and no purchase starts.
            if (PaywallConverter.onSkuPurchased == null) {
                NamiLog.warn("In order for Nami to hand off the purchase so the transaction can be handled by, you must register a NamiBuySkuHandler callbackwith NamiPaywallManager.registerBuySkuHandler.")
            } else {
                NamiLog.info("Handing off purchase for processing by developer skuId=${sku.skuId} promoId=${sku.promoId}")
                NamiPaywallManager.activateLoadingIndicator()
                PaywallConverter.onSkuPurchased?.invoke(this, sku)
            }
            return
        }
        // Recorded before buySKU so the purchase manager can tie the result to this SKU.
        NamiPurchaseManager.latestPurchaseAttemptSku = sku

        NamiLog.info("Attempting purchase for skuId=${sku.skuId} promoId=${sku.promoId}")
        NamiPurchaseManager.buySKU(
            this,
            sku.skuId,
            sku.promoId,
            PurchaseCompleteHandler(this)
        )
    }

    /**
     * This is the legacy back path (the system's, for an app that has not opted in to back
     * callbacks). It goes through dismissPaywall alone, which goes back a page or closes the
     * screen; the superclass would also finish it on a later page.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        NamiLog.debug("ComponentPaywallActivity - onBackPressed (deprecated)")
        dismissPaywall()
    }

    /**
     * Holds the activity for the duration of the purchase; results are moved to the main thread
     * because they finish the activity and read its view model.
     */
    private class PurchaseCompleteHandler(
        private val activity: ComponentPaywallBaseActivity
    ) : NamiPurchaseManager.NamiPurchaseHandler {
        override fun onPurchaseComplete(result: NamiPurchaseResponse) {
            // Dispatchers.Main posts to the UI thread whatever thread the purchase manager calls
            // back on.
            CoroutineScope(Dispatchers.Main).launch {

                when (result) {
                    is NamiPurchaseResponse.Purchased -> {
                        activity.sendPaywallEvent(NamiPaywallAction.NAMI_PURCHASE_SUCCESS)
                        // The success event is sent before finish, while the activity and its view
                        // model state are still current.
                        activity.finish()
                        // Then the campaign's conversion: its deep link, or its in-app page or video.
                        activity.consumeConversion()
                    }

                    // A canceled purchase sends no event and leaves the paywall open.
                    NamiPurchaseResponse.PurchaseCanceled -> {
                    }

                    // Group switch, pending and error results all report the same failure action
                    // and leave the paywall open.
                    NamiPurchaseResponse.PurchaseGroupSwitchRequired -> {
                        activity.sendPaywallEvent(NamiPaywallAction.NAMI_PURCHASE_FAILED)
                    }
                    NamiPurchaseResponse.PurchasePending -> {
                        activity.sendPaywallEvent(NamiPaywallAction.NAMI_PURCHASE_FAILED)
                    }

                    is NamiPurchaseResponse.Error -> {
                        activity.sendPaywallEvent(NamiPaywallAction.NAMI_PURCHASE_FAILED)
                    }
                }
            }
        }
    }
}
