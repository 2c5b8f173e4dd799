package com.briridor.common.data.events.errorcategories

/**
 * DefaultError always reports RETRIEVAL_FAILURE with no custom message. The OS code is wrapped in
 * an IntegerCode labelled "OS DRM error", and a null osCode passes null rather than a zero code.
 */
sealed class DRMErrorCategory (
    sourceFile: String?,
    sourceLine: Int?,
    eventError: EventError,
    fastPlay: Boolean?
) : ErrorCategory(sourceFile, sourceLine, eventError, fastPlay) {

    /** defined DRM error codes */
    enum class DRMErrorCode(val value: Int) : Code {
        RETRIEVAL_FAILURE(5000);

        override fun value(): Int = value
        /**
         * Exhaustive when, so a new code without a description fails to compile.
         */
        override fun description() = when (this) {
            RETRIEVAL_FAILURE -> "DRM retrieval failed during parsing and the SDK is set to require a DRM license prior to download"
        }
    }

    override fun categoryCode() = 5
    override fun categoryDescription() =
        "DRM Error (Errors that occur while fetching or processing DRM.)"

    /**
     * Convenience constructor for creating category error object using the default
     * error for the category.  Produces a "Retrieval failure" error.
     * @param sourceFile name of class file that triggered error
     * @param sourceLine line in file where error occurred
     * @param osCode error code from the OS drm implementation
     * @param osMessage human readable message from the os API
     * @param fastPlay optional fast play flag
     */
    class DefaultError(
        sourceFile: String?,
        sourceLine: Int?,
        osCode: Int?,
        osMessage: String?,
        fastPlay: Boolean? = null
    ) : DRMErrorCategory(
        sourceFile,
        sourceLine,
        EventError(
            DRMErrorCode.RETRIEVAL_FAILURE,
            null,
            osCode?.let { IntegerCode(it, "OS DRM error") },
            osMessage
        ),
        fastPlay
    )
}
