package com.mirivan.util.webview

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Follows the web view's page loads: the listener's view shows while a page loads and hides once
 * it has loaded.
 */
class WebViewStateHandler(private val listener: VisibilityListener) : WebViewClient() {

    interface VisibilityListener {
        fun onHiddenChanged(hidden: Boolean)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        listener.onHiddenChanged(false)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        listener.onHiddenChanged(true)
    }
}
