package com.mirivan.campaign

import android.app.Activity
import android.net.Uri
import com.mirivan.Nami
import com.mirivan.api.model.Capability
import com.mirivan.api.model.CampaignRule
import com.mirivan.api.model.CampaignRuleType
import com.mirivan.api.model.ComponentPaywall
import com.mirivan.api.model.Paywall2
import com.mirivan.api.model.PaywallStatus
import com.mirivan.api.model.hasCapability
import com.mirivan.api.model.toCampaign
import com.mirivan.billing.NamiPurchaseManager
import com.mirivan.billing.NamiPurchaseState
import com.mirivan.internal.NamiLog
import com.mirivan.internal.PaywallConverter
import com.mirivan.paywall.NamiPaywallManager
import com.mirivan.paywall.PreparePaywallError
import com.mirivan.paywall.PreparePaywallResult
import com.mirivan.paywall.model.NamiPaywallAction
import com.mirivan.paywall.model.NamiPaywallEvent
import com.mirivan.paywall.model.PaywallLaunchContext
import com.mirivan.store.StoreState
import com.mirivan.util.Data
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Provides an API to query for available [NamiCampaign]s and launch Nami campaigns.
 *
 * Launching a campaign presents the paywall attached to the matching campaign rule.
 **/
public object NamiCampaignManager {

    /**
     * Fetches paywalls and campaign rules from the server, then passes all cached
     * campaigns to [refreshCallBack].
     */
    @JvmStatic
    public fun refresh(refreshCallBack: (List<NamiCampaign>) -> Unit) {
        // When uninitialized, refreshCallBack is never invoked.
        if (!Nami.isInitialized()) {
            NamiLog.error("SDK has not been initialized. Make sure to call Nami#Configure() first!")
        } else {
            // GlobalScope.launch runs on the default dispatcher, so refreshCallBack is not called
            // on the main thread.
            GlobalScope.launch {
                val paywalls = Nami.getRefs().getPaywallManager().fetchPaywalls(Nami.getRefs().getAppId())
                val rules = Nami.getRefs().getCampaignManager().fetchCampaignRules(Nami.getRefs().getAppId(), paywalls)
                val campaigns = rules.orEmpty().map { it.toCampaign() }
                // The callback gets everything cached after the fetch, including local campaigns.
                refreshCallBack(allCampaigns())
            }
        }
    }

    /**
     * Returns the product group refs of the paywall attached to the campaign matching [label] or [uri]
     *
     * @param label label defined in the Nami web console which uniquely identifies a campaign
     * @param uri the url that uniquely identifies a campaign
     *
     * @return the product group refs of this campaign's paywall; empty list if no campaign, paywall or product groups found
     *
     */
    @JvmStatic
    public fun getProductGroups(label: String? = null, uri: Uri? = null): List<String> {
        // A label takes precedence over uri. With neither given, the result is an empty list.
        val campaign: NamiCampaign? = when {
            label != null -> allCampaigns().find { it.type == NamiCampaignType.LABEL && it.value == label }
            uri != null -> allCampaigns().find { it.type == NamiCampaignType.URL && it.value == uri.toString() }
            else -> return emptyList()
        }

        // A null at any step (no campaign, no paywall id, no paywall, no sku groups) gives an
        // empty list.
        return campaign?.paywall?.let { getPaywallById(it)?.skuGroups() }?.map { it.ref } ?: emptyList()
    }

    /**
     * Method to determine if there are any campaigns with [type][NamiCampaignType]==DEFAULT whose paywall is cached.
     *
     * @return true if the number of such campaigns is greater than 0
     *
     */
    @JvmStatic
    public fun isCampaignAvailable(): Boolean {
        if (!Nami.isInitialized()) {
            NamiLog.error("SDK has not been initialized. Make sure to call Nami#Configure() first!")
            return false
        }
        val defaultCampaigns = allCampaigns()
            .filter { it.type == NamiCampaignType.DEFAULT } 
        
        // A default campaign counts only if a cached paywall's id equals the campaign's paywall.
        val validCampaigns = defaultCampaigns
            .filter { allPaywalls().any { paywall -> paywall.id == it.paywall } }

        return validCampaigns.isNotEmpty()
    }

