package com.briridor.common.data.events.errorcategories

/**
 * Unlike the ads and DRM categories, DefaultError here does not fix a code. The caller must pick a
 * BackplaneErrorCode, and fastPlay defaults to null.
 */
sealed class BackplaneErrorCategory(
    sourceFile: String?,
    sourceLine: Int?,
    eventError: EventError,
    fastPlay: Boolean?
) : ErrorCategory(sourceFile, sourceLine, eventError, fastPlay) {

    /** defined backplane error codes */
    enum class BackplaneErrorCode(val value: Int) : Code {
        /**
         * Values run contiguously from 8000 through 8012. Nothing checks uniqueness, so a reused
         * value would make two codes indistinguishable through value().
         */
        URL_INVALID(8000),
        NOT_REACHABLE(8001),
        RESPONSE_NIL(8002),
        INVALID_CREDENTIALS(8003),
        SAVE_DEVICE_ERROR(8004),
        PERMISSIONS_UNKNOWN_FAILURE(8005),
        REGISTER_REQUEST_DATA_INVALID(8006),
        REQUESTS_THROTTLED(8007),
        AUTH_FAILURE(8008),
        UNREGISTER_DEVICE_STATUS_ERROR(8009),
        UNREGISTER_DEVICE_INTERNAL_ERROR(8010),
        SEND_LOGS_FAILURE(8011),
        SYNC_FAILURE(8012);

        override fun value(): Int = value
        /**
         * Exhaustive when: every new constant needs a description here or the file will not
         * compile.
         */
        override fun description() = when (this) {
            URL_INVALID -> "Backplane URL was invalid"
            NOT_REACHABLE -> "Backplane not reachable"
            RESPONSE_NIL -> "Backplane nil response"
            INVALID_CREDENTIALS -> "Backplane invalid credentials"
            SAVE_DEVICE_ERROR -> "Backplane save device error"
            PERMISSIONS_UNKNOWN_FAILURE -> "Backplane permissions unknown failure"
            REGISTER_REQUEST_DATA_INVALID -> "Register request data invalid"
            REQUESTS_THROTTLED -> "Backplane requests throttled"
            AUTH_FAILURE -> "Backplane auth failure"
            UNREGISTER_DEVICE_STATUS_ERROR -> "Backplane unregister device status error"
            UNREGISTER_DEVICE_INTERNAL_ERROR -> "Backplane unregister device internal error"
            SEND_LOGS_FAILURE -> "Backplane send logs failure"
            SYNC_FAILURE -> "Backplane sync failure"
        }
    }

    /**
     * Category 8 matches the 8000 range of BackplaneErrorCode.
     */
    override fun categoryCode(): Int = 8
    override fun categoryDescription() = "Backplane Error (Error occurred in backplane communication)"
	
	/**
	 * @return whether an analytic event should be sent; never for backplane errors
	 */
	override fun shouldSendAnalyticEvent() = false
	
    /**
     * Convenience constructor for creating category error object using the default
     * error for the category
     *
     * @param sourceFile name of class file that triggered error
     * @param sourceLine line in file where error occurred
     * @param backplaneErrorCode the backplane error code to use
     * @param errorMessage optional error message to configure other than default
     */
    class DefaultError(
        sourceFile: String?,
        sourceLine: Int?,
        backplaneErrorCode: BackplaneErrorCode,
        errorMessage: String? = null,
        fastPlay: Boolean? = null
    ) : BackplaneErrorCategory(
        sourceFile,
        sourceLine,
        EventError(
            backplaneErrorCode,
            errorMessage
        ),
        fastPlay
    )
}
