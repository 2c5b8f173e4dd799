/*
 * Builds and holds the SDK's internal object graph from one NamiConfiguration: settings, device
 * info, an OkHttp and Retrofit client for NamiApi, a Moshi instance, a preferences store, a Room
 * database, repositories and use cases. Nearly every member is a Kotlin Lazy, so an object is
 * built on its first .value, and its dependencies are resolved through the other lazies in the
 * order its initializer reads them. Resolving domainUseCases, for example, first builds device
 * info, the HTTP service, the store and the engagement tracker. The app id, language, settings,
 * provisional grant TTL and device-support flag are read eagerly at construction instead.
 * MoshiFactory supplies the JSON adapters shared by the HTTP client, the preferences store and the
 * initial-config parser.
 */
package com.mirivan.internal

import androidx.lifecycle.MutableLiveData
import androidx.room.Room
import com.mirivan.NamiConfiguration
import com.mirivan.api.HeaderInterceptor
import com.mirivan.api.NamiApi
import com.mirivan.api.model.ComponentPaywall
import com.mirivan.api.model.Paywall
import com.mirivan.api.model.Paywall2
import com.mirivan.api.model.PaywallStatus
import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.api.model.component.ButtonComponent
import com.mirivan.api.model.component.CarouselContainerComponent
import com.mirivan.api.model.component.CollapsibleContainerComponent
import com.mirivan.api.model.component.ConditionComponent
import com.mirivan.api.model.component.ContainerComponent
import com.mirivan.api.model.component.ImageComponent
import com.mirivan.api.model.component.PlayPauseButtonComponent
import com.mirivan.api.model.component.ProductContainerComponent
import com.mirivan.api.model.component.ResponsiveGridComponent
import com.mirivan.api.model.component.SegmentPickerComponent
import com.mirivan.api.model.component.SpacerComponent
import com.mirivan.api.model.component.StackComponent
import com.mirivan.api.model.component.SvgImageComponent
import com.mirivan.api.model.component.SymbolComponent
import com.mirivan.api.model.component.TextComponent
import com.mirivan.api.model.component.TextListComponent
import com.mirivan.api.model.component.UnsupportedComponent
import com.mirivan.api.model.component.VideoComponent
import com.mirivan.api.model.component.VolumeButtonComponent
import com.mirivan.api.model.component.custom.AnchorPosition
import com.mirivan.api.model.component.custom.ComponentType
import com.mirivan.api.model.component.custom.ConditionOperator
import com.mirivan.api.model.component.custom.ContentAlignment
import com.mirivan.api.model.component.custom.Corner
import com.mirivan.api.model.component.custom.Edge
import com.mirivan.api.model.component.custom.ImageFit
import com.mirivan.api.model.component.custom.Orientation
import com.mirivan.api.model.component.custom.PaywallAction
import com.mirivan.api.model.component.custom.SelectionMode
import com.mirivan.api.model.deviceType
import com.mirivan.customer.usecase.DeleteUserUseCase
import com.mirivan.customer.usecase.DeleteUserWithUuidUseCase
import com.mirivan.customer.usecase.LinkCustomerJourneyUseCase
import com.mirivan.customer.usecase.LoginUserUseCase
import com.mirivan.customer.usecase.LoginUserWithUuidUseCase
import com.mirivan.customer.usecase.LogoutUserUseCase
import com.mirivan.customer.usecase.RegisterUserUseCase
import com.mirivan.customer.usecase.ResetCustomerJourneyUseCase
import com.mirivan.domain.usecases.PostDeviceUseCase
import com.mirivan.domain.usecases.ProductUseCases
import com.mirivan.event.ProductLoadEvent
import com.mirivan.paywall.model.PAYWALL_TYPE_COMPONENT
import com.mirivan.paywall.model.PAYWALL_TYPE_CREATOR
import com.mirivan.paywall.model.PAYWALL_TYPE_LINKED
import com.mirivan.rfv.EngagementTracker
import com.mirivan.store.NamiDatabase
import com.mirivan.store.PreferencesStore
import com.mirivan.store.StoreApi
import com.mirivan.store.repository.ActiveEntitlementRepository
import com.mirivan.store.repository.AppConfigRepository
import com.mirivan.store.repository.CampaignRuleRepository
import com.mirivan.store.repository.CustomerJourneyRepository
import com.mirivan.store.repository.DeviceRepository
import com.mirivan.store.repository.PaywallRepository
import com.mirivan.store.repository.PurchaseRepository
import com.mirivan.store.repository.SkuRepository
import com.mirivan.util.DeviceInfo
import com.mirivan.util.DeviceSupport
import com.mirivan.util.InitialConfig
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.EnumJsonAdapter
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * A storehouse of references for the SDK's internal entities, each created lazily
 * to keep strict control over the construction order.
 */
