package com.briridor.common.comms.internal

import android.content.Context
import android.net.TrafficStats
import android.os.SystemClock
import android.util.Base64
import com.briridor.common.comms.data.ServerErrorResponse
import com.briridor.common.internal.interfaces.IVirtuosoClock
import com.briridor.common.repository.interfaces.ISettingsRepository
import com.briridor.common.utility.CommonUtil
import com.briridor.common.utility.Logger
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * Base Request class defines all the common network request behaviours.
 * Each specific API request is defined in a separate file
 */
abstract class Request {

    companion object {
        const val UNAVAILABLE_HTTP_RESPONSE_CODE = 598
        protected const val HTTP_SOCKET_TIMEOUT = 30000L
        protected const val HTTP_CONNECTION_TIMEOUT = 30000L

        private val basePayloadAdapter: JsonAdapter<RequestPayload> by lazy {
            val moshi = Moshi.Builder().build()
            moshi.adapter(RequestPayload::class.java)
        }

        @Throws(MalformedURLException::class)
        private fun getHost(requestUrl: String): String {
            val url = URL(requestUrl)
            val host = url.host
            val port = url.port
            var hostname = host
            // URL.port is -1 when the URL has no explicit port, so only the host is used then. An
            // explicit 8443 gives "host:8443", which goes into both the signature and the Host
            // header.
            if (port > -1) {
                hostname = "$host:$port"
            }
            Logger.Forest.i(">>>>>>> ================================== getHost: $hostname")
            return hostname
        }
    }

    /// Indicates that the request received a successful (200) response from the server.
    protected var request_okay = false

    /// Indicates that the server request has been cancelled before it can execute
    protected var mCancelRequest = false

    /// Indicates that the trusted clock is not available before a server request has been tried.
    protected var mClockNotTrusted = false
    /** A flag to determine whether the request should wait for the clock to be trusted before running.
     */
    protected var enforceTrustedClock = true

    /** A flag indicating that startup has not yet been called, and hence the request should not proceed
     */
    protected var mNotStartedUp = false
    /// The system time in milliseconds at the time the local system made the request
    protected var request_time: Long = 0
    /// The estimated system time in milliseconds at which the response was received
    protected var response_time: Long = 0
    // The elapsed system time in milliseconds since reboot at the time the response was received
    protected var receive_ticks: Long = 0
    // The elapsed system time in milliseconds since reboot at the time the request was sent
    protected var request_ticks: Long = 0

    /**
     * Gets the current base payload object for the request.
     * Normally subclasses will override this method to provide their own payload types, as per
     * the API definitions agreed on the backplane.
     */
    open val payload: String
        get() {
            // Each read builds a new RequestPayload with a fresh uuid and timestamp. execute
            // therefore reads it only once, and signs and sends that same string.
            return basePayloadAdapter.toJson(RequestPayload())
        }

    /**
     * The URL endpoint for the request. Relative to the backplane URL.
     */
    abstract val urlEndpoint: String

    protected fun getUrl(context: Context): String? {
        val backplaneUrl = CommonUtil.settingsHelper.backplaneUrl
        // A null backplane URL makes execute mark the request as not started up.
        var base = backplaneUrl ?: return null

        // Joins with exactly one slash: base "b" and endpoint "/sync" give "b/sync". Only one
        // leading slash is stripped, so "//sync" keeps one.
        if (!base.endsWith("/"))
            base += "/"

        var url = urlEndpoint
        if (url.startsWith("/"))
            url = url.replaceFirst("/", "")

        return base + url
    }

