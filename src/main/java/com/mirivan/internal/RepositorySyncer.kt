/*
 * Refreshes all stored data for one app id by calling each repository in turn within a single
 * suspend call. The only data passed between steps is the paywall list, which feeds campaign rule
 * fetching.
 */
package com.mirivan.internal

import com.mirivan.store.repository.ActiveEntitlementRepository
import com.mirivan.store.repository.AppConfigRepository
import com.mirivan.store.repository.CampaignRuleRepository
import com.mirivan.store.repository.CustomerJourneyRepository
import com.mirivan.store.repository.PaywallRepository
import com.mirivan.store.repository.SkuRepository

internal class RepositorySyncer(
    val configRepository: AppConfigRepository,
    val campaignRuleRepository: CampaignRuleRepository,
    val paywallRepository: PaywallRepository,
    val skuRepository: SkuRepository,
    val entitlementRepository: ActiveEntitlementRepository,
    val customerJourneyStateRepository: CustomerJourneyRepository
) {
    suspend fun refreshAll(appId: String) {
        // Each call is awaited before the next starts, so an exception from any step skips the
        // remaining refreshes.
        configRepository.loadAppConfig(appId)
        skuRepository.fetchSkus(appId)
        entitlementRepository.fetchActiveEntitlements(appId)
        // Campaign rules are resolved against the freshly fetched paywalls
        val paywalls = paywallRepository.fetchPaywalls(appId)
        campaignRuleRepository.fetchCampaignRules(appId, paywalls)
        customerJourneyStateRepository.refreshCustomerJourneyState(appId)
    }
}
