package com.mirivan.paywall.component

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.ProductDetails
import com.mirivan.Nami
import com.mirivan.api.model.PaywallStatus
import com.mirivan.api.model.component.custom.resolveTemplateValue
import com.mirivan.api.model.resolveProductGroups
import com.mirivan.billing.BillingManager
import com.mirivan.internal.AmazonProductsState
import com.mirivan.internal.NamiLog
import com.mirivan.internal.PaywallConverter
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.SkuGroupMapper
import com.mirivan.paywall.SkuMenu
import com.mirivan.paywall.model.NamiComponentPaywall
import com.mirivan.paywall.model.NamiPaywallEvent
import com.mirivan.paywall.model.PaywallLaunchContext
import com.mirivan.store.StoreState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel for component-driven paywall rendering.
 *
 * Holds all observable state via [StateFlow] and provides fetch/state-management methods.
 */
internal class PaywallViewModel : ViewModel() {

    /**
     * All writes below go through update on this flow, so each change is applied as a copy of the
     * latest value and one writer does not overwrite the fields set by another.
     */
    private val _state = MutableStateFlow(ComponentPaywallState())
    val stateFlow: StateFlow<ComponentPaywallState> = _state.asStateFlow()

    /** Direct mutable access for callers outside this class. */
    val state: MutableStateFlow<ComponentPaywallState> get() = _state

    /**
     * getSkusForGroup reads this list. The load worker replaces it first, and the asynchronous
     * store loads replace it again, so the SKUs shown can change once those loads finish.
     */
    var skuGroups: List<SkuMenu> = emptyList()

    /**
     * Time in milliseconds when the paywall load started; 0 when not set.
     */
    var loadStartTime: Long = 0L

    /** Seconds elapsed since paywall load started. */
    fun getElapsedSeconds(): Double {
        // 0 means the load has not started, so a missing start yields 0.0 and never the whole
        // clock value. For example, a start at 10,000 ms and a current time of 12,500 ms give 2.5
        // seconds.
        if (loadStartTime == 0L) return 0.0
        return (System.currentTimeMillis() - loadStartTime).toDouble() / 1000.0
    }

    /**
     * This flag controls getSkusForGroup. When it is false and there are several groups, the SKUs
     * of all groups are merged. When it is true, only the SKUs of the requested group are
     * returned.
     */
    val templateFlag = MutableStateFlow(false)

    // ---------------------------------------------------------------
    // Mutators
    // ---------------------------------------------------------------

    /** Replaces the state with the one the block makes of it. */
    fun updateState(block: ComponentPaywallState.(ComponentPaywallState) -> ComponentPaywallState) {
        _state.update { it.block(it) }
    }

    /**
     * Starts showing a paywall: its state is built from its template and SKU groups (launched
     * with the screen's dark mode, the consumer's attributes and orientation, and the campaign),
     * the store's details are fetched, and the show event is sent.
     */
    fun onPaywallStart(
        paywall: NamiComponentPaywall,
        isAmazon: Boolean,
        event: NamiPaywallEvent,
        darkMode: Boolean,
        consumerAttributes: Map<String, String>,
        orientation: String,
        campaignId: String?,
        campaignLabel: String?
    ) {
        if (loadStartTime == 0L) loadStartTime = System.currentTimeMillis()
        val launcher = PaywallLoadLauncher(this, paywall, isAmazon, event, darkMode, consumerAttributes, orientation,
            campaignId, campaignLabel, _state.value.paywallVideoManager)
        viewModelScope.launch { launcher.run() }
    }

    /** Fetches the paywall's store details again, as when side-loaded products come or go. */
    fun reloadSkus() {
        _state.value.paywall?.let(::fetchSkusForPaywall)
    }

    /** The current SKUs with the store's details of these products, or null when there are none. */
    fun getSkus(products: List<ProductDetails>?): List<NamiSKU>? = products?.takeIf { it.isNotEmpty() }?.let {
        _state.value.skus.map { sku -> products.find { it.productId == sku.skuId }?.let { sku.copy(productDetails = it) } ?: sku }
    }

    fun setSkus(skus: List<NamiSKU>) {
        _state.update { it.copy(skus = skus) }
    }

