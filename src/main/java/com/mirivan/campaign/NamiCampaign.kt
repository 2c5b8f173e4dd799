/*
 * Campaign record read from JSON whose equality and hash depend only on type and value.
 */
package com.mirivan.campaign

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class NamiCampaign
constructor(val paywall: String, val id: String, val segment: String, val type: NamiCampaignType, val value: String?,
            val name: String?, val external_segment: String?) {

    // Campaigns differing only in id, paywall, segment or name still compare equal.
    override fun equals(other: Any?): Boolean = other is NamiCampaign
            && (this.type == other.type && this.value == other.value)

    override fun hashCode(): Int = type.hashCode() * 31 + (value?.hashCode() ?: 0)

}
