package com.mirivan.util

import android.content.Context
import android.os.Build
import com.mirivan.api.model.deviceType

object DeviceUtils {
    fun getOsName(): String = "Android"

    /** The form factor's wire name, e.g. "phone" or "television". */
    fun getFormFactor(context: Context): String = deviceType(context).name.lowercase()
}

object DeviceSupport {
    /** Android 5.0 (API 21) or later, which the SDK needs. */
    fun isSupportedDevice(context: Context): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
}