    protected fun execute(context: Context): Response? {
        val url = getUrl(context)

        if (url == null) {
            Logger.Forest.i("Attempted to post Backplane request, but URL is nil. Most like this means that the SDK hasn't registered with the backplane yet.")
            mNotStartedUp = true
            return null
        }
        // generate the HMAC and make the network call
        // Check to see if the clock is trusted before making a request. If it isn't then delay a few ticks to see if it
        // gets trusted. If not, bail.
        if (enforceTrustedClock) {
            // The clock check runs only when enforceTrustedClock is set.
            val clock = IVirtuosoClock.getInstance(context)
            if (!clock.trusted()) {
                Logger.Forest.i("Attempted to post Backplane request, but trusted clock null or untrusted.")
                clock.reloadIfNeeded()
                val helpers = CommonUtil.NetworkHelpers
                // With no network this returns at once without setting mClockNotTrusted.
                // executeServerRequest then reports a plain null response rather than an untrusted
                // clock.
                if (!helpers.isConnected(context)) {
                    Logger.Forest.i("Attempted to post backplane request, but no network.")
                    return null
                }
                // wait for 5 seconds or until trusted. If the trusted flag goes true then continue with request.
                var count = 0
                // Polls at most 100 times at 50 ms each, so the calling thread blocks for up to 5
                // seconds.
                while (!clock.trusted() && count < 100) {
                    Thread.sleep(50)
                    ++count
                }
                if (!clock.trusted()) {
                    // something's wrong! I shouldn't be able to connect to the internet without a trusted clock!
                    mClockNotTrusted = true
                    return null
                }
            }
        }

        Logger.Forest.d(">>>>>>> ==================================")
        Logger.Forest.d("url: {$url}")
        Logger.Forest.d(">>>>>>> ==================================")
        var request: okhttp3.Request? = null
        try {
            // Cancellation is checked only here, before signing. Setting mCancelRequest after this
            // point does not stop the call.
            if (mCancelRequest)
                return null
            // get the payload to sign
            val payload = payload
            val settings = ISettingsRepository.getInstance(context).getServerSettings()
            val key = settings.privateKey
            val host: String? = getHost(url)

            // A missing key is reported as not started up, the same as a missing URL.
            if (key.isNullOrEmpty()) {
                Logger.Forest.w("cannot sign request: no private key supplied: Must call startup(): url $url")
                mNotStartedUp = true
                return null
            }

            // The signed text is method, host, unsigned URL, payload and Base64 of the key, joined
            // by newlines. A null host is dropped by listOfNotNull. Changing any piece or its
            // order changes the signature.
            val canonical_parts = listOfNotNull(
                "POST\n", host, "\n", url, "\n", payload, "\n", Base64.encodeToString(
                    key.toByteArray(),
                    Base64.NO_WRAP
                )
            )
            val hmac = CommonUtil.encodeHmacSHA256(key, canonical_parts)
            // The sig parameter is added after signing, so the signed URL never contains it.
            val signed_url = "$url?sig=$hmac"
            val requestBuilder = OkHttpClient.Builder()

            requestBuilder.connectTimeout(
                HTTP_CONNECTION_TIMEOUT,
                TimeUnit.MILLISECONDS
            )
            requestBuilder.readTimeout(
                HTTP_SOCKET_TIMEOUT,
                TimeUnit.MILLISECONDS
            )

            // Custom certificate embedding for protection from MITM with root certs
            val sslSocketFactory = CommonUtil.sharedSSLSocketFactory
            // The shared socket factory is applied only when a trust manager is also available.
            // Otherwise the client keeps OkHttp's defaults.
            if (sslSocketFactory != null) {
                val x509TrustManager = CommonUtil.getSharedX509TrustManager()
                if (x509TrustManager != null) {
                    requestBuilder.sslSocketFactory(sslSocketFactory, x509TrustManager)
                }
            }

            CommonUtil.setProxyOnOkHttpBuilder(requestBuilder)

            // Presumably due to our custom certificate embedding we have to explicitly call this in order for the protocol to get upgraded.
            CommonUtil.enableTls12OnPreLollipop(requestBuilder)
            val client = requestBuilder.build()


            Logger.Forest.d(">>>>>>> ==================================")
            val headerBuilder = Headers.Builder()
            headerBuilder.add("User-Agent", "VirtuosoBackplane client/foo/bar")
            // Sends the same host string that was signed.
            if (host != null) headerBuilder.add("Host", host)
            headerBuilder.add("Content-Type", "application/json")
            val headers = headerBuilder.build()

            val req_builder = okhttp3.Request.Builder()
            req_builder.headers(headers).url(signed_url)

            if (payload != null) {
                val body = payload.toRequestBody("application/json".toMediaTypeOrNull())
                req_builder.post(body)
                Logger.Forest.d("sending [$signed_url]:$payload")
            }
            request = req_builder.build()
            Logger.Forest.d(">>>>>>> ==================================")
            Logger.Forest.d(request.headers.toString())
            Logger.Forest.d(">>>>>>> ==================================")

            // Send the network request using elapsed realtime to determine the response time.
            request_time = System.currentTimeMillis()
            request_ticks = SystemClock.elapsedRealtime()
            val response = client.newCall(request).execute()
            receive_ticks = SystemClock.elapsedRealtime()
            response_time = request_time + (receive_ticks - request_ticks)
            // Any non-200 other than 401 is returned unchanged. executeServerRequest maps it to an
            // unknown api failure.
            if (response.code != 200) {
                Logger.Forest.w("FAILURE: " + response.code + " : " + response.message)
                // if the returned error is not 200 then determine if its a Fault error we can
                // understand or not.
                if (response.code == 401) {
                    // A 401 is replaced by a built response whose body is a -3 ServerErrorResponse
                    // JSON.
                    val unauthorisedBuilder = Response.Builder()
                    unauthorisedBuilder.protocol(Protocol.HTTP_1_1)
                    unauthorisedBuilder.request(request)
                    unauthorisedBuilder.code(response.code)
                    unauthorisedBuilder.message("Unauthorized")
                    val error = ServerErrorResponse.buildErrorResponse(
                        -3,
                        "{failure for $urlEndpoint  [ unauthorised. Correct Keys for signing?]",
                        response.code
                    )
                    unauthorisedBuilder.body(ServerErrorResponse.jsonErrorString(error).toResponseBody("application/json".toMediaTypeOrNull()))
                    response.close()
                    return unauthorisedBuilder.build()
                }
            } else {
                // If we get a response then we have a working connection to the backplane.
                // These requests can now be made.
                request_okay = true
            }
            return response
        } catch (e: Exception) {
            val details = StringBuilder()
            details.append("${e.javaClass.name}\r\n${e.message}\r\n")
            for (trace in e.stackTrace) {
                details.append("${trace.className}.${trace.methodName} (${trace.fileName}:${trace.lineNumber})\r\n")
            }
            if (request != null) {
                val errorBuilder = Response.Builder()
                errorBuilder.protocol(Protocol.HTTP_1_1)
                errorBuilder.request(request)
                errorBuilder.code(UNAVAILABLE_HTTP_RESPONSE_CODE)
                errorBuilder.message("Internal SDK Error")
                val error = ServerErrorResponse.buildErrorResponse(
                    -10000,
                    "{internal failure for $urlEndpoint  details [ $details ]",
                    UNAVAILABLE_HTTP_RESPONSE_CODE
                )
                errorBuilder.body(ServerErrorResponse.jsonErrorString(error).toResponseBody("application/json".toMediaTypeOrNull()))
                val errorResponse = errorBuilder.build()
                Logger.Forest.e(e)
                return errorResponse
            }
            Logger.Forest.e(e)
            return null
        }
    }