    /** The SKU groups with these SKUs in place of theirs. */
    fun getSkuGroups(skus: List<NamiSKU>): List<SkuMenu>? = skuGroups.takeIf { it.isNotEmpty() }?.map { menu ->
        menu.copy(skuMap = menu.skuMap?.mapValues { (_, sku) -> skus.find { it.id == sku.id } ?: sku })
    }

    @JvmName("updateSkuGroups")
    fun setSkuGroups(groups: List<SkuMenu>) {
        skuGroups = groups
        _state.update { it.copy(skuMenus = groups) }
    }

    fun updateOrientation(orientation: String) {
        _state.update { it.copy(initialState = it.initialState?.copy(orientation = orientation)) }
    }

    fun updateDarkModeIfNeeded(darkMode: Boolean) {
        if (_state.value.initialState?.darkMode != darkMode) {
            _state.update { it.copy(initialState = it.initialState?.copy(darkMode = darkMode)) }
        }
    }

    /** Toggle the loading spinner shown on paywall action buttons. */
    fun setLoading(loading: Boolean) {
        _state.update { it.copy(showButtonLoader = loading) }
    }

    // ---------------------------------------------------------------
    // Partial state
    // ---------------------------------------------------------------

    /**
     * Apply a partial state update from a paywall component.
     * Updates SKUs, active group, and terms-accepted state.
     */
    fun applyPartialState(partialState: Map<String, Any>, context: PaywallLaunchContext?,
                          paywallEvent: NamiPaywallEvent, asSlide: String?) {
        // currentGroupId may be a template expression resolved against the initial state and
        // active slide. If the result is not a String, nothing happens: no event is sent and the
        // state is not updated.
        partialState["currentGroupId"]?.let {
            it.toString()
                ?.let {
                    it.resolveTemplateValue(
                        sku = null,
                        skus = _state.value.skus,
                        attributes = null,
                        state = _state.value.initialState,
                        context = context,
                        slide = _state.value.initialState?.activeSlide
                    ) as? String
                }
                ?.let {
                    val newSkus = getSkusForGroup(it)
                    // The event carries the new group's SKUs and is sent before the state changes,
                    // so a listener that reads the state at that moment still sees the old group.
                    val eventWithSkus = paywallEvent.copy(
                        skus = newSkus
                    )
                    PaywallConverter.onPaywallEvent?.invoke(eventWithSkus)
                    // This is read before the update, so previousGroupId holds the group being
                    // left. It is "" when there is no initial state, and in that case initialState
                    // stays null while skus still change.
                    val currentGroupId = _state.value.initialState?.currentGroupId ?: ""
                    _state.update { current ->
                        current.copy(
                            initialState = current.initialState?.copy(currentGroupId = it),
                            skus = newSkus,
                            previousGroupId = currentGroupId
                        )
                    }
                }
        }

        // Any termsAccepted value toggles the terms state currently held in the initial state
        partialState.get(key = "termsAccepted")?.let {
            _state.update { current ->
                when (val termsAccepted = current.initialState?.termsAccepted) {
                    is Boolean -> {
                        current.copy(
                            initialState = current.initialState?.copy(termsAccepted = !termsAccepted)
                        )
                    }

                    is String -> {
                        // Only "true" (in any case) parses as true, so any other text counts as
                        // false and becomes true after the toggle. The result is stored back as a
                        // Boolean.
                        val accepted = termsAccepted.toBoolean()
                        current.copy(
                            initialState = current.initialState?.copy(termsAccepted = !accepted)
                        )
                    }

                    is List<*> -> {
                        // A list holds per-slide acceptance, and the slide id is added or removed.
                        // When asSlide is null, the list is stored unchanged.
                        val currentTerms = termsAccepted.toMutableList()
                        if (asSlide != null) {
                            if (currentTerms.contains(asSlide)) {
                                currentTerms.remove(asSlide)
                            } else {
                                currentTerms.add(asSlide)
                            }
                        }
                        current.copy(
                            initialState = current.initialState?.copy(termsAccepted = currentTerms)
                        )
                    }

                    else -> {
                        // A null value or any other type leaves the state as it was.
                        current.copy(
                            initialState = current.initialState
                        )
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------
    // Fetch / cache
    // ---------------------------------------------------------------

    /**
     * Populate sku groups for an Amazon paywall.
     */
    fun checkAmazonSkus(paywall: NamiComponentPaywall) {
        NamiLog.info("Amazon IAP: check skus for paywall - ${_state.value.skus}")
        // SKUs are reloaded whether or not they are already present
        if (_state.value.skus.isNotEmpty()) {
            _state.value.skus.first().amazonProduct
        } else if (_state.value.skus.isNotEmpty()) {
            return
        }
        NamiLog.debug("we have an invalid amazonProduct for paywall skus}")

        // This runs in viewModelScope, so the load is cancelled if the ViewModel is cleared first.
        this.viewModelScope.launch {
            val groups = arrayListOf<SkuMenu>()
            for (group in paywall.namiSkuGroups) {
                // There is one map per paywall group. The product-group menus below write into
                // this same map, so every SkuMenu built for this group shares its entries.
                val skuMap = mutableMapOf<String, NamiSKU>()

                val amazonProducts = AmazonProductsState.amazonProducts
                // Products with UNDEFINED status are skipped. If no products are loaded, the group
                // ends up with an empty map.
                val products = StoreState.products?.filter { it.status() != PaywallStatus.UNDEFINED }
                        ?: emptyList()
                products.firstOrNull { it.id == paywall.id }?.let { p2 ->
                    val menus = p2.resolveProductGroups().filter { it.ref == group.groupRefId }.map { pg ->
                        pg.products?.forEach { p ->
                            val productId = p.productId ?: return@forEach
                            val amazon = amazonProducts.find { it.productId == productId }
                            // A pending store entry takes priority over the Amazon product. A
                            // product with neither is left out of the map.
                            StoreState.pendingEntries[productId]?.let { googlePD ->
                                skuMap[productId] = NamiSKU.create(p, null, googlePD)
                            } ?: run {
                                if (amazon != null) {
                                    skuMap[productId] = NamiSKU.create(p, null, amazon)
                                }
                            }
                        }
                        SkuMenu(pg.id, pg.ref, skuMap)
                    }
                    StoreState.pendingRequests[p2.id] = menus
                }

                groups.add(SkuMenu(group.groupId, group.groupRefId, skuMap))
            }
            StoreState.pendingRequests[paywall.id] = groups
            skuGroups = groups
            // skus is recomputed from currentGroupId only after skuGroups has been replaced.
            _state.update { current ->
                current.copy(
                    skus = getSkusForGroup(_state.value.initialState?.currentGroupId),
                    skuMenus = skuGroups
                )
            }
        }
    }

    /**
     * Fetch SKUs and purchase data for a component paywall if not already loaded.
     */
    fun fetchSkusForPaywall(paywall: NamiComponentPaywall) {
        NamiLog.debug("check skus for paywall - ${_state.value.skus}")
        // A reload happens only when SKUs are present and at least one has no productDetails. An
        // empty list or a fully detailed list loads no groups.
        if (_state.value.skus.isNotEmpty()) {
            if (_state.value.skus.any { it.productDetails == null }) {
                this.viewModelScope.launch {
                    skuGroups = BillingManager.loadPaywallGroups(paywall)
                    _state.update { current ->
                        current.copy(
                            skus = getSkusForGroup(_state.value.initialState?.currentGroupId),
                            skuMenus = skuGroups
                        )
                    }
                }
            }
        }

        // A null result also counts as enabled.
        if (Nami.purchaseManagementEnabled() != false) {
            BillingManager.fetchAndCachePreviousPurchases()
        } else {
            NamiLog.debug("no purchase management, so not fetchAndCachePreviousPurchases")
        }
    }

    /**
     * Look up the SKUs for a given search group ID.
     * Without the template flag and with several groups, the SKUs of all groups are returned.
     * A null group ID selects the first group; an unknown one yields no SKUs.
     */
    fun getSkusForGroup(searchGroup: String?): List<NamiSKU> {
        if (!templateFlag.value && skuGroups.size > 1) {
            val skus = mutableListOf<NamiSKU>()
            skuGroups.forEach {
                SkuGroupMapper.toSkus(it)?.let { skus.addAll(it) }
            }
            return skus
        } else {
            if (searchGroup != null) {
                // An unknown id and a group whose skusOf is null both give an empty list.
                return skuGroups.find { it.groupId == searchGroup }?.let { SkuGroupMapper.toSkus(it) }
                        ?: emptyList()
            } else {
                return skuGroups.firstOrNull()?.let { SkuGroupMapper.toSkus(it) } ?: emptyList()
            }
        }
    }
}
