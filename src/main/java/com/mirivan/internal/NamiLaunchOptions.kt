/*
 * Reads string flags from the launch options list, where a null list acts like an empty one, to
 * derive the API base URL, extended client info and switches that disable products.
 */
package com.mirivan.internal

import android.content.Context
import com.mirivan.Nami
import com.mirivan.billing.amazon.AmazonDeviceChecker

object NamiLaunchOptions {

    fun resolveApiHost(launchOptions: List<String>?): String {
        // useStagingAPI takes precedence over any host entry. Otherwise the first entry containing
        // namiAPIHost= supplies the text after its first 12 characters, so "namiAPIHost=myhost"
        // gives "myhost/sdk/v3/platform/".
        val rawHost = when {
            launchOptions?.contains("useStagingAPI") == true ->
                "https://app-staging.api-host.example/"
            else -> {
                launchOptions
                    ?.find { it.contains("namiAPIHost=") }
                    ?.substring(startIndex = "namiAPIHost=".length)
                    ?: "https://app.api-host.example/"
            }
        }
        // Ensure exactly one slash between the host and the platform path
        val normalized = if (rawHost.last() == '/') rawHost else "$rawHost/"
        return "${normalized}sdk/v3/platform/"
    }

    fun shouldDisableAmazonProducts(
        launchOptions: List<String>?,
        context: Context,
    ): Boolean {
        // On an Amazon device with purchase management off, Amazon products are disabled even
        // without the flag.
        if (Nami.purchaseManagementEnabled() == false && AmazonDeviceChecker.isAmazonDevice(context)) {
            return true
        }
        return launchOptions?.contains("disableAmazonProducts") == true
    }

    fun parseExtendedClientInfo(launchOptions: List<String>?): LinkedHashMap<String, String> {
        val info = LinkedHashMap<String, String>()
        // Expected format: extendedClientInfo:<platform>:<platform-version>
        launchOptions?.find { it.contains("extendedClientInfo") }?.let { str ->
            val parts = str.split(":")
            parts.getOrNull(1)?.let {
                info["extended-platform"] = it
            }
            parts.getOrNull(2)?.let {
                info["extended-platform-version"] = it
            }
        }
        return info
    }

    fun isPlayProductsDisabled(launchOptions: List<String>?): Boolean {
        return launchOptions?.contains("disablePlayProducts") == true
    }

    fun isProductGroupValidationEnabled(launchOptions: List<String>?): Boolean {
        return launchOptions?.contains("validateProductGroups") == true
    }
}
