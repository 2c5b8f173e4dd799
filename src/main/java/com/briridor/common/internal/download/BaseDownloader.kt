/*
 * Fetches HTTP resources through a shared OkHttp client, either streaming a response body or
 * probing a resource's total size. downloadToBuffer switches to the IO dispatcher, suspends on the
 * call through the Call.await bridge, and returns the still-open body source together with a size
 * read from Content-Length. The URL probes send a HEAD request or a one-byte Range GET carrying
 * the default headers, close the response, and parse the size header. In the probes a failed or
 * headerless response yields 0, and a non-numeric size raises IOException. The client, the header
 * map and the dispatcher are built once per instance and shared by every call.
 */
package com.briridor.common.internal.download

import com.briridor.common.utility.CommonUtil
import com.briridor.common.utility.Logger
import java.io.IOException
import java.util.HashMap
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * CommonSDK Base downloader class
 * @param maxConcurrentRequests Optional value to configure the max number of requests that can be made. Default is 5.
 * @param maxConcurrentReads Optional value to configure the internal thread pool CoroutineDispatcher with the max number of reads that can be made. Default is 5.
 * @param dispatcher Optional value that can be supplied to override the internal thread pool dispatcher. This is used for IO blocking operations, and defaults to an internal IO dispatcher.
 * @param httpInterceptor Optional interceptor that can be supplied to add any interceptions and customization for network calls.
 */
