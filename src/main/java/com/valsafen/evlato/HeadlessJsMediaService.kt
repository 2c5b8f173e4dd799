package com.valsafen.evlato

import androidx.media.MediaBrowserServiceCompat
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost

/**
 * A media browser service that reaches the app's React Native host.
 */
abstract class HeadlessJsMediaService : MediaBrowserServiceCompat() {
    protected val reactNativeHost: ReactNativeHost
        get() = (application as ReactApplication).reactNativeHost
}
