package com.mirivan.util.webview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * The web view of a paywall's in-app page: it runs the page's scripts and plays its videos without
 * a tap first.
 */
@SuppressLint("SetJavaScriptEnabled")
class VideoEnabledWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    init {
        settings.javaScriptEnabled = true
        settings.mediaPlaybackRequiresUserGesture = false
    }
}
