/*
 * Picks a device type from system features and screen size, checking in a fixed order where the
 * first match wins and PHONE is the fallback.
 */
package com.mirivan.api.model

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

internal fun deviceType(context: Context): DeviceType {
    val pm = context.packageManager
    return when {
        pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) -> DeviceType.TELEVISION
        pm.hasSystemFeature(PackageManager.FEATURE_PC) -> DeviceType.DESKTOP
        pm.hasSystemFeature(PackageManager.FEATURE_WATCH) -> DeviceType.WATCH
        // Large or extra-large screens count as tablets, and this runs before the automotive
        // check, so a car with a large screen reports TABLET.
        context.resources.configuration.screenLayout.and(Configuration.SCREENLAYOUT_SIZE_MASK)
            .let { screenSize -> screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE } -> DeviceType.TABLET

        pm.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE) -> DeviceType.CAR
        else -> DeviceType.PHONE
    }
}