@Suppress("EnumValuesSoftDeprecate", "JoinDeclarationAndAssignment")
internal class NamiContext(namiConfiguration: NamiConfiguration) {

    /**
     * Set once in init from the configuration; getAppId returns it, and the device, product and
     * sync objects receive it.
     */
    internal val appPlatformId: String
    /**
     * The application context, not whatever context the configuration holds, so this long-lived
     * object keeps no reference to an Activity.
     */
    private val appContext = namiConfiguration.context.applicationContext
    /**
     * Set in init, either from the configured language's code or from the device locale.
     */
    internal val languageCode: String
    /** The language as a tag for Locale.forLanguageTag: the same code. */
    internal val languageTag: String get() = languageCode

    // Config Accessors
    val configuration = lazy { namiConfiguration }
    /**
     * Built eagerly at construction, unlike the lazies, because deviceInfo, namiService,
     * platformName and environmentName read it.
     */
    val settings = ConfigSettings(namiConfiguration)

    // Engineering Accessors
    val deviceInfo = lazy {
        // environmentName() is evaluated once, on first access; a missing extended platform or
        // version is passed as an empty string, not null.
        DeviceInfo.DeviceInfoFactory.create(
            appContext,
            environmentName(),
            settings.extendedPlatform ?: "",
            settings.extendedPlatformVersion ?: ""
        )
    }

    /**
     * Parses settingsList itself rather than reading settings, so the headers and deviceInfo draw
     * on separate sources for the extended platform fields.
     */
    val interceptor = lazy {
        // The resulting map goes to HeaderInterceptor in full, not just the two keys read below.
        val extendedClientOverrides =
            NamiLaunchOptions.parseExtendedClientInfo(namiConfiguration.settingsList)

        // The cast assumes string values; a null or absent key gives null.
        val extendedPlatform = extendedClientOverrides["extended-platform"] as String?
        val extendedPlatformVersion = extendedClientOverrides["extended-platform-version"] as String?

        if (extendedPlatform != null && extendedPlatformVersion != null) {
            // Logged only when both name and version are present; a single field is passed on to
            // the headers without a log line.
            NamiLog.instance.debug("Nami SDK extended platform info\n\tName: $extendedPlatform\n\tVersion: $extendedPlatformVersion")
        }

        // Receives the application context and every parsed override.
        HeaderInterceptor.HeaderInterceptorFactory.create(appContext, extendedClientOverrides)
    }

    /**
     * A single Moshi instance shared by the store, the Retrofit converter and initialConfig, so
     * all three decode with the same adapters.
     */
    val moshi = lazy { MoshiFactory.createMoshi() }

    /**
     * Receives namiConfiguration.context as given rather than appContext.
     */
    val store: Lazy<StoreApi> = lazy { PreferencesStore(namiConfiguration.context, moshi.value) }

