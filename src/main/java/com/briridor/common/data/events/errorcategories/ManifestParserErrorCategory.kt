/*
 * Builds errors for manifest fetching and parsing under category code 2. Each nested subclass
 * takes its own arguments and fixes the top-level code to one private ManifestParserErrorCode. It
 * puts the remaining values into the EventError's message, sub-code and sub-message slots, then
 * passes them to the shared private constructor. Which slot a value lands in differs by subclass:
 * the URL is errorMessage in HTTPError and URLInvalidError, but subErrorMessage in
 * InvalidManifestFormatError and MIMEInvalidError. Because the code enum is private, callers
 * choose an error by subclass rather than by code.
 */
package com.briridor.common.data.events.errorcategories

/**
 * Sealed with a private constructor, so the ten nested subclasses are the only ways to build a
 * manifest parser error.
 */
sealed class ManifestParserErrorCategory : ErrorCategory {

    /**
     * Category 2 pairs with the 2000-range codes below, as category 3 pairs with the 3000-range
     * HTTP proxy codes.
     */
    override fun categoryCode(): Int { return 2 }

    override fun categoryDescription(): String { return "Manifest Parser Error (Errors that occur while fetching or parsing manifests for segmented assets.)"}

    /**
     * Reports every error except UnknownError, since only that subclass uses UNKNOWN_ERROR (2009).
     * For example, an HTTPError (2001) returns true and an UnknownError returns false.
     */
    override fun shouldSendAnalyticEvent(): Boolean {
        return eventError.errorCode.value() != ManifestParserErrorCode.UNKNOWN_ERROR.value
    }

    /**
     * NetworkReachabilityError
     *
     * @param reachabilitySubErrorCode ReachabilitySubErrorCode
     */
    class NetworkReachabilityError(sourceFile: String?, sourceLine: Int?,
                                   url : String?,
                                   reachabilitySubErrorCode : ReachabilitySubErrorCode,
                                   osMessage : String?,
                                   fastPlay: Boolean? = null)
        : ManifestParserErrorCategory(sourceFile, sourceLine,
        EventError(ManifestParserErrorCode.NETWORK_REACHABILITY_ERROR, url, reachabilitySubErrorCode, osMessage),
        fastPlay)

    /**
     *  HTTPError
     *
     * @param httpCode Int
     */
    class HTTPError(sourceFile: String?, sourceLine: Int?,
                    url : String,
                    httpCode : Int,
                    fastPlay: Boolean? = null)
        : ManifestParserErrorCategory(sourceFile, sourceLine,
        EventError(ManifestParserErrorCode.HTTP_ERROR, url, IntegerCode(httpCode, "HTTP response code")),
        fastPlay)


    /**
     * Takes no message of its own. The ConfigurationErrorCode goes into subErrorCode under the
     * top-level CONFIGURATION_ERROR, so CODEC_NOT_FOUND is recorded as 2008 with sub-code 6.
     */
    class ConfigurationError(sourceFile: String?,
                             sourceLine: Int?,
                             errorCode: ConfigurationErrorCode,
                             fastPlay: Boolean? = null)
        : ManifestParserErrorCategory(sourceFile, sourceLine,
        EventError(ManifestParserErrorCode.CONFIGURATION_ERROR, subErrorCode = errorCode),
        fastPlay)

    /**
     * MIMEInvalidError
     *
     * @param receivedMIME String
     * @param expectedMIME String
     * @param url String
     */
    class MIMEInvalidError(sourceFile: String?,
                           sourceLine: Int?,
                           receivedMIME: String,
                           expectedMIME: String,
                           url: String,
                           fastPlay: Boolean? = null)
        : ManifestParserErrorCategory(sourceFile, sourceLine,
        EventError(ManifestParserErrorCode.MIME_TYPES_INVALID,
                "$receivedMIME|$expectedMIME",
                IntegerCode(0, "URL"),
                "$url"),
        fastPlay)