    /**
     * Method to determine if there are any URL campaigns whose value matches the passed in [uri] and whose paywall is cached
     *
     * @return true if the number of such campaigns is greater than 0
     *
     */
    @JvmStatic
    public fun isCampaignAvailable(uri: Uri): Boolean {
        if (!Nami.isInitialized()) {
            NamiLog.error("SDK has not been initialized. Make sure to call Nami#Configure() first!")
            return false
        }
        val campaignsForURL = allCampaigns()
            .filter { it.type == NamiCampaignType.URL && it.value == uri.toString() }

        return campaignsForURL
            .filter { allPaywalls().any { paywall -> paywall.id == it.paywall } }
            .isNotEmpty()
    }

    /**
     * Method to determine if there are any label campaigns whose value matches the passed in [label] and whose paywall is cached
     *
     * @return true if the number of such campaigns is greater than 0
     *
     */
    @JvmStatic
    public fun isCampaignAvailable(label: String): Boolean {
        if (!Nami.isInitialized()) {
            NamiLog.error("SDK has not been initialized. Make sure to call Nami#Configure() first!")
            return false
        }
        val campaignForLabel = allCampaigns()
            .filter { it.type == NamiCampaignType.LABEL && it.value == label }
        
        return campaignForLabel
            .filter { allPaywalls().any { paywall -> paywall.id == it.paywall } }
            .isNotEmpty()

    }

