/*
 * Reports whether the installing package name starts with the Play Store package; a null installer
 * name gives false.
 */
package com.mirivan.billing.google

import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.R)
fun Context.isInstalledFromPlayStore(): Boolean
{
    val sourceInfo = packageManager.getInstallSourceInfo(packageName)
    val installingPackageName = sourceInfo.installingPackageName
    if (installingPackageName?.startsWith("com.android.vending") == true)
    {
        return true
    }
    return false
}
