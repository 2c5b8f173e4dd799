/*
 * Base type for analytics log events, whose companion holds the event-name strings, JSON key
 * strings and bearer codes plus getters that read device, app, network and server-settings state
 * anew on each access. The abstract properties below are the fields every concrete event must
 * supply, and the companion getters with matching underscore names compute a current value for
 * most of them. `getAppStateString` and `getBearerString` turn the stored numeric codes into
 * labels. `toJson` serializes any event through the shared `moshi` instance, with the adapter
 * picked by the value's runtime class.
 */
package com.briridor.common.data.events.serialized

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import com.briridor.common.internal.interfaces.IVirtuosoClock
import com.briridor.common.repository.interfaces.GlobalAppContext
import com.briridor.common.repository.interfaces.ISettingsRepository
import com.briridor.common.utility.CommonUtil
import com.briridor.common.utility.DeviceUidUtils
import com.briridor.common.utility.Logger
import com.squareup.moshi.Moshi
import java.util.UUID

abstract class LogEvent {

    companion object {

        /**
         * A single Moshi instance with no adapters added, shared by every `toJson` call so adapter
         * lookups go through one cache.
         */
        val moshi: Moshi = Moshi.Builder().build()

        const val EVENT_NAME_PLAYBACK_INITIATED = "playback_initiated"
        const val EVENT_NAME_FASTPLAY_ENABLED = "fastplay_enabled"
        const val EVENT_NAME_QUEUE_FOR_DOWNLOAD = "queue_for_download"
        const val EVENT_NAME_DOWNLOAD_STATUS = "download_status"
        const val EVENT_NAME_DOWNLOAD_START = "download_start"
        const val EVENT_NAME_DOWNLOAD_COMPLETE = "download_complete"
        const val EVENT_NAME_ASSET_REMOVED_FROM_QUEUE = "asset_removed_from_queue"
        const val EVENT_NAME_ADS_DOWNLOAD_COMPLETE = "ads_download_complete"
        const val EVENT_NAME_ASSET_DELETE = "asset_delete"
        const val EVENT_NAME_ASSET_EXPIRE = "asset_expire"
        const val EVENT_NAME_GENERAL_ERROR = "general_error"
        const val EVENT_NAME_DOWNLOAD_ERROR = "download_error"
        const val EVENT_NAME_DOWNLOAD_WARNING = "download_warning"
        const val EVENT_NAME_APP_LAUNCH = "app_launch"
        const val EVENT_NAME_RESET = "reset"
        const val EVENT_NAME_MAX_ERROR_RESET = "max_error_reset"
        const val EVENT_NAME_ADS_REFRESH = "ads_download_refresh"
        const val EVENT_NAME_FASTPLAY_TRIGGERED = "fastplay_triggered"
        const val EVENT_NAME_FASTPLAY_INITIATED = "fastplay_initiated"
        const val EVENT_NAME_DOWNLOAD_LIMIT_REACHED = "download_limit_reached"
        const val EVENT_NAME_PLAY_SESSION_STATS = "play_session_stats"
        const val EVENT_NAME_PLAY_START = "play_start"
        const val EVENT_NAME_PLAY_STOP = "play_stop"
        const val EVENT_NAME_ADS_BEACONS_REPORTED = "ads_beacons_reported"
        const val EVENT_NAME_DOWNLOAD_REQUESTED = "download_requested"

        const val EVENT_DATA_KEY_ASSET_ID = "asset_id"
        const val EVENT_DATA_KEY_ASSET_UUID = "asset_uuid"
        const val EVENT_DATA_KEY_052_EVENT_TYPE = "event"
        const val EVENT_DATA_KEY_UUID = "uuid"
        const val EVENT_DATA_KEY_TIMESTAMP = "timestamp"
        const val EVENT_DATA_KEY_USER_ID = "user_id"
        const val EVENT_DATA_KEY_APP_STATE = "application_state"
        const val EVENT_DATA_KEY_DEVICE_TYPE = "device_type"
        const val EVENT_DATA_KEY_OS = "operating_system"
        const val EVENT_DATA_KEY_BEARER = "bearer"
        const val EVENT_DATA_KEY_CURRENT_SIZE = "current_size"
        const val EVENT_DATA_KEY_ERROR_CODE = "error_code"
        const val EVENT_DATA_KEY_DEVICE_ID = "device_id"
        const val EVENT_DATA_KEY_EXTERNAL_DEVICE_ID = "external_device_id"
        const val EVENT_DATA_KEY_DEVICE_CREATED = "device_created"
        const val EVENT_DATA_KEY_USER_CREATED = "user_created"
        const val EVENT_DATA_KEY_CLIENT_VERSION = "client_version"
        const val EVENT_DATA_KEY_PLATFORM = "platform"
        const val EVENT_DATA_KEY_SOURCE_LINE = "source_line"
        const val EVENT_DATA_KEY_SOURCE_FILE = "source_file"
        const val EVENT_DATA_KEY_ERROR_MESSAGE = "error_message"
        const val EVENT_DATA_KEY_SUB_ERROR_CODE = "sub_error_code"
        const val EVENT_DATA_KEY_SUB_ERROR_MESSAGE = "sub_error_message"
        const val EVENT_DATA_KEY_DOWNLOAD_ELAPSE = "download_elapse"
        const val EVENT_DATA_KEY_FASTPLAY = "fastplay"
        const val EVENT_DATA_KEY_EVENT_INSTANCES = "event_instances"
        const val EVENT_DATA_KEY_ASSET_DURATION = "asset_duration"
        const val EVENT_DATA_KEY_TTFF = "ttff"

        /**
         * `getBearer` only yields `BEARER_NONE`, `BEARER_CELL` or `BEARER_WIFI`, and
         * `getBearerString` labels any code outside 0..2, including -1, as unknown.
         */
        const val BEARER_UNKNOWN = -1
        const val BEARER_NONE = 0
        const val BEARER_CELL = 1
        const val BEARER_WIFI = 2

        /**
         * Computed on every read, so two reads give two different random UUIDs, and a caller must
         * read it once and keep it to refer to one event.
         */
        val _uuid: String get() = UUID.randomUUID().toString()

        /**
         * Reads the current time from `IVirtuosoClock` on each access rather than caching it.
         */
        val _timestamp: Long get() = IVirtuosoClock.getInstance(GlobalAppContext.getInstance().get()).time()

        /**
         * Falls back to the fixed string "empty_event_user" when the server settings hold no
         * `deviceUserId`, so the result is never null.
         */
        val _userId: String get() {
            val settings = ISettingsRepository.getInstance(GlobalAppContext.getInstance().get()).getServerSettings()
            return settings.deviceUserId ?: "empty_event_user"
        }

        val _appState: Int get() = getAppState()

        val _deviceType: String get() = "Android(${Build.MODEL})"

        val _os: String get() = "Android ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})"

        val _bearer: Int get() = getBearer()

        val _deviceId: String get() = getDeviceId()

        /**
         * Passed straight through from server settings and may be null, unlike `_deviceId`, which
         * has a fallback.
         */
        val _externalDeviceId: String? get() {
            val settings = ISettingsRepository.getInstance(GlobalAppContext.getInstance().get()).getServerSettings()
            return settings.externalDeviceId
        }

        val _deviceCreated: Long get() {
            val settings = ISettingsRepository.getInstance(GlobalAppContext.getInstance().get()).getServerSettings()
            return settings.deviceCreated
        }

        val _userCreated: Long get() {
            val settings = ISettingsRepository.getInstance(GlobalAppContext.getInstance().get()).getServerSettings()
            return settings.userCreated
        }

        val _clientVersion: String get() = CommonUtil.getMajorMinorVersion(GlobalAppContext.getInstance().get())

        /**
         * Always 1, with no lookup.
         */
        val _platform: Int get() = 1

        /**
         * For a nullable Boolean only `true` maps to 1, and both `false` and `null` map to null,
         * so a false flag is left as an absent value.
         */
        fun Boolean?.to052Value(): Int? = if (this == true) 1 else null
        /**
         * The non-null overload maps `false` to 0, not null.
         */
        fun Boolean.to052Value(): Int = if (this) 1 else 0

        // 1 when this app's package runs a foreground process, 0 when not, -1 when no process info is available
        private fun getAppState():Int {
            // `runningAppProcesses` can come back null or empty, and either case yields -1.
            val activityManager = GlobalAppContext.getInstance().get().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val appProcess = activityManager.runningAppProcesses
            return if (appProcess != null && appProcess.size > 0) {
                // Starts at 1 and drops to 0 once any foreground process lists this app's package,
                // so several matches give the same result as one.
                var notForeground = 1
                for (info in appProcess) {
                    if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        for (packageName in info.pkgList) {
                            if (packageName == GlobalAppContext.getInstance().get().packageName) {
                                notForeground = 0
                            }
                        }
                    }
                }
                // The xor flips the flag: a match leaves 0 and 0 xor 1 = 1 (Active), while no
                // match leaves 1 and 1 xor 1 = 0 (Background).
                notForeground xor 1
            } else -1
        }

