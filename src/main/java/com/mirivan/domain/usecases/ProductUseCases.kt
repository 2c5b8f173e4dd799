package com.mirivan.domain.usecases

import com.mirivan.store.repository.ActiveEntitlementRepository
import com.mirivan.store.repository.CampaignRuleRepository
import com.mirivan.store.repository.CustomerJourneyRepository
import com.mirivan.store.repository.PaywallRepository

/**
 * The repositories that campaign and product work reads, for one app platform.
 */
internal class ProductUseCases(
    val appPlatformId: String,
    val campaignRuleRepository: CampaignRuleRepository,
    val paywallRepository: PaywallRepository,
    val activeEntitlementRepository: ActiveEntitlementRepository,
    val customerJourneyRepository: CustomerJourneyRepository,
)
