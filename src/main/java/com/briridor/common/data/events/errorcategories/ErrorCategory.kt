package com.briridor.common.data.events.errorcategories

/**
 * The abstract base class for all Error Categories.
 */
abstract class ErrorCategory(val sourceFile : String?, val sourceLine : Int?, val eventError: EventError, val fastPlay: Boolean? )  {

    companion object {
        /**
         * Category codes must stay distinct, because each one is multiplied by 1000 below to form
         * that category's starting code.
         */
        const val DOWNLOADER_ERROR_CATEGORY_CODE = 1
        const val MANIFEST_PARSER_ERROR_CATEGORY_CODE = 2
        const val HTTP_PROXY_ERROR_CATEGORY_CODE = 3
        const val PLAYER_ERROR_CATEGORY_CODE = 4
        const val DRM_ERROR_CATEGORY_CODE = 5
        const val ADS_ERROR_CATEGORY_CODE = 6
        const val PERMISSIONS_ERROR_CATEGORY_CODE = 7
        const val BACKPLANE_ERROR_CATEGORY_CODE = 8
        const val PLAYLIST_ERROR_CATEGORY_CODE = 9
        const val PLAYASSURE_ERROR_CATEGORY_CODE = 10

        const val GENERAL_ERROR_CATEGORY_CODE = 0

        /**
         * For example, downloader 1 gives 1000, which matches the DownloaderErrorCode values 1000
         * to 1006. GENERAL gives 0.
         */
        const val DOWNLOADER_ERROR_STARTING_CODE = DOWNLOADER_ERROR_CATEGORY_CODE * 1000
        const val MANIFEST_PARSER_ERROR_STARTING_CODE = MANIFEST_PARSER_ERROR_CATEGORY_CODE * 1000
        const val HTTP_PROXY_ERROR_STARTING_CODE = HTTP_PROXY_ERROR_CATEGORY_CODE * 1000
        const val PLAYER_ERROR_STARTING_CODE = PLAYER_ERROR_CATEGORY_CODE * 1000
        const val DRM_ERROR_STARTING_CODE = DRM_ERROR_CATEGORY_CODE * 1000
        const val ADS_ERROR_STARTING_CODE = ADS_ERROR_CATEGORY_CODE * 1000
        const val PERMISSIONS_ERROR_STARTING_CODE = PERMISSIONS_ERROR_CATEGORY_CODE * 1000
        const val BACKPLANE_ERROR_STARTING_CODE = BACKPLANE_ERROR_CATEGORY_CODE * 1000
        const val PLAYLIST_ERROR_STARTING_CODE = PLAYLIST_ERROR_CATEGORY_CODE * 1000
        const val PLAYASSURE_ERROR_STARTING_CODE = PLAYASSURE_ERROR_CATEGORY_CODE * 1000

        const val GENERAL_ERROR_STARTING_CODE = GENERAL_ERROR_CATEGORY_CODE * 1000

        /**
         * Width of each category's block of codes. With starting codes 1000 apart, the blocks do
         * not overlap.
         */
        const val MAX_ERRORS_PER_CATEGORY = 1000
    }

    /**
     * Any error code returned within this category could be within the given code range, [categoryCode, categoryCode + 999]
     */
    fun errorCodeRange() : Pair<Int,Int> {
        // Both ends are inclusive, so the pair spans exactly MAX_ERRORS_PER_CATEGORY values.
        return Pair(categoryCode(), categoryCode() + (MAX_ERRORS_PER_CATEGORY - 1))
    }

    /**
     * Context within the category.  This serves as the category description first, the error code specified
     * for the given context second, and can also contain an arbitrary error string that can useful
     * in certain error conditions vs a category or well defined error code alone
     */
    fun description(): String {
        val builder: StringBuilder = StringBuilder()
        // "(FastPlay)" is added only when fastPlay is true, and is omitted when it is false or
        // null.
        builder.append(" \n${categoryDescription()} ${if (fastPlay !=null && fastPlay) "(FastPlay)" else ""}\n")
        builder.append("   Code: ${eventError.errorCode.value()} (${eventError.errorCode.description()})\n")
        // Each optional field adds a line only when it is non-null. Both messages share the
        // "Message:" label.
        eventError.errorMessage?.let { builder.append("Message: $it\n")}
        eventError.subErrorCode?.let { builder.append("SubCode: ${it.value()} (${it.description()})\n") }
        eventError.subErrorMessage?.let { builder.append("Message: $it\n")}
        // The source line appears only when there is a source file, and its number only when
        // sourceLine is non-null.
        sourceFile?.let{ builder.append(" Source: $sourceFile ${if (sourceLine != null) "("+sourceLine+")" else "" }\n") }
        return builder.toString()
    }

    /**
     * Determines whether the current [ErrorCategory] should be reported when generating analytics events.
     * By default this will return `true` to ensure errors are reported.
     */
    open fun  shouldSendAnalyticEvent() : Boolean {
        return true
    }

    /**
     * The numerical category code
     */
    abstract fun categoryCode() : Int

    /**
     * The generic category description
     */
    abstract fun categoryDescription() : String
}
