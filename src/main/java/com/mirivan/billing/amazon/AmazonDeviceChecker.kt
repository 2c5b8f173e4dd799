/*
 * Detects an Amazon environment in one of two ways: the installer package name starts with
 * com.amazon, or the system has the Fire TV hardware feature. Either case logs a warning that this
 * is the Google Play build. AmazonDeviceChecker exposes the same check as a call that takes a
 * Context.
 */
package com.mirivan.billing.amazon

import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import com.mirivan.internal.NamiLog

internal fun Context.isAmazonDevice() : Boolean {
    // The installer check runs first and short-circuits the expression, so the Fire TV feature is
    // queried, and its warning logged, only when that check returns false.
    return isInstalledFromAmazonAppstore() || packageManager.hasSystemFeature("amazon.hardware.fire_tv").also { isTV ->
        if (isTV) {
            NamiLog.warn("Detected the Amazon Fire TV hardware but this is the Google Play build of the Nami SDK. The SDK will not operate correctly. Email support@sdk-vendor.example for details.")
        }
    }
}

@RequiresApi(Build.VERSION_CODES.R)
internal fun Context.isInstalledFromAmazonAppstore(): Boolean {
    val sourceInfo = packageManager.getInstallSourceInfo(packageName)
    val installingPackageName = sourceInfo.installingPackageName
    if (installingPackageName?.startsWith("com.amazon") == true) {
        NamiLog.warn("Detected the Amazon Appstore but this is the Google Play build of the Nami SDK. The SDK will not operate correctly. Email support@sdk-vendor.example for details.")
        return true
    } else {
        return false
    }
}

internal object AmazonDeviceChecker {
    fun isAmazonDevice(context: Context): Boolean = context.isAmazonDevice()
}