    /**
     * Launches the campaign matching [label], else the one matching [uri], else the default campaign,
     * and presents its paywall.
     *
     * The result of the campaign launch is provided via [callback]. Purchase state changes after the
     * launch are reported to [c] as [NamiPaywallEvent]s.
     *
     * @param activity the presenting activity of the paywall
     * @param label the label of the campaign to launch
     * @param c an optional block to receive paywall events
     * @param context an optional launch context, e.g. the product groups to show
     * @param uri the url of the campaign to launch
     * @param callback a block to receive the result of the campaign launch
     *
     */
    @JvmStatic
    public fun launch(
        activity: Activity,
        label: String = "",
        c: ((NamiPaywallEvent) -> Unit)? = null,
        context: PaywallLaunchContext? = null,
        uri: Uri? = null,
        callback: (LaunchCampaignResult) -> Unit = {}
    ) {
        // Validate that the launch is in a meaningful state
        when (val campaignData = prepareCampaignLaunch(label, uri)) {
            is Data.Failure -> callback.invoke(
                LaunchCampaignResult.Failure(campaignData.error)
            )
            is Data.Success -> {
                val campaignRule: CampaignRule = campaignData.result
                // This is shared state that every launch overwrites, and a null c clears it. It is
                // set before the paywall is raised so that events go to this launch's block.
                PaywallConverter.onPaywallEvent = c
                val paywall = allPaywalls().firstOrNull { it.id == campaignRule.paywallId }
                if (paywall == null) {
                    val result = PreparePaywallResult.Failure(PreparePaywallError.PAYWALL_DATA_NOT_FOUND)
                    val error = result.error
                    callback(LaunchCampaignResult.Failure(error))
                    return
                }

                // Check product groups defined on Paywall
                val paywallProductGroups = paywall.skuGroups()?.map { it.ref }?.toSet()
                // A non-component paywall or a missing template yields null, which `== true` turns
                // into false.
                val hasConditionalProductGroups = (paywall as? ComponentPaywall)?.template?.let { template ->
                    template.hasCapability(Capability.CONDITIONAL_PRODUCT_GROUPS)
                } == true

                val launchProductGroups = context?.productGroups.orEmpty()
                // The launch fails only when every condition holds. An empty launch list, or a
                // paywall with no sku groups (null), skips the check. For example, launch groups
                // ["a"] against paywall groups {"b","c"} fails, while ["a","b"] passes.
                if (Nami.getRefs().settings.productGroupValidationEnabled &&
                    hasConditionalProductGroups &&
                    launchProductGroups.isNotEmpty() &&
                    paywallProductGroups != null &&
                    launchProductGroups.toSet().intersect(paywallProductGroups).isEmpty()
                ) {
                    callback(LaunchCampaignResult.Failure(LaunchCampaignError.PRODUCT_GROUPS_NOT_FOUND))
                    return
                }

                // Success is reported once the paywall is raised, before any purchase outcome is
                // known. The purchase handler is registered after that.
                NamiPaywallManager.raisePaywall(activity, campaignRule, paywall, context)
                callback.invoke(LaunchCampaignResult.Success)
                NamiPurchaseManager.registerPurchasesChangedOnCampaignLaunchHandler { namiPurchases, namiPurchaseState, error ->
                    val skuId = NamiPurchaseManager.latestPurchaseAttemptSku
                    // Only a LABEL rule fills campaignLabel, and only a URL rule fills
                    // campaignUrl. Other rule types leave both null.
                    val campaignLabel = if (campaignRule.type == CampaignRuleType.LABEL) campaignRule.value else null
                    val campaignUrl = if (campaignRule.type == CampaignRuleType.URL) campaignRule.value else null
                    val action = when (namiPurchaseState) {
                        NamiPurchaseState.PURCHASED -> NamiPaywallAction.NAMI_PURCHASE_SUCCESS
                        NamiPurchaseState.CANCELLED -> NamiPaywallAction.NAMI_PURCHASE_CANCELLED
                        NamiPurchaseState.FAILED -> NamiPaywallAction.NAMI_PURCHASE_FAILED
                        NamiPurchaseState.PENDING -> NamiPaywallAction.NAMI_PURCHASE_PENDING
                        else -> NamiPaywallAction.NAMI_PURCHASE_UNKNOWN
                    }

                    val event = NamiPaywallEvent(
                        action = action,
                        campaignId = campaignRule.campaignId,
                        campaignName = campaignRule.campaignName,
                        campaignType = campaignRule.type.toString(),
                        campaignLabel = campaignLabel,
                        campaignUrl = campaignUrl,
                        paywallId = paywall.id,
                        paywallName = paywall.name,
                        null,
                        segmentId = campaignRule.segment,
                        externalSegmentId = campaignRule.externalSegment,
                        null,
                        sku = skuId,
                        purchaseError = error,
                        purchases = namiPurchases,
                    )
                    // Without a c block the event is built and then dropped.
                    c?.invoke(event)
                }

            }
        }
    }

    /**
     * Returns the cached web and local campaigns, without duplicates.
     *
     */
    public fun allCampaigns(): List<NamiCampaign> {
        if (!Nami.isInitialized()) {
            NamiLog.error("SDK has not been initialized. Make sure to call Nami#Configure() first!")
            return emptyList()
        } else {
            val prefCampaignRules = Nami.getRefs().getCampaignManager().getCachedCampaignRules()
                .orEmpty()
                .map { it.toCampaign() }
            val localCampaignRules = Nami.getRefs().getCampaignManager().getCachedLocalCampaignRules()
                .orEmpty()
                .map { it.toCampaign() }

            // distinct relies on NamiCampaign equality, so a campaign cached both on the web and
            // locally appears once, in the web position.
            return (prefCampaignRules + localCampaignRules).distinct()
        }
    }