        private fun getBearer(): Int {
            return when {
                // When connected, anything `isCell` rejects is reported as `BEARER_WIFI`, so a
                // non-cellular, non-Wi-Fi link also counts as wifi.
                CommonUtil.NetworkHelpers.isConnected(GlobalAppContext.getInstance().get()) -> {
                    if (CommonUtil.NetworkHelpers.isCell(GlobalAppContext.getInstance().get())) BEARER_CELL else BEARER_WIFI
                }

                else -> BEARER_NONE
            }
        }

        private fun getDeviceId(): String {
            val settings = ISettingsRepository.getInstance(GlobalAppContext.getInstance().get()).getServerSettings()
            // Prefers the server-assigned `deviceId` and otherwise uses
            // `DeviceUidUtils.getDeviceUUID`.
            return settings.deviceId ?: DeviceUidUtils.getDeviceUUID(GlobalAppContext.getInstance().get())
        }
    }

    /**
     * Open with a null default, so subclasses without an asset simply inherit null.
     */
    open val assetUuid: String? = null

    abstract val uuid: String

    abstract val timestamp: Long

    abstract val userId: String

    /**
     * Expected to hold the 1, 0 or -1 code that `getAppState` produces, which `getAppStateString`
     * relies on.
     */
    abstract val appState: Int

    abstract val deviceType: String

    abstract val os: String

    /**
     * Expected to be one of the `BEARER_*` codes, because `getBearerString` matches the same
     * literal values.
     */
    abstract val bearer: Int

    abstract val deviceId: String

    abstract val externalDeviceId:String?

    abstract val deviceCreated: Long

    abstract val userCreated: Long

    abstract val clientVersion: String

    abstract val platform: Int

    abstract val name: String

    /**
     * An integer code, which the JSON adapter writes under the key "event"
     * (`EVENT_DATA_KEY_052_EVENT_TYPE`).
     */
    abstract val event: Int

    // Helper function to convert the appState enum/value to the desired string format(e.g. Background)
    fun getAppStateString():String {
        // The -1 that `getAppState` returns when no process info exists falls to "Unknown", as
        // does any other value.
        return when (appState) {
            0 -> "Background"
            1 -> "Active"
            else -> "Unknown"
        }
    }

    // Helper function to convert the bearer enum/value to the desired string format(e.g. wifi, cellular, or none)
    fun getBearerString():String {
        return when (bearer) {
            0 -> "none"
            1 -> "cellular"
            2 -> "wifi"
            else -> "unknown"
        }
    }

    // Helper function to serialize the model to JSON, indented when debug logging is on
    fun <T> T.toJson() : String{
        // A member extension, so it can only be called where a `LogEvent` is in scope; `this!!`
        // throws on a null receiver, and the adapter comes from the runtime class, so a subclass's
        // own fields are serialized even when `T` is a supertype.
        val jsonAdapter = moshi.adapter<T>(this!!::class.java)
        val json = if(Logger.Forest.shouldLog(3)) {jsonAdapter.indent("  ").toJson(this)!!}
                   else {jsonAdapter.toJson(this)!!}
        return json
    }
}
