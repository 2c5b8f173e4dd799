/*
 * Sends a signed JSON POST to the backplane server and turns every outcome into a ServerResponse.
 * executeServerRequest calls execute, which builds the URL from the configured backplane URL and
 * the subclass urlEndpoint, may wait for a trusted clock, signs method, host, URL and payload with
 * HMAC-SHA256 under the stored private key, then sends through a per-call OkHttp client and
 * records timing. Failures become either a synthetic error Response or a null return plus a status
 * flag. executeServerRequest maps these to a ServerErrorResponse and checks the x-sig header of a
 * 200 reply against a signature over its body. The protected fields carry state from execute to
 * executeServerRequest, so execute must run first.
 */
package com.briridor.common.comms.internal

import android.content.Context
import android.net.TrafficStats
import android.os.SystemClock
import android.util.Base64

import com.briridor.common.comms.data.ServerErrorResponse
import com.briridor.common.internal.interfaces.IVirtuosoClock
import com.briridor.common.repository.interfaces.GlobalAppContext
import com.briridor.common.repository.interfaces.ISettingsRepository
import com.briridor.common.utility.CommonUtil
import com.briridor.common.utility.Logger
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

import java.io.IOException
import java.net.URL
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit

import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * Base class for signed backplane requests.
 */

internal abstract class StatsTrackingRequest {
    /** The backplane key stored for this device, which signs the request and its response. */
    protected val privateKey: String
        get() = ISettingsRepository.getInstance(GlobalAppContext.getInstance().get()).getServerSettings().privateKey ?: ""

    /**
     * Timing values are set only around the client call in execute, so they stay 0 when the
     * request is never sent.
     */
    protected var request_time: Long = 0
    protected var response_time: Long = 0
    protected var receive_ticks: Long = 0
    protected var request_ticks: Long = 0
    /**
     * When true, execute polls for a trusted clock before sending and returns null with
     * mClockNotTrusted set if none appears.
     */
    protected var enforceTrustedClock = true
    /**
     * Rewritten as the call proceeds: first the full URL from getUrl, then "?sig=..." is appended,
     * then executeServerRequest replaces "https" with "http" before checking the reply signature.
     */
    protected var requestUrl: String? = ""
    /**
     * Outcome flags are set in execute and copied into the ServerResponse; nothing in this class
     * clears them, so a reused instance keeps earlier values.
     */
    protected var mClockNotTrusted = false
    /**
     * Only read here: when true, execute skips sending and returns null, which
     * executeServerRequest logs as cancelled.
     */
    protected var mCancelRequest = false
    protected var mNotStartedUp = false

    /**
     * Set true only when the server answers HTTP 200.
     */
    protected var request_okay = false

    // method override in subclasses
    abstract val urlEndpoint: String


    // method override in subclasses
    open fun getPayload(): String {
        // The default body is an empty StatsTrackingPayload serialized with the shared adapter;
        // subclasses return their own JSON.
        val adapter = basePayloadAdapter
        val p = StatsTrackingPayload()
        return adapter.toJson(p)
    }

    protected fun getUrl(context: Context): String? {
        val settings = CommonUtil.settingsHelper
        val backplaneUrl = settings.backplaneUrl
        return if (backplaneUrl.isEmpty()) {
            Logger.Forest.e("Backplane url not found in manifest")
            null
        } else {
            val base = if (!backplaneUrl.endsWith("/")) "$backplaneUrl/" else backplaneUrl
            // replaceFirst drops only the endpoint's leading slash, so a path such as "/a/b"
            // becomes "a/b".
            base + if (urlEndpoint.startsWith("/")) urlEndpoint.replaceFirst("/", "") else urlEndpoint
        }
    }

