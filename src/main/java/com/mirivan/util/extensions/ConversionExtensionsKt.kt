/*
 * Acts on the conversion stored in StoreState. A deeplink type opens the stored URL with an
 * ACTION_VIEW intent. An in-app type first probes the URL with an HTTP HEAD request, then opens
 * either the video player or the web view screen. The probe judges by the response Content-Type
 * first and falls back to the URL's file extension; any failure counts as not video.
 */
package com.mirivan.util.extensions

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.mirivan.api.model.ConversionType
import com.mirivan.internal.NamiLog
import com.mirivan.paywall.NamiVideoPlayerActivity
import com.mirivan.paywall.NamiWebViewActivity
import com.mirivan.store.StoreState
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

internal fun Activity.consumeConversion() {

    NamiLog.i("Consuming conversion event")
    // Type and URL come from shared StoreState; when the type is neither DEEPLINK nor IN_APP,
    // nothing happens.
    val conversionType = StoreState.conversionType
    val conversionUrl = StoreState.conversionUrl
    if (conversionType == ConversionType.DEEPLINK) {
        // A deeplink with no URL is skipped without any message.
        conversionUrl?.let {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it))
            startActivity(intent)
        }
    } else if (conversionType == ConversionType.IN_APP) {
        // The probe does network I/O, so it runs on IO and the result comes back to Main, where
        // startActivity is called.
        val activityScope = CoroutineScope(Dispatchers.Main)
        activityScope.launch {
            val isVideoUrlFlag = withContext(Dispatchers.IO) {
                // A missing URL is probed as an empty string, which cannot be requested, so it
                // ends in the web view branch.
                isVideoUrl(conversionUrl ?: "")
            }
            val destinationIntent: Intent
            if (isVideoUrlFlag) {
                destinationIntent = Intent(this@consumeConversion, NamiVideoPlayerActivity::class.java)
                destinationIntent.putExtra("intent_extra_key_video_url", conversionUrl)
            } else {
                destinationIntent = Intent(this@consumeConversion, NamiWebViewActivity::class.java)
                destinationIntent.putExtra("intent_extra_key_url", conversionUrl)
                destinationIntent.putExtra("intent_extra_key_toolbar_title", "")
            }
            startActivity(destinationIntent)
        }
    }
}

/**
 * Falls back to "unknown" when the reference is null or its activity has been collected.
 */
fun getActivitySimpleName(activity: WeakReference<Activity>?): String {
    return activity?.get()?.javaClass?.simpleName ?: "unknown"
}


suspend fun isVideoUrl(url: String): Boolean {
    try {
        return withContext(Dispatchers.IO) {
            val httpUrl = url?.toHttpUrlOrNull()
            if (httpUrl == null) {
                NamiLog.d("Invalid url: $url")
                false
            }

            // A new client is built for each call, and HEAD fetches only the headers, not the
            // body.
            val client = OkHttpClient()
            val request = Request.Builder().url(url).head().build()

            client.newCall(request).execute().use { response ->
                val contentType = response.header("Content-Type", "")
                contentType?.let {
                    if (it.isNotEmpty()) {
                        return@withContext it.startsWith("video/") ||
                                it == "application/vnd.apple.mpegurl" ||
                                it == "application/x-mpegURL"
                    }
                }

                // Content type not found, checking URL
                val videoExtensions = listOf(
                    ".mp4", ".m3u8", ".mov", ".avi", ".mkv", ".webm", ".flv", ".wmv", ".m4v", ".mpg",
                    ".mpeg", ".3gp"
                )
                // The suffix test ignores case, so clip.MP4 matches, but a query string after the
                // extension makes it fail.
                return@withContext videoExtensions.any { url.endsWith(it, ignoreCase = true) }
            }
        }
    } catch (ex: Exception) {
        // Parse, network and other exceptions all map to false, which leads to the web view.
        NamiLog.d("Error checking if url is video: ${ex.message}")
        return false
    }
}
