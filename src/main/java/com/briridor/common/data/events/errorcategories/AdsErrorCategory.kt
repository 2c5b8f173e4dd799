package com.briridor.common.data.events.errorcategories

/**
 * Sealed, so every ads error is built through a nested subclass. DefaultError always carries
 * REFRESH_FAILURE with the caller's optional message.
 */
sealed class AdsErrorCategory(
    sourceFile: String?,
    sourceLine: Int?,
    eventError: EventError,
    fastPlay: Boolean?
) : ErrorCategory(sourceFile, sourceLine, eventError, fastPlay) {

    /** defined ads error codes */
    enum class AdsErrorCode(val value: Int) : Code {
        REFRESH_FAILURE(6000);

        override fun value(): Int = value
        /**
         * The when is exhaustive, so adding a code without a description here will not compile.
         */
        override fun description() = when (this) {
            REFRESH_FAILURE -> "Ads refresh failed"
        }
    }

    /**
     * Matches the 6000 range of AdsErrorCode.
     */
    override fun categoryCode() = 6
    override fun categoryDescription() =
        "Ad Error (Errors relating to processing advertising definitions and storing/delivering ad content.)"

    /**
     * Convenience constructor for creating category error object using the default
     * error for the category. Produces a "Refresh failure" error.
     *
     * @param sourceFile name of class file that triggered error
     * @param sourceLine line in file where error occurred
     * @param errorMessage optional error message to configure other than default
     * @param fastPlay optional fast play flag
     */
    class DefaultError(
        sourceFile: String?,
        sourceLine: Int?,
        errorMessage: String? = null,
        fastPlay: Boolean? = null
    ) : AdsErrorCategory(
        sourceFile,
        sourceLine,
        EventError(
            AdsErrorCode.REFRESH_FAILURE,
            errorMessage
        ),
        fastPlay
    )
}
