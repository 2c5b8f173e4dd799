/*
 * Connects Media3's DRM callback to the library's network client and content protection
 * integrations. Provision and key requests arrive through the synchronous MediaDrmCallback
 * methods, are mapped to a key system, and run to completion with runBlocking. A license request
 * takes its URL, headers and query parameters from the matching key system configuration when
 * there is one, and otherwise uses the key request's own server URL. A per-key-system integration,
 * built lazily and cached, may rewrite the request, answer it without any network call, or replace
 * the response body. Errors raised while opening or reading a request are rethrown as
 * MediaDrmCallbackException.
 */
package com.valsafen.android.internal.drm

import android.net.Uri
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.MediaDrmCallback
import androidx.media3.exoplayer.drm.MediaDrmCallbackException
import com.valsafen.android.api.contentprotection.ContentProtectionIntegration
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.contentprotection.Request
import com.valsafen.android.api.contentprotection.RequestMethod
import com.valsafen.android.api.contentprotection.Response
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.internal.contentprotection.ContentProtectionResponse
import com.valsafen.android.internal.integration.ContentProtectionInitProvider
import com.valsafen.android.internal.network.NetworkClient
import kotlinx.coroutines.runBlocking
import java.io.IOException
import java.net.URL
import java.util.UUID

@Suppress("DEPRECATION")
internal class ContentProtectionDrmCallback(
    private val network: NetworkClient,
    private val drmConfiguration: DRMConfiguration?,
    private val contentProtectionIntegrationInitProvider: ContentProtectionInitProvider
) : MediaDrmCallback {
    /**
     * Filled only by getIntegration. A null result is cached too, so each key system asks the init
     * provider at most once per callback instance.
     */
    private val contentProtectionIntegrations: MutableMap<KeySystemId, ContentProtectionIntegration> =
        mutableMapOf()

    override fun executeProvisionRequest(
        uuid: UUID,
        provisionRequest: ExoMediaDrm.ProvisionRequest
    ): ByteArray = run {
        // An unrecognised UUID fails here, before any network work is done.
        val keySystemId =
            keySystemIdOf(uuid)
                ?: throw wrapException(IllegalStateException("Unsupported key system with UUID=$uuid"))
        // The provisioning payload travels as UTF-8 text in the signedRequest query parameter of
        // the default URL, and the POST request sets no body of its own.
        val url = Uri.parse(provisionRequest.defaultUrl)
            .buildUpon()
            .appendQueryParameter("signedRequest", Util.fromUtf8Bytes(provisionRequest.data))
            .toString()

        // Both callback methods are synchronous, so runBlocking holds the calling thread until the
        // HTTP exchange finishes.
        runBlocking {
            executeRequest(
                Request(url).apply {
                    method = RequestMethod.POST
                }, provisionRequestSubType(keySystemId)
            ).body!!
        }
    }

    override fun executeKeyRequest(
        uuid: UUID,
        keyRequest: ExoMediaDrm.KeyRequest
    ): ByteArray = run {
        val keySystemId =
            keySystemIdOf(uuid)
                ?: throw wrapException(IllegalStateException("Unsupported key system with UUID=$uuid"))
        // Key requests share the suspend license flow below, which is also callable directly from
        // coroutine code.
        runBlocking {
            requestLicense(keySystemId, keyRequest)
        }
    }

    suspend fun requestLicense(keySystemId: KeySystemId, keyRequest: ExoMediaDrm.KeyRequest): ByteArray {
        val keySystemConfiguration = drmConfiguration?.let {
            findKeySystemConfiguration(it, keySystemId)
        }
        // A configured URL is used only if it is non-empty. For example, an empty
        // licenseAcquisitionURL falls back to keyRequest.licenseServerUrl.
        var url: String = keySystemConfiguration?.licenseAcquisitionURL?.takeIf { it.isNotEmpty() }
            ?: keyRequest.licenseServerUrl

        // This is reached only when neither the configuration nor the key request supplies a URL.
        if (url.isEmpty()) {
            throw wrapException(IllegalStateException("No license URL"))
        }

        // PlayReady license servers are sent a SOAP AcquireLicense call. Every other key system
        // gets raw binary.
        val requestHeaders: MutableMap<String, String> = if (keySystemId == KeySystemId.PLAYREADY) {
            mutableMapOf(
                "Content-Type" to "text/xml",
                "SOAPAction" to "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense"
            )
        } else {
            mutableMapOf("Content-Type" to "application/octet-stream")
        }
        if (keySystemConfiguration != null) {
            // Combine request-specific headers with the headers specified in the API.
            val headers = keySystemConfiguration.headers
            if (headers != null) {
                // The API headers are merged after the defaults, so a configured Content-Type
                // replaces the default one.
                requestHeaders += headers
            }
            val queryParameters = keySystemConfiguration.queryParameters
            if (queryParameters != null) {
                // Query parameters are appended to whichever URL was chosen above, and any
                // parameters it already has are kept.
                val uriBuilder = Uri.parse(url).buildUpon()
                for ((key, value) in queryParameters) {
                    uriBuilder.appendQueryParameter(key, value)
                }
                url = uriBuilder.toString()
            }
        }

        var valsafenRequest: Request = Request(url).apply {
            method = RequestMethod.POST
            headers = requestHeaders
            body = keyRequest.data
        }
        // This is null when there is no DRM configuration, or when a custom integration has no id.
        val contentProtectionIntegration = getIntegration(keySystemId)
        if (contentProtectionIntegration != null) {
            // First, let the contentProtectionIntegration modify the request (if implemented).
            val requestResult = awaitLicenseRequest {
                @Suppress("DEPRECATION")
                contentProtectionIntegration.onLicenseRequest(valsafenRequest, it)
            }
            // With RetryRequest, the rewritten request is sent instead. With LicenseCompleted, the
            // integration's response is returned and no network call is made. Any other result
            // sends the original request unchanged.
            when (requestResult) {
                is LicenseResult.RetryRequest -> valsafenRequest = requestResult.request
                is LicenseResult.LicenseCompleted -> {
                    return requestResult.response
                }
                else -> {

                }
            }
        }

        val response = executeRequest(valsafenRequest, licenseRequestSubType(keySystemId))
        // Precedence: the integration's replacement body, then the server body, then an empty
        // array, so this method never returns null.
        val body = if (contentProtectionIntegration != null) {
            // And let the contentProtectionIntegration access the response as well.
            @Suppress("DEPRECATION")
            awaitLicenseResponse { contentProtectionIntegration.onLicenseResponse(response, it) }
        } else {
            null
        } ?: response.body ?: byteArrayOf()

        return body
    }

    /**
     * Sends a request through the interceptable network client, tagged as content protection with
     * the given subtype. It returns the response only for 2xx statuses.
     */
    suspend fun executeRequest(request: Request, subType: RequestSubType): Response {
        val uri = Uri.parse(request.url)
        val valsafenRequest = network.createInterceptableRequest(
            request.method.name,
            URL(uri.toString()),
            request.headers,
            request.body,
            RequestType.CONTENT_PROTECTION,
            subType
        )

        @Suppress("DEPRECATION_ERROR")
        return valsafenRequest.use { valsaFenRequest ->
            var responseBytes: ByteArray?
            var headers: Map<String, String> = mapOf()
            // This starts as the request URI, so an error thrown before open() returns still
            // reports a URI. After open(), it holds the URL the response reports.
            var responseUri = uri

            try {
                val response = valsaFenRequest.open()
                responseUri = Uri.parse(response.url.toString())
                headers = response.headers
                val status = response.status
                val statusText = response.statusText
                // Any status outside the 2xx range is treated as a failed request.
                if (status !in 200..299) {
                    // For example, status 403 throws here. The catch below wraps it like any other
                    // exception.
                    throw IOException("Error during HTTP request - status: $status, statusText: $statusText")
                }
                responseBytes = response.getBody()
                ContentProtectionResponse(
                    request,
                    responseUri.toString(),
                    status,
                    statusText ?: "",
                    headers,
                    responseBytes
                )
            } catch (e: Exception) {
                // The DataSpec is rebuilt from the library request so the player sees what was
                // sent. Headers become single-item lists to fit the Media3 type, and zero bytes
                // are reported as loaded.
                throw MediaDrmCallbackException(
                    DataSpec.Builder()
                        .setUri(Uri.parse(request.url))
                        .setHttpRequestHeaders(request.headers)
                        .setHttpMethod(request.method.toHttpMethod())
                        .setHttpBody(request.body)
                        .build(),
                    responseUri,
                    headers.mapValues { listOf(it.value) },
                    /* bytesLoaded= */ 0,
                    e
                )
            }
        }
    }

    /**
     * Resolves the integration id from the DRM configuration, then returns the cached integration
     * for the key system or builds and caches one.
     */
    fun getIntegration(keySystemId: KeySystemId): ContentProtectionIntegration? {
        val drmConfiguration = drmConfiguration ?: return null
        val integrationId: String = when {
            drmConfiguration.integration == DRMIntegrationId.CUSTOM -> {
                // A custom integration without an id returns null before the cache is touched, so
                // nothing is stored for it.
                drmConfiguration.customIntegrationId ?: return null
            }

            else -> {
                drmConfiguration.integration.integrationId
            }
        }
        // This checks containsKey rather than a non-null lookup, so a previously cached null is
        // returned instead of being rebuilt.
        if (contentProtectionIntegrations.containsKey(keySystemId)) {
            return contentProtectionIntegrations[keySystemId]
        }
        contentProtectionIntegrationInitProvider.buildContentProtectionIntegration(
            integrationId,
            keySystemId,
            drmConfiguration
        ).also {
            contentProtectionIntegrations[keySystemId] = it
            return it
        }
    }
}