    /**
     * Sends the request to the server. Handles errors on sending by formatting them
     * into an error response.
     * NOTE: not to be called on the main thread!!
     *
     * @param context Context to use
     * @return response or null if error
     */
    protected fun execute(context: Context): Response? {
        // A null URL ends the call before any clock check or network work, and the caller sees
        // mNotStartedUp.
        requestUrl = getUrl(context)
        if (requestUrl == null) {
            Logger.Forest.i("Attempted to post Backplane request, but URL is nil. Most like this means that the SDK hasn't registered with the backplane yet.")
            mNotStartedUp = true
            return null
        }

        // The clock is reloaded and then polled up to 100 times at 50 ms intervals, about 5
        // seconds at most, before giving up.
        if (enforceTrustedClock) {
            val clock = IVirtuosoClock.getInstance(context)
            if (!clock.trusted()) {
                Logger.Forest.i("Attempted to post Backplane request, but trusted clock null or untrusted.")
                clock.reloadIfNeeded()
                var count = 0
                while (!clock.trusted() && count < 100) {
                    // wait 5s
                    Thread.sleep(50)
                    count++
                }
                if (!clock.trusted()) {
                    mClockNotTrusted = true
                    return null
                }
            }
        }
        Logger.Forest.d(">>>>>>> ==================================")
        Logger.Forest.d("url: {$requestUrl}")
        Logger.Forest.d(">>>>>>> ==================================")
        var response: Response? = null
        var req: okhttp3.Request? = null
        // Cancellation is checked once, before the request is built; it is not checked again after
        // sending starts.
        if (!mCancelRequest) {
            try {
                // get the payload that we will be sending
                val payloadtemp = getPayload()

                // get the hostname from URL
                val host = getHost(requestUrl!!)


                // Without a stored key nothing is signed or sent: the else branch sets
                // mNotStartedUp and returns null.
                if (privateKey.isNotEmpty()) {
                    // sign method, host, url, payload and the encoded key
                    val signString = listOfNotNull("POST\n", host, "\n", requestUrl, "\n", payloadtemp, "\n", Base64.encodeToString(privateKey.toByteArray(), Base64.NO_WRAP))
                    val sig = CommonUtil.encodeHmacSHA256(privateKey, signString)
                    // The signature is appended after it is computed, so the signed URL does not
                    // include its own sig parameter.
                    requestUrl += "?sig=$sig"
                    // A new client is built on every call with 30-second connect and read timeouts
                    // from the companion constants.
                    val okhttp = OkHttpClient.Builder()
                    okhttp.connectTimeout(HTTP_CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                    okhttp.readTimeout(HTTP_SOCKET_TIMEOUT, TimeUnit.MILLISECONDS)
                    // use the shared SSL socket factory if one is configured
                    val sslFactory = CommonUtil.sharedSSLSocketFactory
                    // The shared socket factory is applied only when a shared X509 trust manager
                    // also exists, because OkHttp takes the two together.
                    if (sslFactory != null) {
                        val xtm = CommonUtil.getSharedX509TrustManager()
                        if (xtm != null) {
                            okhttp.sslSocketFactory(sslFactory, xtm)
                        }
                    }
                    CommonUtil.setProxyOnOkHttpBuilder(okhttp)
                    CommonUtil.enableTls12OnPreLollipop(okhttp)
                    val client = okhttp.build()
                    Logger.Forest.d(">>>>>>> ==================================")
                    var headersBuilder = Headers.Builder()
                    headersBuilder.add("User-Agent", "VirtuosoBackplane client/foo/bar")
                    // getHost includes the port when the URL names one, so the Host header matches
                    // the host string that was signed.
                    host?.let{  headersBuilder.add("Host",it) }
                    headersBuilder.add("Content-Type", "application/json")
                    val headerList = headersBuilder.build()
                    val reqBuilder = okhttp3.Request.Builder()
                    reqBuilder.headers(headerList)
                    reqBuilder.url(requestUrl!!)
                    payloadtemp?.let {
                        reqBuilder.post(it.toRequestBody("application/json".toMediaTypeOrNull()))
                        Logger.Forest.d("sending [$requestUrl]:$payloadtemp")
                    }
                    req = reqBuilder.build()
                    Logger.Forest.d(">>>>>>> ==================================")
                    Logger.Forest.d(req.headers.toString())
                    Logger.Forest.d(">>>>>>> ==================================")
                    // Wall-clock time is taken once, and the elapsed monotonic ticks are added to
                    // it, so a clock change mid-call does not skew response_time: request_time
                    // 1,000,000 with ticks going from 5,000 to 5,250 gives response_time
                    // 1,000,250.
                    request_time = System.currentTimeMillis()
                    request_ticks = SystemClock.elapsedRealtime()
                    response = client.newCall(req).execute()
                    receive_ticks = SystemClock.elapsedRealtime()
                    response_time = request_time + (receive_ticks - request_ticks)

                    // Only a 401 is replaced, with a synthetic body carrying error code -3; the
                    // original response is closed in the also block. Other non-200 codes are
                    // passed on unchanged for executeServerRequest to classify.
                    if (response?.code != 200) {
                        // been a failure so format it into a ServerErrorResponse for output
                        Logger.Forest.w("FAILURE: " + response?.code + " : " + response?.message)
                        if (response?.code == 401) {
                            response = Response.Builder()
                                .protocol(Protocol.HTTP_1_1)
                                .request(req)
                                .code(response!!.code)
                                .message("Unauthorized")
                                .body(ServerErrorResponse.jsonErrorString(ServerErrorResponse.buildErrorResponse(
                                    -3,
                                    "{failure for " + urlEndpoint + "  [ unauthorised. Correct Keys for signing?]",
                                    response!!.code)).toResponseBody("application/json".toMediaTypeOrNull()))
                                .build()
                                .also { response?.close() }
                        }
                    } else {
                        request_okay = true
                    }
                } else {
                    Logger.Forest.w("cannot sign request: no private key supplied: Must call startup(): url $requestUrl")
                    mNotStartedUp = true
                    return null
                }
            } catch (e: Exception) {
                // exception on sending
                val exceptionStuff = StringBuilder()
                exceptionStuff.append(e.javaClass.name)
                exceptionStuff.append("\r\n")
                exceptionStuff.append(e.message)
                exceptionStuff.append("\r\n")
                for (sti in e.stackTrace) {
                    exceptionStuff.append(sti.className)
                    exceptionStuff.append(".")
                    exceptionStuff.append(sti.methodName)
                    exceptionStuff.append(" (")
                    exceptionStuff.append(sti.fileName)
                    exceptionStuff.append(":")
                    exceptionStuff.append(sti.lineNumber)
                    exceptionStuff.append(")")
                    exceptionStuff.append("\r\n")
                }
                // if we have a request then the exception happened on the response so build an ServerErrorResponse here and continue
                if (req != null) {
                    // The synthetic reply uses code 598 and error code -10000 so that callers
                    // still receive a Response object.
                    response = Response.Builder()
                        .protocol(Protocol.HTTP_1_1)
                        .request(req)
                        .code(UNAVAILABLE_HTTP_RESPONSE_CODE)
                        .message("Internal SDK Error")
                        .body(ServerErrorResponse.jsonErrorString(ServerErrorResponse.buildErrorResponse(
                            -10000,
                            "{internal failure for " + urlEndpoint + "  details [ " + exceptionStuff + " ]",
                            UNAVAILABLE_HTTP_RESPONSE_CODE)).toResponseBody("application/json".toMediaTypeOrNull()))
                        .build()
                }
                Logger.Forest.e(e)
            }

        }
        // Returns null for the early exits, the real response for a 200, and either the real or a
        // synthetic response for errors.
        return response
    }

    /**
     * execute the synchronous request. handle all errors, formatting
     * them for reporting, parsing JSON data back for returned data etc.
     * NOTE: not to be called on the main thread!!
     *
     * @param context Context to use
     * @return ServerResponse with what's returned from to server, either data or error log spew
     */
    @Throws(IOException::class, InterruptedException::class, InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun executeServerRequest(context: Context): ServerResponse {

        // Tags this thread's sockets with a fixed value so TrafficStats accounts the backplane
        // traffic under that tag.
        TrafficStats.setThreadStatsTag(-301989884)
        val response = execute(context)
        var responseString: String? = null
        val response_data: ServerErrorResponse?
        when {
            // The untrusted-clock case is checked first and gets error code -10001; every other
            // null return gets -10000, and the log names whichever flag applies.
            response == null -> {
                if (mClockNotTrusted) {
                    response_data = ServerErrorResponse.buildErrorResponse(-10001, "untrusted clock prevented  " + urlEndpoint, UNAVAILABLE_HTTP_RESPONSE_CODE)
                    Logger.Forest.d("request for " + urlEndpoint + " skipped for untrusted clock")
                } else {
                    response_data = ServerErrorResponse.buildErrorResponse(-10000, "null response for  " + urlEndpoint, UNAVAILABLE_HTTP_RESPONSE_CODE)
                    when {
                        mCancelRequest -> Logger.Forest.d("request for " + urlEndpoint + " cancelled")
                        mNotStartedUp -> Logger.Forest.d("request for " + urlEndpoint + " skipped as not yet registered")
                        else -> Logger.Forest.d("FAILURE null response from " + urlEndpoint)
                    }
                }
            }
            // The reply is accepted only if its x-sig header equals an HMAC over "POST", the host,
            // the sent URL with "https" changed to "http", the raw body and the encoded key. On a
            // mismatch the error is -12 "unauthorized", with the 200 status kept.
            response.code == 200 -> {
                // it ran fine
                val modId: String? = response.header("x-sig")
                // string() consumes the body, so the close call further down has no more data to
                // read on this path.
                responseString = response.body?.string()
                Logger.Forest.d("responseString for " + urlEndpoint + ": " + responseString!!)
                if (requestUrl != null && requestUrl!!.isNotEmpty()) {
                    // sig has old http though so need to change before going into the encoder
                    val modSignString = listOfNotNull("POST\n",
                                                      getHost(requestUrl!!), "\n",
                                                      requestUrl!!.replace("https", "http").also { requestUrl = it }, "\n",
                                                      responseString, "\n",
                                                      Base64.encodeToString(privateKey.toByteArray(), Base64.NO_WRAP))
                    val modSig = CommonUtil.encodeHmacSHA256(privateKey, modSignString)
                    if (modId != null && modId == modSig) {
                        response_data = ServerErrorResponse.responseFromString(responseString)
                        // store the HTTP status on the response data
                        if (response_data != null && response_data.responseData != null) {
                            response_data.responseData!!.status = response.code
                        }
                    } else {
                        response_data = ServerErrorResponse.buildErrorResponse(-12, "unauthorized", response.code)
                    }
                } else {
                    // An empty URL leaves no way to check the signature, so no response data is
                    // produced.
                    response_data = null
                }
            }
            // 401 replies reach this point already rewritten by execute. Any other non-200 code
            // becomes error -10000, and its body is read only for logging.
            response.code != 401 -> {
                response_data = ServerErrorResponse.buildErrorResponse(-10000, "\"" + "unknown api failure for " + urlEndpoint + "\"", response.code)
                val responseBody1 = response.body
                val responseBody2 = responseBody1?.string()
                if (responseBody2 != null) {
                    //check that the response body is also closed outside of this scope
                    Logger.Forest.e("FAILURE $responseBody2")
                }
            }
            else -> //response.code() == 401 always on the api level
                response_data = ServerErrorResponse.buildErrorResponse(-12, "Unauthorized", response.code)
        }


        // Closes the body on every path that got a response, including the synthetic ones.
        if (response != null && response.body != null) {
            response.body!!.close()
        }

        // Copies the response, the flags, the parsed result and the three timing values into one
        // immutable result for the caller.
        return ServerResponse(response, responseString, mClockNotTrusted, mCancelRequest, mNotStartedUp, request_okay, response_data, request_time, response_time, receive_ticks)
    }

    companion object {
        /**
         * Both timeouts are in milliseconds, as passed with TimeUnit.MILLISECONDS in execute.
         */
        protected const val HTTP_CONNECTION_TIMEOUT = 30000L
        protected const val HTTP_SOCKET_TIMEOUT = 30000L
        /**
         * The code carried by synthetic responses and errors when no real HTTP status applies.
         */
        const val UNAVAILABLE_HTTP_RESPONSE_CODE = 598

        /**
         * Built lazily once and shared by every instance for the default payload.
         */
        private val basePayloadAdapter: JsonAdapter<StatsTrackingPayload> by lazy {
            Moshi.Builder().build().adapter(StatsTrackingPayload::class.java)
        }

        private fun getHost(requestUrl: String): String {

         with(URL(requestUrl)){
            val port = port
            var retval = this.host
             if (port > -1) { // note: default port reply for -1, so only add if port actually set.
                 retval+=":$port"
             }
             Logger.Forest.i(">>>>>>> ================================== getHost: $retval")

            return retval
           }
        }

    }

}
