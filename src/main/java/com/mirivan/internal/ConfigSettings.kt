/*
 * Reads a NamiConfiguration once, at construction, into read-only values. Development mode and
 * store bypass are copied as they are. The API host, product flags and extended-platform fields
 * come from its settings list through NamiLaunchOptions. The platform and environment codes are
 * then picked from the stored flags.
 */
package com.mirivan.internal

import com.mirivan.NamiConfiguration
import com.mirivan.billing.amazon.AmazonDeviceChecker

/**
 * Settings parsed from [NamiConfiguration]: development mode, store bypass,
 * extended-platform info and flags derived from its settings list.
 * Computed once at [ConfigSettings] construction.
 */
class ConfigSettings(namiConfiguration: NamiConfiguration) {
    val developmentMode: Boolean = namiConfiguration.developmentMode
    val bypassStore: Boolean = namiConfiguration.bypassStore
    val apiHost: String = NamiLaunchOptions.resolveApiHost(namiConfiguration.settingsList)
    val extendedPlatform: String?
    val extendedPlatformVersion: String?
    val productGroupValidationEnabled: Boolean = NamiLaunchOptions.isProductGroupValidationEnabled(namiConfiguration.settingsList)
    val playProductsDisabled: Boolean = NamiLaunchOptions.isPlayProductsDisabled(namiConfiguration.settingsList)
    val amazonProductsDisabled: Boolean = NamiLaunchOptions.shouldDisableAmazonProducts(namiConfiguration.settingsList, namiConfiguration.context)

    /**
     * Checked only once, so resolvePlatformType gives the same code for the whole life of this
     * object.
     */
    private val amazonDevice = AmazonDeviceChecker.isAmazonDevice(namiConfiguration.context)

    /**
     * An Amazon device gets PlatformCodes.AMAZON, and any other device gets PlatformCodes.GOOGLE.
     */
    fun resolvePlatformType(): Int = if (amazonDevice) PlatformCodes.AMAZON else PlatformCodes.GOOGLE

    /** 1 (sandbox) in development mode, else 2 (production); see EnvironmentNames. */
    fun resolveEnvironment(): Int = if (developmentMode) 1 else 2

    init {
        // Kotlin runs this block after the property initializers above it, so both extended fields
        // are set before construction ends. An entry that is absent gives null, but a value that
        // is not a String makes the cast throw.
        val extendedClientInfo = NamiLaunchOptions.parseExtendedClientInfo(namiConfiguration.settingsList)
        extendedPlatform = extendedClientInfo["extended-platform"] as String?
        extendedPlatformVersion = extendedClientInfo["extended-platform-version"] as String?
    }
}