    /**
     * Resolving this builds the interceptor and Moshi first; every repository and DeviceSync reach
     * the network through the one NamiApi proxy built here.
     */
    val namiService: Lazy<NamiApi> = lazy {
        // Retrofit.baseUrl throws if this isn't a valid HTTP URL or if its path doesn't end in a
        // slash, and that throw surfaces on first access of namiService.
        val baseUrl = settings.apiHost

        // Only one server request at a time.
        val dispatcher = Dispatcher().apply {
            // OkHttp's Dispatcher limits only calls run asynchronously through enqueue, which
            // Retrofit uses for suspend and Callback calls; calls made with execute are not
            // limited by it.
            maxRequests = 1
            maxRequestsPerHost = 1
        }

        // Connect and read timeouts are 30 seconds each; the write and call timeouts keep OkHttp's
        // defaults.
        val httpClient: OkHttpClient = OkHttpClient.Builder()
            .dispatcher(dispatcher)
            .addInterceptor(interceptor.value)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        // Forces the shared Moshi instance before the builder chain reads it.
        val moshiLocal = moshi.value
        // Converter factories are tried in the order added, so Scalars claims String and primitive
        // bodies as plain text before Moshi would encode them as JSON.
        val retrofit: Retrofit = Retrofit.Builder()
            .client(httpClient)
            .baseUrl(baseUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(MoshiConverterFactory.create(moshiLocal))
            .build()
        // Returns a proxy for the interface, held by this lazy for the life of the context.
        retrofit.create(NamiApi::class.java)
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order. The initializers
     * above only wrap lazies, store namiConfiguration or build settings, so none of them reads
     * appPlatformId or languageCode before this block assigns them.
     */
    init {
        this.appPlatformId = namiConfiguration.appPlatformId
        // With no configured language and a device locale of en_US, getDefault().language gives
        // "en".
        this.languageCode = namiConfiguration.namiLanguageCode?.code ?: Locale.getDefault().language

    }

    /**
     * Persistence
     */
    private val database = lazy {
        // Room opens the file only on first database use, not at build. Only the 1-to-2 migration
        // is registered, and no destructive fallback is set.
        Room.databaseBuilder(
            appContext.applicationContext,
            NamiDatabase::class.java,
            "nami_database"
        )
            .addMigrations(Migrations.migration1To2)
            .build()
    }

    /**
     * Starts false; nothing in this class sets it.
     */
    internal var enabled: Boolean = false

    /**
     * The application context held as appContext.
     */
    val context: android.content.Context get() = appContext

    fun getAppId(): String = appPlatformId

    /**
     * Resolving this forces the whole repository chain: the store, namiService and domainUseCases.
     */
    internal fun getCampaignManager() = campaignRuleRepository.value

    /**
     * Returns purchaseRepository, which holds a PaywallRepository.
     */
    internal fun getPaywallManager() = purchaseRepository.value

    /** Whether SKUs the store doesn't know may still be offered (bypass-store mode). */
    internal fun allowsNonStoreSkus(): Boolean = settings.bypassStore

    /** True once billing has answered and the startup data is loading. */
    internal var isReady: Boolean = false

    /**
     * Exposed as a plain field without accessors; unavailableValue combines it with
     * hasProductErrorStates.
     */
    @JvmField
    internal var productsFailedToLoad: Boolean = false

    /** Whether the store's product details are loaded (and not being loaded again). */
    internal var productsLoaded: Boolean = false

    /** The store's product details as each load brings them, for the paywall screen's SKUs. */
    internal val productsLiveData = MutableLiveData<List<com.android.billingclient.api.ProductDetails>>()

    /** A SKU's smart-text value "unavailable": the store's products failed to load, where the
     *  launch option paywallProductErrorStates asks for such states. */
    internal val unavailableValue: Boolean get() = hasProductErrorStates() && productsFailedToLoad

    /**
     * Core use cases
     */

    val engagementTracker = lazy { EngagementTracker(this, database.value) }

    /**
     * Most repositories depend on this, so resolving any of them also builds the HTTP client, the
     * preferences store, the device info and, through engagementTracker, the Room database. Kotlin's
     * default lazy is synchronized, so each of these is built once even under concurrent first
     * access.
     */
    val domainUseCases = lazy {
        // deviceInfo, namiService, store and engagementTracker are resolved in argument order, and
        // engagementTracker in turn opens the Room database lazy.
        PostDeviceUseCase(
            appPlatformId,
            deviceInfo.value,
            namiService.value,
            store.value,
            engagementTracker.value
        )
    }

    /**
     * Takes four repositories, each of which forces domainUseCases when first built.
     */
    val productUseCases = lazy {
        ProductUseCases(
            appPlatformId,
            campaignRuleRepository.value,
            purchaseRepository.value,
            subscriptionRepository.value,
            paywallRepository.value,
        )
    }

    /**
     * Gathers six repositories; deviceRepository is the one it leaves out.
     */
    val repositorySyncer = lazy {
        RepositorySyncer(
            configRepository.value,
            campaignRuleRepository.value,
            purchaseRepository.value,
            skuRepository.value,
            subscriptionRepository.value,
            paywallRepository.value
        )
    }

    /**
     * Holds a LinkCustomerJourneyUseCase over the shared deviceRepository and paywallRepository,
     * which is a CustomerJourneyRepository.
     */
    val customerAccountUseCase = lazy {
        LinkCustomerJourneyUseCase(deviceRepository.value, paywallRepository.value)
    }

    /**
     * Holds a ResetCustomerJourneyUseCase over the same two repositories.
     */
    val customerPurchaseUseCase = lazy {
        ResetCustomerJourneyUseCase(deviceRepository.value, paywallRepository.value)
    }

    /**
     * This lazy and the five after it each wrap a single use case over the one shared
     * deviceRepository; each field's use case is the class named in its initializer.
     */
    val customerLoginUseCase = lazy { LoginUserWithUuidUseCase(deviceRepository.value) }

    val customerLogoutUseCase = lazy { LoginUserUseCase(deviceRepository.value) }

    val customerUpdateUseCase = lazy { DeleteUserWithUuidUseCase(deviceRepository.value) }

    val customerRefreshUseCase = lazy { DeleteUserUseCase(deviceRepository.value) }

    val customerEntitlementUseCase = lazy { RegisterUserUseCase(deviceRepository.value) }

    val customerIdUseCase = lazy { LogoutUserUseCase(deviceRepository.value) }

    /**
     * Repositories, seeded with the initial config when one is provided
     */
    internal val initialConfig: Lazy<InitialConfig?> = lazy {
        // Gives null when no initial config string was supplied.
        namiConfiguration.initialConfig?.let {
            // lenient() accepts relaxed JSON, and nullSafe() turns a literal null into null.
            // Malformed input makes fromJson throw, and because a lazy keeps no failed result,
            // every later access retries and throws again.
            moshi.value.adapter(InitialConfig::class.java).nullSafe().lenient().fromJson(it)
        }
    }

    /**
     * Copied at construction from the configuration.
     */
    internal val provisionalGrantTtl = namiConfiguration.provisionalGrantTTL

    /**
     * Seeded only with the appConfig part of the initial config.
     */
    val configRepository = lazy {
        AppConfigRepository(
            store.value,
            namiService.value,
            domainUseCases.value,
            initialConfig.value?.appConfig
        )
    }

    val campaignRuleRepository = lazy {
        // deviceType(appContext) is computed once, when this repository is first built; the
        // repository is seeded with the campaigns part.
        CampaignRuleRepository(
            deviceType(appContext),
            store.value,
            namiService.value,
            domainUseCases.value,
            initialConfig.value?.campaigns
        )
    }

    /**
     * Holds a PaywallRepository seeded with the paywalls part; getPaywallManager returns it.
     */
    val purchaseRepository = lazy {
        PaywallRepository(
            store.value,
            namiService.value,
            domainUseCases.value,
            initialConfig.value?.paywalls
        )
    }

    /**
     * Seeded with the products part of the initial config.
     */
    val skuRepository = lazy {
        SkuRepository(
            store.value,
            namiService.value,
            domainUseCases.value,
            initialConfig.value?.products
        )
    }

    /**
     * Device, customer-journey and entitlement repositories receive no initial config seed.
     */
    val deviceRepository =
        lazy { DeviceRepository(store.value, namiService.value, domainUseCases.value) }

    /**
     * Holds a CustomerJourneyRepository, which the customer use cases and productUseCases share.
     */
    val paywallRepository =
        lazy { CustomerJourneyRepository(store.value, namiService.value, domainUseCases.value) }

    /**
     * Holds an ActiveEntitlementRepository and is shared by productUseCases and repositorySyncer.
     */
    val subscriptionRepository = lazy {
        ActiveEntitlementRepository(
            store.value,
            namiService.value,
            domainUseCases.value
        )
    }


    /**
     * Billing domain
     */

    val sessionRepository = lazy { PurchaseRepository(store.value, moshi.value) }

    /**
     * Forces nearly the whole graph: service, store, three repositories, engagementTracker and both
     * use-case groups.
     */
    val deviceSync = lazy {
        // Besides the three repositories passed directly, repositorySyncer brings in the campaign,
        // entitlement and customer-journey repositories, so only deviceRepository stays unbuilt.
        DeviceSync(
            appPlatformId,
            namiService.value,
            store.value,
            configRepository.value,
            purchaseRepository.value,
            skuRepository.value,
            engagementTracker.value,
            domainUseCases.value,
            repositorySyncer.value,
            appContext
        )
    }

    /**
     * Device Support
     */
    internal val supportedDevice: Boolean = DeviceSupport.isSupportedDevice(appContext)


    /**
     * Observability
     */
    @JvmField
    internal val eventLiveData = MutableLiveData<ProductLoadEvent>()

    /**
     * Utilities
     */
    internal fun platformName(): String {
        // The platform name is derived from the resolved platform type. Session starts and
        // purchase validations send it; deviceInfo sends the environment name instead.
        return PlatformCodes.nameFor(this.settings.resolvePlatformType())
    }

    /**
     * Resolved once for deviceInfo, at its first access.
     */
    internal fun environmentName(): String {
        // Maps the environment that settings resolves to its name.
        return EnvironmentNames.environmentName(this.settings.resolveEnvironment())
    }

    /**
     * Matches whole list entries, case-sensitively: ["paywallProductErrorStates"] gives true,
     * ["paywallProductErrorStates=true"] gives false, and a null settingsList gives false.
     */
    internal fun hasProductErrorStates(): Boolean {
        return this.configuration.value.settingsList?.contains("paywallProductErrorStates") ?: false
    }

    /**
     * Returns the one cached instance, building it on first call.
     */
    fun moshiInstance(): Moshi {
        return moshi.value
    }

    /**
     * The same PostDeviceUseCase held by domainUseCases; the first call builds its whole
     * dependency chain.
     */
    fun postDeviceUseCase(): PostDeviceUseCase {
        return domainUseCases.value
    }

    /**
     * Stateless; each createMoshi call builds a new Moshi, so NamiContext caches one instance
     * through its moshi lazy.
     */
    @Suppress("unused")
    internal object MoshiFactory {
        /**
         * Factories added with add are consulted in order before the two added with addLast, so
         * the enum and polymorphic adapters win over KotlinJsonAdapterFactory. The enum adapters
         * map unknown strings to their fallback (ALL for SelectionMode, UNSUPPORTED or UNDEFINED
         * for the others), and nullSafe lets a JSON null pass as null; PaywallStatus and
         * ComponentType lack that wrapper. Paywall2 has no default, while an unknown component
         * label yields the single UnsupportedComponent instance passed to withDefaultValue.
         */
        fun createMoshi(): Moshi = Moshi.Builder()
            .add(Date::class.java, Rfc3339DateJsonAdapter())
            .add(
                PaywallStatus::class.java,
                EnumJsonAdapter
                    .create(PaywallStatus::class.java)
                    .withUnknownFallback(PaywallStatus.UNDEFINED)
            )
            .add(
                ComponentType::class.java,
                EnumJsonAdapter
                    .create(ComponentType::class.java)
                    .withUnknownFallback(ComponentType.UNSUPPORTED)
            )
            .add(
                PaywallAction::class.java,
                EnumJsonAdapter
                    .create(PaywallAction::class.java)
                    .withUnknownFallback(PaywallAction.UNSUPPORTED)
                    .nullSafe()
            )
            .add(
                Orientation::class.java,
                EnumJsonAdapter
                    .create(Orientation::class.java)
                    .withUnknownFallback(Orientation.UNSUPPORTED)
                    .nullSafe()
            )
            .add(
                ContentAlignment::class.java,
                EnumJsonAdapter
                    .create(ContentAlignment::class.java)
                    .withUnknownFallback(ContentAlignment.UNSUPPORTED)
                    .nullSafe()
            )
            .add(
                AnchorPosition::class.java,
                EnumJsonAdapter
                    .create(AnchorPosition::class.java)
                    .withUnknownFallback(AnchorPosition.UNSUPPORTED)
                    .nullSafe()
            )
            .add(
                Corner::class.java,
                EnumJsonAdapter
                    .create(Corner::class.java)
                    .withUnknownFallback(Corner.UNSUPPORTED)
                    .nullSafe()
            )
            .add(
                ImageFit::class.java,
                EnumJsonAdapter
                    .create(ImageFit::class.java)
                    .withUnknownFallback(ImageFit.UNSUPPORTED)
                    .nullSafe()
            )
            .add(
                ConditionOperator::class.java,
                EnumJsonAdapter
                    .create(ConditionOperator::class.java)
                    .withUnknownFallback(ConditionOperator.UNSUPPORTED)
                    .nullSafe()
            )
            .add(
                PolymorphicJsonAdapterFactory
                    .of(Paywall2::class.java, "paywall_type")
                    .withSubtype(Paywall::class.java, PAYWALL_TYPE_CREATOR)
                    .withSubtype(Paywall::class.java, PAYWALL_TYPE_LINKED)
                    .withSubtype(ComponentPaywall::class.java, PAYWALL_TYPE_COMPONENT)
            )
            .add(SelectionMode::class.java,
                EnumJsonAdapter
                    .create(SelectionMode::class.java)
                    .withUnknownFallback(SelectionMode.ALL)
                    .nullSafe()
            )
            .add(
                Edge::class.java,
                EnumJsonAdapter
                    .create(Edge::class.java)
                    .withUnknownFallback(Edge.UNSUPPORTED)
                    .nullSafe()
            )
            .add(
                PolymorphicJsonAdapterFactory
                    .of(BasePaywallComponent::class.java, "component")
                    .withSubtype(TextComponent::class.java, "text")
                    .withSubtype(SpacerComponent::class.java, "spacer")
                    .withSubtype(ButtonComponent::class.java, "button")
                    .withSubtype(ContainerComponent::class.java, "container")
                    .withSubtype(ResponsiveGridComponent::class.java, "responsiveGrid")
                    .withSubtype(ImageComponent::class.java, "image")
                    .withSubtype(VideoComponent::class.java, "videoUrl")
                    .withSubtype(SvgImageComponent::class.java, "svgImage")
                    .withSubtype(SymbolComponent::class.java, "symbol")
                    .withSubtype(TextListComponent::class.java, "text-list")
                    .withSubtype(ProductContainerComponent::class.java, "productContainer")
                    .withSubtype(ConditionComponent::class.java, "condition")
                    .withSubtype(CarouselContainerComponent::class.java, "carouselContainer")
                    .withSubtype(StackComponent::class.java, "stack")
                    .withSubtype(SegmentPickerComponent::class.java, "segmentPicker")
                    .withSubtype(CollapsibleContainerComponent::class.java, "collapseContainer")
                    .withSubtype(PlayPauseButtonComponent::class.java, "playPauseButton")
                    .withSubtype(VolumeButtonComponent::class.java, "volumeButton")
                    .withSubtype(UnsupportedComponent::class.java, "")
                    .withDefaultValue(UnsupportedComponent())
            )
            .add(Adapters.factory)
            .add(ElementListAdapter.ElementListAdapterFactory)
            .addLast(KotlinJsonAdapterFactory())
            .addLast(LinkedHashMapAdapter())
            .build()
    }
}
