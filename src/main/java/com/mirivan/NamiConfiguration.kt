package com.mirivan

import android.content.Context

/**
 * What the SDK is configured with: the app's context and platform id, then optional settings.
 * Build it with [Builder].
 */
class NamiConfiguration private constructor(
    val context: Context,
    val appPlatformId: String,
    val logLevel: NamiLogLevel,
    val developmentMode: Boolean,
    val bypassStore: Boolean,
    /** Launch options such as "namiAPIHost=http://localhost:8080" or "useStagingAPI". */
    val settingsList: List<String>?,
    /** JSON of the data to use until the server has answered (see util.InitialConfig). */
    val initialConfig: String?,
    val namiLanguageCode: NamiLanguageCode?,
    /** Seconds a purchase grants its entitlements before the server has confirmed it. */
    val provisionalGrantTTL: Long?,
) {
    class Builder(private val context: Context, private val appPlatformId: String) {
        private var logLevel = NamiLogLevel.WARN
        private var developmentMode = false
        private var bypassStore = false
        private var settingsList: List<String>? = null
        private var initialConfig: String? = null
        private var namiLanguageCode: NamiLanguageCode? = null
        private var provisionalGrantTTL: Long? = null

        fun logLevel(logLevel: NamiLogLevel) = apply { this.logLevel = logLevel }
        fun developmentMode(developmentMode: Boolean) = apply { this.developmentMode = developmentMode }
        fun bypassStore(bypassStore: Boolean) = apply { this.bypassStore = bypassStore }
        fun settingsList(settingsList: List<String>?) = apply { this.settingsList = settingsList }
        fun initialConfig(initialConfig: String?) = apply { this.initialConfig = initialConfig }
        fun namiLanguageCode(namiLanguageCode: NamiLanguageCode?) = apply { this.namiLanguageCode = namiLanguageCode }
        fun provisionalGrantTTL(seconds: Long?) = apply { this.provisionalGrantTTL = seconds }

        fun build() = NamiConfiguration(context, appPlatformId, logLevel, developmentMode, bypassStore,
            settingsList, initialConfig, namiLanguageCode, provisionalGrantTTL)
    }
}

/**
 * The language the SDK asks the server's texts in, by its code (e.g. "en").
 */
class NamiLanguageCode(val code: String)
