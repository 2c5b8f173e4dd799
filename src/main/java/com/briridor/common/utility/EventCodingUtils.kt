package com.briridor.common.utility

import com.briridor.common.data.events.errorcategories.ManifestParserErrorCategory
import com.briridor.common.data.events.errorcategories.ReachabilitySubErrorCode
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * Turns the manifest parser's failures into the error categories that analytics events carry.
 */
object EventCodingUtils {

    /**
     * @param code the parser's error: 3 HTTP (the status in [subErrorCode]), 5 invalid format,
     * 6 no segments, 7 invalid URL, 16 configuration (a ConfigurationErrorCode value in
     * [subErrorCode]); any other is unknown.
     */
    @JvmStatic
    fun createManifestParserErrorCategoryFromCode(code: Int, fastPlay: Boolean?, url: String?, subErrorCode: Int?,
                                                  subErrorMessage: String?, sourceFile: String?, sourceLine: Int?): ManifestParserErrorCategory {
        val configuration = ManifestParserErrorCategory.ConfigurationErrorCode.values().firstOrNull { it.value == subErrorCode }
        return when {
            code == 3 -> ManifestParserErrorCategory.HTTPError(sourceFile, sourceLine, url ?: "", subErrorCode ?: 0, fastPlay)
            code == 5 -> ManifestParserErrorCategory.InvalidManifestFormatError(sourceFile, sourceLine, url ?: "", fastPlay)
            code == 6 -> ManifestParserErrorCategory.NoAssetSegmentsError(sourceFile, sourceLine, url ?: "", fastPlay)
            code == 7 -> ManifestParserErrorCategory.URLInvalidError(sourceFile, sourceLine, url ?: "", fastPlay)
            code == 16 && configuration != null -> ManifestParserErrorCategory.ConfigurationError(sourceFile, sourceLine, configuration, fastPlay)
            else -> ManifestParserErrorCategory.UnknownError(sourceFile, sourceLine, subErrorMessage, fastPlay)
        }
    }

    /** A failure to reach the manifest's server, by the kind of exception. */
    @JvmStatic
    fun createNetworkManifestParserErrorCategory(e: IOException, fastPlay: Boolean?, url: String?, sourceFile: String?,
                                                 sourceLine: Int?): ManifestParserErrorCategory {
        val reason = when (e) {
            is UnknownHostException -> ReachabilitySubErrorCode.DNS_UNKNOWN_HOST
            is SocketTimeoutException -> ReachabilitySubErrorCode.CONNECTION_TIMEOUT
            is ConnectException -> ReachabilitySubErrorCode.CONNECTION_CANNOT_CONNECT_TO_HOST
            is SSLException -> ReachabilitySubErrorCode.SSL_SECURE_CONNECTION_FAILED
            else -> ReachabilitySubErrorCode.CONNECTION_UNKNOWN
        }
        return ManifestParserErrorCategory.NetworkReachabilityError(sourceFile, sourceLine, url, reason, e.message, fastPlay)
    }
}
