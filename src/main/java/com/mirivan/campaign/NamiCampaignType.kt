/*
 * Three campaign kinds, matched to JSON by constant name.
 */
package com.mirivan.campaign

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class NamiCampaignType {
    DEFAULT,
    LABEL,
    URL
}
