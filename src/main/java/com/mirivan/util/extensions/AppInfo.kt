/*
 * Reads the app's display label and version name through the package manager; appVersion delegates
 * to the Context extension below.
 */
package com.mirivan.util.extensions

import android.content.Context

object AppInfo {
    fun appName(context: Context): String? = context.applicationInfo.loadLabel(context.packageManager)?.toString()

    fun appVersion(context: Context): String? = context.getAppVersionName()
}

fun Context.getAppVersionName(): String? = packageManager.getPackageInfo(packageName, 0).versionName
