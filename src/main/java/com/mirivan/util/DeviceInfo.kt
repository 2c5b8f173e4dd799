/*
 * Gathers app, device and locale values into one immutable record and turns it into a
 * DeviceRequestBody. DeviceInfoFactory.create reads the values that need a Context or other SDK
 * state. The secondary constructor adds the values read from Build and Locale, plus a fixed client
 * name and version. toRequestBody then maps the record field by field onto the request. Build and
 * Locale values are read once, when the object is built, so the record keeps the default country
 * it had at that moment.
 */
package com.mirivan.util

import android.content.Context
import android.os.Build
import com.mirivan.Nami
import com.mirivan.api.request.DeviceRequestBody
import com.mirivan.util.extensions.getAppVersionName
import java.util.Locale

internal data class DeviceInfo(
    val appEnvironment: String,
    val appVersionName: String,
    val appPackageName: String,
    val osVersion: String,
    val deviceModel: String,
    val extendedPlatform: String,
    val extendedPlatformVersion: String,
    val sdkClient: String,
    val sdkVersion: String,
    val osName: String,
    val country: String,
    val language: String,
    val marketplaceUserId: String?,
    val marketplaceCountry: String?,
    val formFactor: String?
) {
    /**
     * Builds osVersion as the release and the API level joined by a pipe, e.g. "14|34", and
     * deviceModel as the manufacturer and model joined by a space. toRequestBody sends only the
     * API level, so the request gets "34" rather than this string.
     */
    constructor(
        appEnvironment: String,
        appVersionName: String,
        appPackageName: String,
        extendedPlatform: String,
        extendedPlatformVersion: String,
        osName: String,
        language: String,
        marketplaceUserId: String?,
        marketplaceCountry: String?,
        formFactor: String?
    ) : this(
        appEnvironment = appEnvironment,
        appVersionName = appVersionName,
        appPackageName = appPackageName,
        osVersion = "${Build.VERSION.RELEASE}|${Build.VERSION.SDK_INT}",
        deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
        extendedPlatform = extendedPlatform,
        extendedPlatformVersion = extendedPlatformVersion,
        sdkClient = "android",
        sdkVersion = "3.2.8",
        osName = osName,
        country = Locale.getDefault().country,
        language = language,
        marketplaceUserId = marketplaceUserId,
        marketplaceCountry = marketplaceCountry,
        formFactor = formFactor
    )

    // Fields left out of the call keep DeviceRequestBody's defaults.
    fun toRequestBody() = DeviceRequestBody(
        appEnv = appEnvironment,
        appVersion = appVersionName,
        country = country,
        deviceModel = deviceModel,
        extendedPlatformVersion = extendedPlatformVersion,
        extendedPlatform = extendedPlatform,
        language = language,
        osName = osName,
        osVersion = Build.VERSION.SDK_INT.toString(),
        sdkClient = sdkClient,
        sdkVersion = sdkVersion,
        marketplaceUserId = marketplaceUserId,
        marketplaceCountry = marketplaceCountry ?: country,
        formFactor = formFactor
    )

    object DeviceInfoFactory {
        fun create(
            context: Context,
            appEnvironment: String,
            extendedPlatform: String,
            extendedPlatformVersion: String
        ): DeviceInfo {
            // marketplaceCountry is taken from the default Locale here. The null fallback to
            // country in toRequestBody therefore matters only for records built through the
            // primary constructor. A missing version name becomes "Unknown".
            return DeviceInfo(
                appEnvironment = appEnvironment,
                appVersionName = context.getAppVersionName() ?: "Unknown",
                appPackageName = context.packageName,
                extendedPlatform = extendedPlatform,
                extendedPlatformVersion = extendedPlatformVersion,
                osName = DeviceUtils.getOsName(),
                language = Nami.refs.languageCode,
                marketplaceUserId = null,
                marketplaceCountry = Locale.getDefault().country,
                formFactor = DeviceUtils.getFormFactor(context)
            )
        }
    }
}