    /**
     * Returns the cached web and local paywalls, without duplicates.
     *
     */
    internal fun allPaywalls(): List<Paywall2> {
        if (!Nami.isInitialized()) {
            NamiLog.error("SDK has not been initialized. Make sure to call Nami#Configure() first!")
            return emptyList()
        } else {
            val webPaywalls = Nami.getRefs().getPaywallManager().getCachedWebPaywalls()
            val localPaywalls = Nami.getRefs().getPaywallManager().getCachedLocalPaywalls()
            // Web paywalls keep their order ahead of local ones; duplicates are removed by
            // equality.
            return (webPaywalls.orEmpty() + localPaywalls.orEmpty()).distinct()
        }
    }

    private fun getPaywallById(paywallId: String): Paywall2? {
        val products = StoreState.products
            ?.find { it.status() != PaywallStatus.UNDEFINED && it.id == paywallId }

        return products ?: Nami.getRefs().getPaywallManager().getPaywallById(paywallId)
    }

    private fun prepareCampaignLaunch(campaignLabel: String, campaignUrl: Uri?): Data<CampaignRule> {
        if (!Nami.isInitialized()) {
            // Unlike the public checks, nothing is logged here; the caller gets the error through
            // the callback.
            return Data.Failure(LaunchCampaignError.SDK_NOT_INITIALIZED)
        }

        val webCampaignRules = Nami.getRefs().getCampaignManager().getCachedCampaignRules()
        val localCampaignRules = Nami.getRefs().getCampaignManager().getCachedLocalCampaignRules()
        // A null list and an empty list are treated the same. With neither cached, the launch
        // fails before any matching.
        if (webCampaignRules.isNullOrEmpty() && localCampaignRules.isNullOrEmpty()) {
            return Data.Failure(LaunchCampaignError.CAMPAIGN_DATA_NOT_FOUND)
        }
        // Web rules come before local ones, so when both hold a matching rule, find returns the
        // web rule.
        val campaign: CampaignRule = (webCampaignRules.orEmpty() + localCampaignRules.orEmpty())
            .let { rules ->
                when {
                    // An empty label counts as "no label", so a non-empty label wins over uri. The
                    // default rule is looked up only when neither is given.
                    campaignLabel.isNotEmpty() -> rules.find { it.type == CampaignRuleType.LABEL && it.value == campaignLabel }
                    // A URL rule matches only when its value equals the passed uri's string form,
                    // the same exact comparison that the availability checks and getProductGroups
                    // use.
                    campaignUrl != null -> rules.find { it.type == CampaignRuleType.URL && it.value == campaignUrl.toString() }
                    else -> rules.find { it.type == CampaignRuleType.DEFAULT }
                }
            } ?: return Data.Failure(
                if (campaignLabel.isNotEmpty() || campaignUrl != null) {
                    when {
                        campaignLabel.isNotEmpty() -> LaunchCampaignError.LABELED_CAMPAIGN_NOT_FOUND.apply { this.campaignLabel = campaignLabel }
                        campaignUrl != null -> LaunchCampaignError.URL_CAMPAIGN_NOT_FOUND.apply { this.campaignUriString = campaignUrl.toString() }
                        else -> LaunchCampaignError.CAMPAIGN_DATA_NOT_FOUND
                    }
                } else {
                    // This error is used only when neither a label nor a uri was given.
                    LaunchCampaignError.DEFAULT_CAMPAIGN_NOT_FOUND
                }
            )
        return Data.Success(campaign)
    }

    /**
     * Only one handler is held, so each registration replaces the previous one.
     */
    private var onNamiAvailableCampaignsResponseHandler: ((List<NamiCampaign>) -> Unit)? = null

    public fun registerAvailableCampaignsHandler(handler: (List<NamiCampaign>) -> Unit) {
        onNamiAvailableCampaignsResponseHandler = handler
    }

    internal fun invokeNamiAvailableCampaignsResponseHandler(campaigns: List<NamiCampaign>) {
        // With no handler registered, the campaigns are dropped.
        onNamiAvailableCampaignsResponseHandler?.invoke(campaigns)
    }
}