    /**
     * IOError
     *
     * @param subCode Code?
     * @param osMessage String?
     */
    class IOError(sourceFile: String?,
                  sourceLine: Int?,
                  errorMessage: String?,
                  subCode: Code?,
                  osMessage: String?,
                  fastPlay: Boolean? = null)
        : ManifestParserErrorCategory(sourceFile, sourceLine,
        EventError(ManifestParserErrorCode.IO_ERROR, errorMessage, subCode, osMessage),
        fastPlay)

    /**
     * InvalidManifestFormatError
     *
     * @param url String
     */
    class InvalidManifestFormatError(sourceFile: String?,
                                     sourceLine: Int?,
                                     url: String,
                                     fastPlay: Boolean? = null)
        : ManifestParserErrorCategory(sourceFile, sourceLine,
        EventError(ManifestParserErrorCode.MANIFEST_FORMAT_INVALID, subErrorMessage = url),
        fastPlay)

    /**
     * NoAssetSegmentsError
     *
     * @param url String - url of manifest for which we have no segments
     */
    class NoAssetSegmentsError(sourceFile: String?,
                               sourceLine: Int?,
                               url : String,
                               fastPlay: Boolean? = null)
        : ManifestParserErrorCategory(sourceFile, sourceLine,
        EventError(ManifestParserErrorCode.NO_ASSET_SEGMENTS, url),
        fastPlay)

    /**
     * URLInvalidError
     *
     * @param url String - url
     */
    class URLInvalidError(sourceFile: String?,
                          sourceLine: Int?,
                          url : String,
                          fastPlay: Boolean? = null)
        : ManifestParserErrorCategory(sourceFile, sourceLine,
        EventError(ManifestParserErrorCode.URL_INVALID, url),
        fastPlay)

    /**
     * DuplicateAssetIDsError
     *
     */
    class DuplicateAssetIDsError(sourceFile: String?,
                                 sourceLine: Int?,
                                 fastPlay: Boolean? = null)
        : ManifestParserErrorCategory(sourceFile, sourceLine,
        EventError(ManifestParserErrorCode.DUPLICATE_ASSET_IDS),
        fastPlay)

    /**
     * UnknownError
     *
     */
    class UnknownError(sourceFile: String?,
                                 sourceLine: Int?,
                                 message : String?,
                                 fastPlay: Boolean? = null)
        : ManifestParserErrorCategory(sourceFile, sourceLine,
        EventError(ManifestParserErrorCode.UNKNOWN_ERROR, message),
        fastPlay)

    /**
     * A custom constructor to be used for all error classes.
     *
     * @param eventError EventError
     */
    private constructor(sourceFile: String?, sourceLine: Int?,
                        eventError: EventError, fastPlay: Boolean?)
            : super(sourceFile, sourceLine, eventError, fastPlay)

    /**
     * Private, so only the nested subclasses can choose a top-level code. Outside code sees the
     * code only through the Code interface, as a number and a description.
     */
    private enum class ManifestParserErrorCode(val value : Int) : Code {
        // Values must stay unique within this enum. shouldSendAnalyticEvent compares by value(),
        // so a second constant numbered 2009 would also be treated as unknown and never reported.
        NETWORK_REACHABILITY_ERROR(2000), // "Network reachability error (server connectivity, unresolvable host or other DNS issues, etc)"

        HTTP_ERROR(2001), // "HTTP Error"

        MIME_TYPES_INVALID(2002), // "Invalid MIME types"

        IO_ERROR(2003), // "IO error writing manifests to disk"

        MANIFEST_FORMAT_INVALID(2004), // "Invalid manifest format"

        NO_ASSET_SEGMENTS(2005), // "No segments in the asset after parsing"

        URL_INVALID(2006), // "Manifest or sub-manifest URL is invalid"

        DUPLICATE_ASSET_IDS(2007), // "Multiple copies of same AssetID"

        CONFIGURATION_ERROR(2008), // "Manifest configuration error. (E.G. no renditions match filter settings)"

        UNKNOWN_ERROR(2009), // "Unknown Error during parsing"

        ;

        // Returns the declared number, not the ordinal, so reordering constants leaves the
        // reported codes unchanged.
        override fun value(): Int {
            return value
        }

