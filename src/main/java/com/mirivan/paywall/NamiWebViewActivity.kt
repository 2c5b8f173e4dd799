package com.mirivan.paywall

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.mirivan.R
import com.mirivan.databinding.PaywallWebViewBinding
import com.mirivan.util.webview.WebViewStateHandler

/**
 * A paywall's in-app page (the conversion after a purchase): the page of the extra
 * intent_extra_key_url in a web view under a toolbar titled by intent_extra_key_toolbar_title,
 * with a spinner while it loads.
 */
internal class NamiWebViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.paywall_web_view)
        val binding = PaywallWebViewBinding(findViewById(R.id.root), findViewById(R.id.webView),
            findViewById(R.id.progressBar), findViewById(R.id.toolbar))
        binding.toolbar.title = intent.getStringExtra("intent_extra_key_toolbar_title")
        binding.webView.webViewClient = WebViewStateHandler(ViewVisibilityListener(binding.progressBar))
        binding.webView.loadUrl(intent.getStringExtra("intent_extra_key_url") ?: "")
    }
}
