package com.briridor.common.data.events.errorcategories

/**
 * fastPlay is always null here, and DefaultError offers no way to set it.
 */
sealed class PlaylistErrorCategory(sourceFile: String?, sourceLine: Int?, eventError: EventError) : ErrorCategory(sourceFile, sourceLine, eventError, null) {
    override fun categoryDescription() = "Playlist Error (Errors reported from playlists (auto-download))"

    /**
     * Codes run from 9_000 to 9_002, each being category 9 times 1000 plus an offset.
     */
    override fun categoryCode() = 9

    override fun shouldSendAnalyticEvent() = false

    /**
     * An enum describing the possible errors within the playlist domain.
     */
    enum class PlaylistErrorCode(val value: Int) : Code {
        INACTIVE(9_000),
        PARAMETER_INVALID(9_001),
        INTERNAL_ERROR(9_002),
        ;

        override fun value() = value

        /**
         * Every constant needs a branch, since this when is an exhaustive expression.
         */
        override fun description(): String =
            when (this) {
                INACTIVE -> "Playlist was no-longer active"
                PARAMETER_INVALID -> "Invalid Playlist parameter"
                INTERNAL_ERROR -> "Internal error"
            }
    }

    /**
     * Describes a generic Playlist error event.
     *
     * @param errorCode - A code describing the error which occurred.
     */
    class DefaultError(sourceFile: String?, sourceLine: Int?, errorCode: PlaylistErrorCode, errorMessage: String? = null) : PlaylistErrorCategory(sourceFile, sourceLine, EventError(errorCode, errorMessage))
}
