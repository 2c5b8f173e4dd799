/*
 * Converts a CampaignRule into a NamiCampaign, passing its fields positionally and mapping each
 * rule type to the campaign type of the same name.
 */
package com.mirivan.api.model

import com.mirivan.campaign.NamiCampaign
import com.mirivan.campaign.NamiCampaignType

fun CampaignRule.toCampaign(): NamiCampaign =
    NamiCampaign(
        this.paywallId,
        this.id,
        this.segment,
        when (this.type) {
            // This when expression has no else branch, so it stops compiling if CampaignRuleType
            // gains a constant that is not mapped here.
            CampaignRuleType.DEFAULT -> NamiCampaignType.DEFAULT
            CampaignRuleType.LABEL -> NamiCampaignType.LABEL
            CampaignRuleType.URL -> NamiCampaignType.URL
        },
        this.value,
        this.name,
        this.externalSegment,
    )