    /**
     * Executes a request against the backplane server. This method will sign the payload with an HMAC.
     *
     * This method will execute a network request synchronously and will block.
     *
     * @param context The context used to reach settings and the clock.
     * @return ServerResponse object containing the server's full response.
     */
    fun executeServerRequest(context: Context): ServerResponse {
        // Tag for traffic accounting of backplane requests
        TrafficStats.setThreadStatsTag(-301989884)

        val serverResponseRaw = execute(context)
        var responseString: String? = null
        var serverErrorResponse: ServerErrorResponse? = null

        // A null result is classed by the flags execute set. An untrusted clock gives -10001, and
        // every other case gives -10000, both with status 598.
        if (serverResponseRaw == null) {
            if (mClockNotTrusted) {
                serverErrorResponse = ServerErrorResponse.buildErrorResponse(
                    -10001,
                    "untrusted clock prevented  $urlEndpoint",
                    UNAVAILABLE_HTTP_RESPONSE_CODE
                )
                Logger.Forest.d("request for $urlEndpoint skipped for untrusted clock")
            } else {

                serverErrorResponse = ServerErrorResponse.buildErrorResponse(
                    -10000,
                    "null response for  $urlEndpoint",
                    UNAVAILABLE_HTTP_RESPONSE_CODE
                )
                if (mCancelRequest)
                    Logger.Forest.d("request for $urlEndpoint cancelled")
                else if (mNotStartedUp) {
                    Logger.Forest.d("request for $urlEndpoint skipped as not yet registered")
                } else {
                    Logger.Forest.d("FAILURE null response from $urlEndpoint")
                }
            }

        } else {
            val status = serverResponseRaw.code
            when (status) {
                200 -> {
                    // The body can be read only once, so the string is kept for the
                    // ServerResponse.
                    responseString = serverResponseRaw.body?.string()!!
                    Logger.Forest.d("responseString for $urlEndpoint: $responseString")
                    serverErrorResponse = ServerErrorResponse.responseFromString(responseString)
                    // Copies the HTTP status into the parsed response data.
                    serverErrorResponse?.responseData?.status = status
                    serverErrorResponse?.responseData?.let {
                        if (it.code == -5
                            && this !is RegisterRequest && this !is SyncRequest
                        ) {
                            // we always return the fail to the parent operation so it can handle the error
                            CoroutineScope(Dispatchers.IO).launch { }
                        }
                    }
                }
                // Both real and rebuilt 401 responses reach this branch and force a clock reload.
                401 -> {
                    Logger.Forest.w("Forcing clock reload on invalid credentials")
                    IVirtuosoClock.getInstance(context).forceReload()
                    serverErrorResponse = ServerErrorResponse.buildErrorResponse(
                        -3,
                        "unauthorized",
                        status
                    )
                }
                else -> {
                    serverErrorResponse = ServerErrorResponse.buildErrorResponse(
                        -10000,
                        "\"unknown api failure for $urlEndpoint\"",
                        status
                    )
                    // The error body is read only for logging.
                    serverResponseRaw.body?.let {
                        val httpBody = it.string()
                        Logger.Forest.e("FAILURE $httpBody")
                    }
                }
            }

            // The body is closed in every non-null case. A body already read by string() is closed
            // there too.
            serverResponseRaw.body?.close()
        }

        // Carries the flags as well, so callers can tell a skipped request from a failed one.
        return ServerResponse(
            serverResponseRaw, responseString, mClockNotTrusted,
            mCancelRequest, mNotStartedUp, request_okay, serverErrorResponse, request_time, response_time, receive_ticks
        )
    }


}
