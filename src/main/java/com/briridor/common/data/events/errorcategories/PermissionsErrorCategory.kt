/*
 * Defines the permissions error category, with its fixed category code, description and analytics
 * flag, plus a code enum and a DefaultError subclass. DefaultError packs a code and an optional
 * message into an EventError and passes it, with the source location and fastPlay, to
 * ErrorCategory.
 */
package com.briridor.common.data.events.errorcategories

sealed class PermissionsErrorCategory(sourceFile: String?, sourceLine: Int?, eventError: EventError, fastPlay: Boolean?) : ErrorCategory(sourceFile, sourceLine, eventError, fastPlay) {
    override fun categoryDescription() = "Permissions Error (Errors with SDK integration or configuration that will impact system operation.)"

    /**
     * Category 7; the enum codes below use the 7000 block, which is this number times 1000 plus an
     * offset, so the next new code would be 7004.
     */
    override fun categoryCode() = 7

    override fun shouldSendAnalyticEvent() = false

    /**
     * An enum describing the possible errors within the permissions domain.
     */
    enum class PermissionsErrorCode(val value: Int) : Code {
        LIFETIME_DOWNLOAD_LIMIT(7000),
        MAX_DOWNLOADS_PER_ACCOUNT(7001),
        EXTERNAL_POLICY_SERVICE_DENIED(7002),
        MAX_COPIES_PER_ACCOUNT(7003);

        override fun value() = value

        /**
         * The when covers every entry with no else branch, so adding an entry without a matching
         * description fails to compile.
         */
        override fun description(): String =
            when (this) {
                LIFETIME_DOWNLOAD_LIMIT -> "Lifetime Download Limit"
                MAX_DOWNLOADS_PER_ACCOUNT ->  "Max Downloads Per Account"
                EXTERNAL_POLICY_SERVICE_DENIED -> "External Policy Service Denied"
                MAX_COPIES_PER_ACCOUNT -> "Max Copies Per Account"
            }
    }


    /**
     * Describes a generic permission error event.
     *
     * @param errorCode - A code describing the error which occurred.
     */
    class DefaultError(sourceFile: String?, sourceLine: Int?, errorCode: PermissionsErrorCode, errorMessage: String? = null, fastPlay: Boolean? = null) : PermissionsErrorCategory(sourceFile, sourceLine, EventError(errorCode, errorMessage), fastPlay)
}