        // The when has no else branch, so every new constant needs a description here before the
        // code compiles.
        override fun description(): String {
            return when(this) {
                // Used by NetworkReachabilityError, which keeps the URL as errorMessage and the OS
                // text as subErrorMessage.
                NETWORK_REACHABILITY_ERROR -> "Network reachability error (server connectivity, unresolvable host or other DNS issues, etc)"
                // Used by HTTPError, whose actual status travels as the sub-code; a 404 response
                // is recorded as 2001 with sub-code 404.
                HTTP_ERROR -> "HTTP Error"
                // Used by MIMEInvalidError, whose errorMessage joins the received and expected
                // types with a pipe, for example "text/html|application/dash+xml".
                MIME_TYPES_INVALID -> "Invalid MIME types"
                IO_ERROR -> "IO error writing manifests to disk"
                MANIFEST_FORMAT_INVALID -> "Invalid manifest format"
                NO_ASSET_SEGMENTS -> "No segments in the asset after parsing"
                URL_INVALID -> "Manifest or sub-manifest URL is invalid"
                DUPLICATE_ASSET_IDS -> "Multiple copies of same AssetID"
                CONFIGURATION_ERROR -> "Manifest configuration error. (E.G. no renditions match filter settings)"
                UNKNOWN_ERROR -> "Unknown Error during parsing"
            }
        }
    }

    /**
     * Public, unlike ManifestParserErrorCode, because callers pass it to ConfigurationError. Its
     * values 1 to 13 overlap other enums such as GeneralErrorCode, so a sub-code number is only
     * meaningful alongside the top-level 2008.
     */
    enum class ConfigurationErrorCode(val value : Int) : Code {
        USERINFO_INVALID(1), //"UserInfo was invalid"

        WIDEVINE_NOT_SUPPORTED(2), //"Widevine not supported"

        FAIRPLAY_NOT_SUPPORTED(3), //"FairPlay not supported"

        PERSISTENCE_FAILURE(4), //"Failure persisting asset to storage"

        RESOLUTION_NOT_FOUND(5), //"Requested resolution was not found"

        CODEC_NOT_FOUND(6), //"Requested Codec not found"

        PREPLAY_URL_NOT_FOUND(7), //"PrePlay URL missing"

        ASSET_TYPE_UNSUPPORTED(8), //"Unsupported Asset Type"

        ASSET_DOWNLOAD_NOT_ENABLED(9), //"Download not enabled for asset"

        MEDIA_HINT_INVALID(10), //"Media Hint invalid"

        MEDIA_MELON_CONFIG_INVALID(11), //"Media Melon Config invalid"

        UPLYNK_DOWNLOAD_ERROR(12), //"Uplynk Download error"

        UPLYNK_MANIFEST_INVALID(13), //"Uplink Manifest invalid"

        ;

        /**
         * Returns the declared number, so UPLYNK_MANIFEST_INVALID reports 13 even though its
         * ordinal is 12.
         */
        override fun value(): Int {
            return value
        }

        /**
         * Must name every constant, since this when also has no else branch to fall back on.
         */
        override fun description(): String {
            return when(this) {
                USERINFO_INVALID -> " UserInfo was invalid"
                WIDEVINE_NOT_SUPPORTED -> "Widevine not supported"
                FAIRPLAY_NOT_SUPPORTED -> "FairPlay not supported"
                PERSISTENCE_FAILURE -> "Failure persisting asset to storage"
                RESOLUTION_NOT_FOUND -> "Requested resolution was not found"
                CODEC_NOT_FOUND -> "Requested Codec not found"
                PREPLAY_URL_NOT_FOUND -> "PrePlay URL missing"
                ASSET_TYPE_UNSUPPORTED -> "Unsupported Asset Type"
                ASSET_DOWNLOAD_NOT_ENABLED -> "Download not enabled for asset"
                MEDIA_HINT_INVALID -> "Media Hint invalid"
                MEDIA_MELON_CONFIG_INVALID -> "Media Melon Config invalid"
                UPLYNK_DOWNLOAD_ERROR -> "Uplynk Download error"
                UPLYNK_MANIFEST_INVALID -> "Uplink Manifest invalid"
            }
        }
    }
}