internal class BaseDownloader(maxConcurrentRequests: Int = 5,
                              maxConcurrentReads: Int = 5,
                              dispatcher:CoroutineDispatcher = Executors.newFixedThreadPool(maxConcurrentReads).asCoroutineDispatcher(),
                              httpInterceptor: Interceptor? = null) {

    /**
     * Only downloadToBuffer switches to this dispatcher; the URL probes run in whatever context
     * their caller uses.
     */
    private val IODispatcher: CoroutineDispatcher = dispatcher
    /**
     * The interceptor is added only when one is supplied; inside apply, dispatcher refers to
     * OkHttp's own dispatcher, whose maxRequests caps concurrent asynchronous calls, not to the
     * constructor parameter.
     */
    private val client: OkHttpClient = OkHttpClient.Builder().also {
        httpInterceptor?.let { interceptor ->
            it.addInterceptor(interceptor)
        }
    }.build().apply {
        this.dispatcher.maxRequests = maxConcurrentRequests
    }
    /**
     * Stays null when there are no common settings, no default headers, or an empty bundle; keys
     * whose getString gives null are dropped. These headers are added only to the probe requests,
     * never to the caller-built request in downloadToBuffer.
     */
    private val headers : Map<String,String>? = CommonUtil.getCommonSettings()?.getDefaultRequestHeaders()?.let { bundle ->
        if (!bundle.isEmpty) {
            HashMap<String,String>().apply {
                bundle.keySet().forEach {
                    bundle.getString(it)?.let { v ->
                        put(it, v)
                    }
                }
            }
        } else null
    }

    suspend fun downloadToBuffer(request: Request): DownloadResponse {
        return withContext(IODispatcher) {
            val call = client.newCall(request)
            val response = call.await()
            // The response is closed before check throws, so a failing status does not hold its
            // connection; on success it stays open for DownloadResponse to consume and close.
            if (!response.isSuccessful) response.close()
            kotlin.check(response.isSuccessful) { "Unexpected HTTP response code: ${response.code}" }
            val body = requireNotNull(response.body) { "Body is null" }
            // The body source is handed over unread, so no data is buffered here.
            DownloadResponse(response, body.source(), getExpectedSize(response))
        }
    }

    private fun getExpectedSize(response: Response): Long {
        // -1 arises only when Content-Length is not a number; a missing header yields 0 from
        // getContentLength instead.
        var expectedSize =  -1L
        try { expectedSize = getContentLength(response) } catch (e: IOException) {
            // size stays unknown
        }
        return expectedSize
    }

    @Throws(IOException::class)
    fun getContentLength(response: Response): Long {
        // Returns 0 rather than throwing, so 0 stands for both a failed request and an absent
        // size.
        if (!response.isSuccessful) {
            Logger.Forest.e("HEAD request failed with HTTP error code ${response.code}, URL: ${response.request.url}")
            return 0
        }

        if (response.header("Content-Length") == null) {
            Logger.Forest.e("Missing Content-Length property in Response: ${response.headers}, URL: ${response.request.url}")
            return 0
        }

        try {
            // A value of 0 or less is logged but still returned; for example "0" returns 0, while
            // "abc" becomes an IOException wrapping the NumberFormatException.
            return response.header("Content-Length")!!.toLong().also {
                if (it <= 0) {
                    Logger.Forest.e("Expected size from Content-Length request was invalid. Response: ${response.headers},  URL: ${response.request.url}")
                }
            }
        } catch (nfe: NumberFormatException) {
            throw IOException("Invalid Content-Length found. Response: ${response.headers},  URL: ${response.request.url}", nfe)
        }
    }

    @Throws(IOException::class)
    fun getContentRange(response: Response): Long {
        if (!response.isSuccessful) {
            Logger.Forest.e("GET Range request failed with HTTP error code ${response.code}, URL: ${response.request.url}")
            return 0
        }

        if (response.header("Content-Range") == null) {
            Logger.Forest.e("Missing Content-Range property in Response: ${response.headers}, URL: ${response.request.url}")
            return 0
        }

        try {
            val contentRange = response.header("Content-Range")
            val rangeSplits = contentRange!!.split("/")
            return if (rangeSplits.size != 2) {
                Logger.Forest.e("Unexpected format for Content-Range property (${contentRange}) in Response: ${response.headers}, URL: ${response.request.url}")
                0
            } else {
                rangeSplits[1].toLong().also {
                    if (it <= 0) {
                        Logger.Forest.e("Expected size from Content-Range request was invalid. Response: ${response.headers},  URL: ${response.request.url}")
                    }
                }
            }
        } catch (nfe: NumberFormatException) {
            throw IOException("Invalid Content-Range found. Response: ${response.headers},  URL: ${response.request.url}", nfe)
        }
    }

    @Throws(IOException::class)
    suspend fun getContentLength(url:String): Long {
        var expectedSize = 0L
        val requestBuilder = Request.Builder()
                .head()
                .url(url)
        headers?.apply {
            for((name,value) in entries) {
                requestBuilder.addHeader(name,value)
            }
        }
        val request = requestBuilder.build()
        val call = client.newCall(request)
        // use closes the response once the header is parsed, releasing its connection, even if
        // parsing throws.
        call.await().use {
            expectedSize = getContentLength(it)
        }
        return expectedSize
    }

    @Throws(IOException::class)
    suspend fun getContentRange(url:String): Long {
        var expectedSize = 0L
        val requestBuilder = Request.Builder()
                .get()
                .url(url)
                .addHeader("Range", "bytes=1-1")
        headers?.apply {
            for((name,value) in entries) {
                requestBuilder.addHeader(name,value)
            }
        }
        val request = requestBuilder.build()
        val call = client.newCall(request)
        call.await().use {
            expectedSize = getContentRange(it)
        }
        return expectedSize
    }
}

/**
 * Suspends until OkHttp's asynchronous callback fires; cancelling the coroutine cancels the call,
 * and a failure reported after cancellation is ignored because the continuation is already
 * finished.
 */
internal suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation {
        try {
            cancel()
        } catch (ex: Throwable) {
        }
    }
    enqueue(object: Callback {
        override fun onResponse(call: Call, response: Response) {
            continuation.resume(response)
        }

        override fun onFailure(call: Call, e: IOException) {
            if (continuation.isCancelled) return
            continuation.resumeWithException(e)
        }
    })
}
