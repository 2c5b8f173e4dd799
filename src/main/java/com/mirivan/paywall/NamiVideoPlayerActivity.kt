/*
 * Shows a full-screen activity whose Compose content is VideoPlayerView, given the intent's
 * "intent_extra_key_video_url" string extra. If the intent or the extra is missing, it passes an
 * empty string instead. On every configuration change and every window focus change, the window is
 * drawn edge to edge and the system bars are hidden. A swipe brings the bars back only for a
 * moment.
 */
package com.mirivan.paywall

import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Full Screen VideoPlayer component
 */
internal class NamiVideoPlayerActivity(): AppCompatActivity() {
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        window?.apply {
            WindowCompat.setDecorFitsSystemWindows(this, false)
            WindowInsetsControllerCompat(this, this.decorView).apply {
                hide(WindowInsetsCompat.Type.systemBars())
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
    }

    /**
     * Same steps as onConfigurationChanged. Keep the two hooks in step so the window behaves the
     * same after both events.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        window?.apply {
            WindowCompat.setDecorFitsSystemWindows(this, false)
            WindowInsetsControllerCompat(this, this.decorView).apply {
                hide(WindowInsetsCompat.Type.systemBars())
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            val url = intent?.getStringExtra("intent_extra_key_video_url") ?: ""
            VideoPlayerView(url, this)
        }
    }
}
