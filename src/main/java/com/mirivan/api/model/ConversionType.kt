package com.mirivan.api.model

/**
 * What a paywall does after a purchase: open a deep link, or an in-app page.
 */
enum class ConversionType {
    DEEPLINK,
    IN_APP,
}
