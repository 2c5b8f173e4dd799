package com.mirivan.api.model

/**
 * Plan features the server lists in the app config's capabilities, by their wire names.
 */
enum class Capability(val capability: String) {
    PURCHASE_MANAGEMENT("purchase_management"),
    ENTITLEMENT_MANAGEMENT("entitlement_management"),
    LANGUAGE_MANAGEMENT("language_management"),
    PAYWALL_PERSONALIZATION("paywall_personalization"),
    THIRD_PARTY_TRANSACTIONS("third_party_transactions"),
    CONDITIONAL_PRODUCT_GROUPS("conditional_product_groups"),
    CONDITIONAL_PRODUCT_OFFER("conditional_product_offer"),
    CONDITIONAL_PRODUCT_TRIAL("conditional_product_trial"),
    ML("ml"),
}
