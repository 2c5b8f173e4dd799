package com.briridor.common.data.events.errorcategories

sealed class PlayerErrorCategory(sourceFile: String?, sourceLine: Int?, eventError: EventError, fastPlay: Boolean?) : ErrorCategory(sourceFile, sourceLine, eventError, fastPlay) {
    override fun categoryDescription() = "Player Error (Errors from the player during playback of downloaded content.)"

    /**
     * Category 4 pairs with codes 4000 and 4001 below, each being 4 times 1000 plus an offset.
     * Keep them in step.
     */
    override fun categoryCode() = 4

    override fun shouldSendAnalyticEvent() = false

    /**
     * An enum describing the possible errors within the player domain.
     */
    enum class PlayerErrorCode(val value: Int) : Code {
        ASSET_TYPE_NOT_SUPPORTED(4000),
        ASSET_NOT_YET_PLAYABLE(4001),
        /**
         * The semicolon ends the constant list, so new constants go before it, each followed by a
         * comma.
         */
        ;

        override fun value() = value

        override fun description(): String =
            when (this) {
                ASSET_TYPE_NOT_SUPPORTED -> "Asset type not supported on this Player"
                ASSET_NOT_YET_PLAYABLE -> "Asset not yet playable"
            }
    }

    /**
     * Describes a generic player error event.
     *
     * @param errorCode - A code describing the error which occurred.
     */
    class DefaultError(sourceFile: String?, sourceLine: Int?, errorCode: PlayerErrorCode, errorMessage: String? = null, fastPlay: Boolean? = null) : PlayerErrorCategory(sourceFile, sourceLine, EventError(errorCode, errorMessage),fastPlay)
}
