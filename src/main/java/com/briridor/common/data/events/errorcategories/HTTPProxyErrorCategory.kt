package com.briridor.common.data.events.errorcategories

/**
 * Errors relating to download that occur within the HTTP Proxy that is delivering content.
 *
 */

sealed class HTTPProxyErrorCategory : ErrorCategory {

    override fun categoryCode(): Int { return 3 }

    override fun categoryDescription(): String { return "HTTP Proxy Error (Errors relating to download that occur within the HTTP Proxy that is delivering content.)"}

    /**
     * No error in this category is ever reported as an analytic event, whatever its code.
     */
    override fun shouldSendAnalyticEvent() = false

    /**
     * Default Error category
     */
    class DefaultError(sourceFile: String?, sourceLine: Int?, errorCode: HTTPProxyErrorCode, errorMessage: String? = null, fastPlay: Boolean? = null)
        : HTTPProxyErrorCategory(sourceFile, sourceLine, EventError(errorCode, errorMessage), fastPlay)

    /**
     * Private, so DefaultError is the only subclass and every instance carries an
     * HTTPProxyErrorCode.
     */
    private constructor(sourceFile: String?, sourceLine: Int?, eventError: EventError, fastPlay: Boolean?)
            : super(sourceFile, sourceLine, eventError, fastPlay)

    /**
     * Values run 3000–3005, in the 3000 block that matches categoryCode 3.
     */
    enum class HTTPProxyErrorCode(val value : Int) : Code {
        AUTH_TIMEOUT(3000), //"Timeout waiting to verify device was authorized to play asset"

        ASSET_OUTSIDE_WINDOW(3001), //"Asset is outside viewing window"

        ASSET_EXPIRED(3002), //"Attempt to play expired asset"

        ASSET_INVALID_OR_NOT_PASS_THRU(3003),
        //"Asset to play was either invalid or protection was not passthru"

        PORT_FAILURE(3004), //"HTTP server proxy unable to listen on specified port"

        ASSET_ADS_EXPIRED(3005), //"Attempt to play Asset with Ads that have expired\n"

        ;
        override fun value(): Int {
            return value
        }

        /**
         * This when has no else, so every new constant needs its own text here or the build fails.
         */
        override fun description(): String {
            return when(this) {
                AUTH_TIMEOUT -> "Timeout waiting to verify device was authorized to play asset"
                ASSET_OUTSIDE_WINDOW -> "Asset is outside viewing window"
                ASSET_EXPIRED -> "Attempt to play expired Asset"
                ASSET_INVALID_OR_NOT_PASS_THRU -> "Asset to play was either invalid or protection was not passthru"
                PORT_FAILURE -> "HTTP server proxy unable to listen on specified port"
                ASSET_ADS_EXPIRED -> "Attempt to play Asset with Ads that have expired\n"
            }
        }
    }
}
