package com.briridor.common.utility

import android.content.Context
import android.provider.Settings

import androidx.preference.PreferenceManager

import java.util.UUID

object DeviceUidUtils {
    /**
     * Renaming this key makes every install generate a new id on its next call.
     */
    private const val KEY_DEVICE_UID = "briridor_device_uuid_key"
    /**
     * Compared by exact string. A device reporting this value gets a random UUID, just like one
     * with no ANDROID_ID.
     */
    private const val EMULATOR_ANDROID_ID = "9774d56d682e549c"

    /**
     * Get the device UUID from the SharedPreferences.
     * If none is found, generate one.
     * Cache the UUID to persist it across runs.
     *
     * @param context The Android application Context
     * @return The current device UUID
     */
     fun getDeviceUUID(context: Context): String {
         // The stored value always wins, so once written the id stays fixed across runs. A
         // randomly generated id is only stable because of this cache.
         val existingUid = getStoredUuid(context)
         return existingUid ?: generateUuid(context)
    }


    /**
     * Generate the device specific UUID from the ANDROID_ID device ID.
     * If the ID is empty or is the emulator ID, use a random UUID instead.
     *
     * @param context The Android application context
     * @return The device UUID generated for this device
     */
    private fun generateUuid(context: Context): String {
        // Perform the null check and default in case there is an issue in the resolver
        val deviceId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: ""
        // The random UUID is used for an empty id and for the emulator id alike. Any other
        // ANDROID_ID is used unchanged.
        val uid = deviceId.isEmpty().let {
            if (it) {
                UUID.randomUUID().toString()
            } else if (deviceId == EMULATOR_ANDROID_ID) {
                UUID.randomUUID().toString()
            } else {
                deviceId
            }
        }

        // Cache and return the UUID, ensuring a new one is generated for each device where an Android ID isn't present
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_DEVICE_UID, uid).commit()
        // commit() writes synchronously, so the id is already stored when it is returned.
        return uid
    }

    /**
     * Retrieve device unique identifier from the SharedPreferences, if it exists.
     *
     * @param context The Android application context
     * @return The stored UUID or null if not found
     */
    private fun getStoredUuid(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_DEVICE_UID, null)
    }
}
