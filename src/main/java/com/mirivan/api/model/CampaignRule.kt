package com.mirivan.api.model

import com.squareup.moshi.Json

enum class CampaignRuleType {
    @Json(name = "default") DEFAULT,
    @Json(name = "label") LABEL,
    @Json(name = "url") URL,
}

data class FormFactor(
    @Json(name = "form_factor") val deviceType: DeviceType?,
    @Json(name = "supports_portrait") val supportsPortrait: Boolean? = null,
    @Json(name = "supports_landscape") val supportsLandscape: Boolean? = null,
)

/**
 * A form factor of a campaign as the paywall screen gets it: the orientations it allows.
 */
data class NamiFormFactor(
    val formFactor: String?,
    val portraitEnabled: Boolean?,
    val landscapeEnabled: Boolean?,
) : java.io.Serializable

/**
 * A campaign's rule: which paywall to raise for the default campaign, a label or a url.
 */
data class CampaignRule(
    @Json(name = "id") val id: String,
    @Json(name = "paywall") val paywallId: String,
    @Json(name = "segment") val segment: String,
    @Json(name = "type") val type: CampaignRuleType,
    @Json(name = "value") val value: String?,
    @Json(name = "name") val name: String?,
    @Json(name = "external_segment") val externalSegment: String?,
    @Json(name = "campaign_id") val campaignId: String?,
    @Json(name = "campaign_name") val campaignName: String?,
    @Json(name = "form_factors") val formFactors: List<FormFactor>?,
    /** What follows a purchase from the campaign's paywall: a deep link, or an in-app page or video, at this URL. */
    @Json(name = "conversion_event_type") val conversionEventType: ConversionType? = null,
    @Json(name = "conversion_event_url") val conversionEventUrl: String? = null,
)
