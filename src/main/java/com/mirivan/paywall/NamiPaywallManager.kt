package com.mirivan.paywall

import android.app.Activity
import android.content.Intent
import com.mirivan.api.model.CampaignRule
import com.mirivan.api.model.Paywall2
import com.mirivan.internal.PaywallConverter
import com.mirivan.paywall.model.PaywallLaunchContext
import com.mirivan.store.StoreState

/**
 * Raises paywalls for campaigns.
 */
object NamiPaywallManager {

    /**
     * Makes the paywall ready (its SKU groups and public form, kept as the current paywall) and
     * starts the paywall screen with the campaign's details.
     */
    internal fun raisePaywall(activity: Activity, rule: CampaignRule, paywall: Paywall2, context: PaywallLaunchContext?) {
        StoreState.currentPaywall = with(PaywallConverter) { toNamiPaywall(paywall, paywall.fetchSkuGroups()) }
        // The screen itself is in the paywall part and is named here, not linked.
        val intent = Intent().setClassName(activity, "com.mirivan.paywall.component.ComponentPaywallActivity")
            .putExtra("intent_extra_key_campaignid", rule.campaignId)
            .putExtra("intent_extra_key_campaignname", rule.campaignName)
            .putExtra("intent_extra_key_campaigntype", rule.type.toString())
            .putExtra("intent_extra_key_campaignlabel", rule.value.takeIf { rule.type == com.mirivan.api.model.CampaignRuleType.LABEL })
            .putExtra("intent_extra_key_campaignurl", rule.value.takeIf { rule.type == com.mirivan.api.model.CampaignRuleType.URL })
            .putExtra("intent_extra_key_paywallid", paywall.id)
            .putExtra("intent_extra_key_paywallname", paywall.name)
            .putExtra("intent_extra_key_segment", rule.segment)
            .putExtra("intent_extra_key_externalsegment", rule.externalSegment)
            .putExtra("intent_extra_key_launch_context", context)
        activity.startActivity(intent)
    }
}
