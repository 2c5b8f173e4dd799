/*
 * Defines the PlayAssure error category, code 10, and its error codes; DefaultError wraps a code
 * and an optional message in an EventError and passes it to ErrorCategory. Unlike categories whose
 * constructor takes a fastPlay argument, this one always passes null for it, so no PlayAssure
 * error can carry a fastPlay value.
 */
package com.briridor.common.data.events.errorcategories

sealed class PlayAssureErrorCategory(sourceFile: String?, sourceLine: Int?, eventError: EventError) : ErrorCategory(sourceFile, sourceLine, eventError, null) {
    override fun categoryDescription() = "PlayAssure Error (All PlayAssure related errors)"

    override fun categoryCode() = 10

    /**
     * Returns false for every PlayAssure error, whichever code it carries.
     */
    override fun shouldSendAnalyticEvent() = false

    /**
     * An enum describing the possible errors within the playassure domain.
     */
    enum class PlayAssureErrorCode(val value: Int) : Code {
        /**
         * Codes run from 10_000 to 10_008, which is categoryCode() 10 times 1000 plus the entry's
         * offset; PARAMETER_INVALID and PARAMETER_ERROR are separate codes with separate
         * descriptions.
         */
        PARAMETER_INVALID(10_000),
        SEGMENT_CREATION_FAILURE(10_001),
        NETWORK_ERROR(10_002),
        PARAMETER_ERROR(10_003),
        WEB_SERVER_STARTUP_FAILURE(10_004),
        MANIFEST_PARSING_FAILURE(10_005),
        SUB_MANIFEST_PARSING_FAILURE(10_006),
        NOT_AUTHENTICATED(10_007),
        PLAYBACK_FAILURE(10_008),
        /**
         * The trailing semicolon closes the entry list on its own line, so a new entry can be
         * added above it without editing the previous line.
         */
        ;

        override fun value() = value

        override fun description(): String =
            when (this) {
                PARAMETER_INVALID -> "PlayAssure invalid parameter"
                SEGMENT_CREATION_FAILURE -> "PlayAssure create segment failure"
                NETWORK_ERROR -> "PlayAssure network error"
                PARAMETER_ERROR -> "PlayAssure parameter error"
                WEB_SERVER_STARTUP_FAILURE -> "Web server startup failure"
                MANIFEST_PARSING_FAILURE -> "Manifest parsing failure"
                SUB_MANIFEST_PARSING_FAILURE -> "Submanifest parsing failure"
                NOT_AUTHENTICATED -> "PlayAssure not authenticated"
                PLAYBACK_FAILURE -> "PlayAssure playback failure"
            }
    }

    /**
     * Describes a generic playassure error event.
     *
     * @param errorCode - A code describing the error which occurred.
     */
    class DefaultError(sourceFile: String?, sourceLine: Int?, errorCode: PlayAssureErrorCode, errorMessage: String? = null) : PlayAssureErrorCategory(sourceFile, sourceLine, EventError(errorCode, errorMessage))
}
