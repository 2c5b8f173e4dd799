package com.mirivan.paywall

import android.app.Activity
import android.content.Intent
import com.mirivan.api.model.CampaignRule
import com.mirivan.api.model.NamiFormFactor
import com.mirivan.api.model.deviceType
import com.mirivan.api.model.Paywall2
import com.mirivan.internal.PaywallConverter
import com.mirivan.paywall.component.ComponentPaywallActivity
import com.mirivan.paywall.model.NamiAppSuppliedVideoDetails
import com.mirivan.paywall.model.PaywallLaunchContext
import com.mirivan.store.StoreState
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Raises paywalls for campaigns.
 */
object NamiPaywallManager {

    /** Whether the paywall's buttons show a loader; each paywall screen starts with this value. */
    internal var showLoadingIndicator: Boolean = false

    /** Side-loaded product details are available; the paywall screen reloads its SKUs on a change. */
    internal val areSideLoadProductsAvailable = MutableStateFlow(false)

    /** A video the app supplies for the paywall's video components, in place of their own. */
    internal val appSuppliedVideoState = MutableStateFlow<NamiAppSuppliedVideoDetails?>(null)

    internal fun getAppSuppliedVideoDetails(): NamiAppSuppliedVideoDetails? = appSuppliedVideoState.value

    /** Turns on the buttons' loader, as while a purchase handed to the app is in progress. */
    internal fun activateLoadingIndicator() {
        showLoadingIndicator = true
    }

    /** Closes the paywall screen. */
    fun dismiss(activity: Activity) {
        PaywallConverter.isPaywallActive = false
        activity.finish()
    }

    /** The app closes the paywall itself when its close button is tapped. */
    fun registerCloseHandler(handler: ((Activity) -> Unit)?) {
        PaywallConverter.onPaywallShown = handler
    }

    /** The app signs the user in when the paywall's sign-in button is tapped. */
    fun registerSignInHandler(handler: ((Activity) -> Unit)?) {
        PaywallConverter.onPaywallClosed = handler
    }

    /** The app restores purchases when the paywall's restore link is tapped. */
    fun registerRestoreHandler(handler: ((Activity) -> Unit)?) {
        PaywallConverter.onPaywallDismissed = handler
    }

    /** The app opens a deep link's URL. */
    fun registerDeeplinkActionHandler(handler: ((Activity, String) -> Unit)?) {
        PaywallConverter.onSkuSelected = handler
    }

    /** The app buys the SKU itself (with the THIRD_PARTY_TRANSACTIONS capability). */
    fun registerBuySkuHandler(handler: ((Activity, NamiSKU) -> Unit)?) {
        PaywallConverter.onSkuPurchased = handler
    }

    /**
     * Makes the paywall ready (its SKU groups and public form, kept as the current paywall, with the
     * campaign's conversion) and starts the paywall screen with the campaign's details.
     */
    internal fun raisePaywall(activity: Activity, rule: CampaignRule, paywall: Paywall2, context: PaywallLaunchContext?) {
        val groups = with(PaywallConverter) { paywall.fetchSkuGroups() }
        StoreState.setForegroundPaywall(groups, PaywallConverter.toNamiPaywall(paywall, groups), rule.conversionEventType,
            rule.conversionEventUrl, "Raising Nami Component Paywall")
        val intent = Intent(activity, ComponentPaywallActivity::class.java)
            .putExtra("intent_extra_key_campaignid", rule.campaignId)
            .putExtra("intent_extra_key_campaignname", rule.campaignName)
            .putExtra("intent_extra_key_campaigntype", rule.type.toString())
            .putExtra("intent_extra_key_campaignlabel", rule.value.takeIf { rule.type == com.mirivan.api.model.CampaignRuleType.LABEL })
            .putExtra("intent_extra_key_campaignurl", rule.value.takeIf { rule.type == com.mirivan.api.model.CampaignRuleType.URL })
            .putExtra("intent_extra_key_campaigneventtype", rule.conversionEventType?.name)
            .putExtra("intent_extra_key_campaigneventurl", rule.conversionEventUrl)
            .putExtra("intent_extra_key_paywallid", paywall.id)
            .putExtra("intent_extra_key_paywallname", paywall.name)
            .putExtra("intent_extra_key_segment", rule.segment)
            .putExtra("intent_extra_key_externalsegment", rule.externalSegment)
            .putExtra("intent_extra_key_launch_context", context)
            .putExtra("intent_extra_key_formfactors", rule.formFactors?.filter { it.deviceType == deviceType(activity) }?.mapTo(ArrayList()) {
                NamiFormFactor(it.deviceType?.name, it.supportsPortrait, it.supportsLandscape)
            })
        activity.startActivity(intent)
    }
}
