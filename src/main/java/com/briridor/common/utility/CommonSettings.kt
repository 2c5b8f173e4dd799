package com.briridor.common.utility

import android.os.Bundle

/**
 * Settings of the host application that the common components read.
 */
interface CommonSettings {
    val licenseKey: String?
    fun getNotificationText(key: String): String?
    fun getDefaultRequestHeaders(): Bundle?
    fun getPlatformDRMProperties(): Map<String, String> = emptyMap()
}
