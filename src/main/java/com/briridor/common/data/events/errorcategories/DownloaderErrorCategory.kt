package com.briridor.common.data.events.errorcategories

import android.os.Bundle

/**
 * The abstract base class for all Downloader error categories. Error categories broadly define a
 * common type of error taking place.  Each category has a specific class of possible errors,
 * each defined by a distinct [DownloaderErrorCode], providing for as much detail as
 * possible when recording error situations.  Each category also allows for a general description
 * to give additional context when necessary.
 * Any error logging specific to Downloader errors shall use this Error Category type to ensure
 * consistency in reporting.
 */
abstract class DownloaderErrorCategory private constructor(
    sourceFile : String?,
    sourceLine : Int?,
    eventError: EventError,
    fastPlay: Boolean? ) :
    ErrorCategory(sourceFile,sourceLine, eventError,fastPlay) {

    /**
     * The same keys are used by addToBundle and createCategoryFromBundle. Renaming one means
     * bundles written under the old name are no longer read.
     */
    companion object {
        const val EXTRA_FAILURE_ERROR_CODE = "error_code"
        const val EXTRA_FAILURE_ERROR_MESSAGE = "error_message"
        const val EXTRA_FAILURE_SUBERROR_CODE = "suberror_code"
        const val EXTRA_FAILURE_SUBERROR_MESSAGE = "suberror_message"
        const val EXTRA_FAILURE_SOURCE_FILE = "error_source_file"
        const val EXTRA_FAILURE_SOURCE_LINE = "error_source_line"
        const val EXTRA_FAILURE_FASTPLAY = "error_fastplay"

        /**
         * Rebuilds a category from a bundle written by addToBundle. Returns null when the error
         * code is missing or negative. Each branch requires different fields, and a required field
         * that is missing makes its force-unwrap throw NullPointerException.
         */
        @JvmStatic
        fun createCategoryFromBundle(bundle: Bundle): DownloaderErrorCategory? {
            // The -1 default sends a bundle with no error code to the null result.
            val code = bundle.getInt(EXTRA_FAILURE_ERROR_CODE, -1)
            return if (code >= 0) {
                val errorMessage =
                    bundle.getString(
                        EXTRA_FAILURE_ERROR_MESSAGE,
                        null
                    )
                val subErrorCode =
                    bundle.getInt(
                        EXTRA_FAILURE_SUBERROR_CODE,
                        -1
                    )
                val subErrorMessage =
                    bundle.getString(
                        EXTRA_FAILURE_SUBERROR_MESSAGE,
                        null
                    )
                val sourceFile =
                    bundle.getString(
                        EXTRA_FAILURE_SOURCE_FILE,
                        null
                    )
                // The 0 default applies only when the key is absent. addToBundle writes -1 for a
                // null line, so this value is never null.
                val sourceLine =
                    bundle.getInt(
                        EXTRA_FAILURE_SOURCE_LINE,
                        0
                    )
                // A null fastPlay was stored as false, so it comes back as false, not null.
                val fastPlay =
                    bundle.getBoolean(
                        EXTRA_FAILURE_FASTPLAY,
                        false
                    )
                if (code == DownloaderErrorCode.NETWORK_REACHABILITY_ERROR.value) {
                    // The sub-code must match a ReachabilitySubErrorCode. Otherwise first throws
                    // NoSuchElementException, including for the -1 written when no sub-code was
                    // set.
                    val reachCode = ReachabilitySubErrorCode.values().first { c -> c.value == subErrorCode }
                    NetworkReachabilityError(
                        sourceFile,
                        sourceLine,
                        errorMessage,
                        reachCode ,
                        subErrorMessage,
                        fastPlay
                    )
                } else if (code == DownloaderErrorCode.HTTP_ERROR.value) {
                    // HTTPError stores the url as the error message and the HTTP status as the
                    // sub-code, so both must be present.
                    HTTPError(
                        sourceFile,
                        sourceLine,
                        errorMessage!!,
                        subErrorCode,
                        fastPlay
                    )
                } else if (code == DownloaderErrorCode.MIME_TYPES_INVALID.value) {
                    // InvalidMIMEError stores "received|expected" as the error message and the url
                    // as the sub-message. For example, "video/mp4|text/html" gives received
                    // "video/mp4" and expected "text/html". Any part count other than two gives
                    // two empty strings.
                    val split =
                        errorMessage!!.split("|")
                    InvalidMIMEError(
                        sourceFile,
                        sourceLine,
                        if (split.size == 2) split[0] else "",
                        if (split.size == 2) split[1] else "",
                        subErrorMessage!!,
                        fastPlay
                    )
                } else if (code == DownloaderErrorCode.IO_ERROR.value) {
                    // An absent sub-code arrives as -1 and is passed on as an OS code of -1, not
                    // null.
                    IOError(
                        sourceFile,
                        sourceLine,
                        subErrorCode,
                        subErrorMessage,
                        fastPlay
                    )
                } else if (code == DownloaderErrorCode.FILE_SIZE_MISMATCH.value) {
                    // FileSizeMismatchError stores "onDisk|expected" as the sub-message, so
                    // "1024|2048" gives 1024 on disk and 2048 expected. A non-numeric part throws
                    // NumberFormatException. Any part count other than two gives 0 for both.
                    val split =
                        subErrorMessage!!.split("|")
                    val onDisk = if (split.size == 2) split[0].toLong() else 0L
                    val expected = if (split.size == 2) split[1].toLong() else 0L
                    FileSizeMismatchError(
                        sourceFile,
                        sourceLine,
                        errorMessage!!,
                        onDisk,
                        expected,
                        fastPlay)
                } else if (code == DownloaderErrorCode.ENGINE_STATE_INVALID.value) {
                    // Same lookup rule as the reachability branch: a sub-code with no matching
                    // value throws NoSuchElementException.
                    val eCode = InvalidEngineStateErrorCode.values().first { c -> c.value == subErrorCode }
                    InvalidEngineStateError(
                        sourceFile,
                        sourceLine,
                        eCode,
                        fastPlay)
                } else if (code == DownloaderErrorCode.ASSET_DELETED.value) {
                    // The message is optional here and stays null when absent.
                    AssetDeletedError(
                        sourceFile,
                        sourceLine,
                        errorMessage,
                        fastPlay)
                } else {
                    // Any other non-negative code is rebuilt as an IOError, and the stored error
                    // message is dropped.
                    IOError(
                        sourceFile,
                        sourceLine,
                        subErrorCode,
                        subErrorMessage,
                        fastPlay
                    )
                }
            } else {
                null
            }
        }
    }

    /**
     * Available Downloader Error Codes
     * @param value the integer value of the code
     */
    private enum class DownloaderErrorCode (val value: Int) : Code {
        /**
         * Values begin at DOWNLOADER_ERROR_STARTING_CODE (1000) and are written into bundles,
         * where createCategoryFromBundle matches on them, so existing values must not change.
         */
        NETWORK_REACHABILITY_ERROR(1000),
        HTTP_ERROR(1001),
        MIME_TYPES_INVALID(1002),
        IO_ERROR(1003),
        FILE_SIZE_MISMATCH(1004),
        ENGINE_STATE_INVALID(1005),
        ASSET_DELETED(1006);

        /**
         * Returns the same number as the value property, to satisfy Code.
         */
        override fun value() : Int {
            return value
        }

        override fun description() : String {
            return when (this) {
                NETWORK_REACHABILITY_ERROR -> "Network reachability error (server connectivity, unresolvable host or other DNS issues, etc)"
                HTTP_ERROR -> "HTTP Error"
                MIME_TYPES_INVALID -> "Invalid MIME types"
                IO_ERROR -> "IO error attempting to write segments to disk"
                FILE_SIZE_MISMATCH -> "File size mismatch. The size we have on disk does not match the server-reported size."
                ENGINE_STATE_INVALID -> "Download engine is in invalid state"
                ASSET_DELETED -> "Asset deleted by user during processing"
            }
        }
    }

    /**
     * Sub-codes for InvalidEngineStateError. Values must stay unique, because
     * createCategoryFromBundle takes the first entry with a matching value.
     */
    enum class InvalidEngineStateErrorCode (val value: Int) : Code {
            DOWNLOAD_NOT_PENDING(1),
            DOWNLOAD_PENDING(2),
            DOWNLOADING(3),
            EARLY_DOWNLOADING_STATE(4),
            OS_DOWNLOAD_TASK_EXCEPTION(5);

            override fun value() : Int {
                return value
            }

            override fun description() : String {
            return when (this) {
                DOWNLOAD_NOT_PENDING -> "Download entered an error state with the asset in \"download not pending\" state."
                DOWNLOAD_PENDING -> "Download entered an error state with the asset in \"download pending\" state."
                DOWNLOADING -> "Download failed but remained reporting in downloading state."
                EARLY_DOWNLOADING_STATE -> "Download failed but remained reporting in early downloading state."
                OS_DOWNLOAD_TASK_EXCEPTION -> "An exception was raised attempting to create an OS download task."

            }
        }
    }

    /**
     * Errors coming from the downloader.
     * @param url the request url
     * @param httpCode the http error code
     * @param fastPlay the fastPlay context. use @null if no context available
     */
    class HTTPError(sourceFile: String?, sourceLine: Int?, url: String, httpCode: Int, fastPlay: Boolean? = null)
        : DownloaderErrorCategory(
        sourceFile,
        sourceLine,
        EventError(
            DownloaderErrorCode.HTTP_ERROR,
            url,
            IntegerCode(httpCode, "HTTP response code") ),
        fastPlay)

    /**
     * Errors where the size we have on disk does not match the expected size.
     * @param url the request url
     * @param sizeOnDisk the size we have on disk
     * @param expectedSize the size we expect
     * @param fastPlay the fastPlay context. use @null if no context available
     */
    class FileSizeMismatchError(sourceFile: String?, sourceLine: Int?, url: String,
                                sizeOnDisk: Long, expectedSize: Long, fastPlay: Boolean? = null) : DownloaderErrorCategory(
        sourceFile,
        sourceLine,
        EventError(
            DownloaderErrorCode.FILE_SIZE_MISMATCH,
            url,
            null,
            "$sizeOnDisk|$expectedSize"),
        fastPlay)

    /**
     * IO Errors when writing segments to disk
     * @param osCode the operating system's error code, which will be reported as the subcode
     * @param osMessage the os error's string message
     * @param fastPlay the fastPlay context. use @null if no context available
     */
    class IOError(sourceFile: String?, sourceLine: Int?, osCode:Int?, osMessage: String?, fastPlay: Boolean? = null)
        : DownloaderErrorCategory(
        sourceFile,
        sourceLine,
        EventError(
            DownloaderErrorCode.IO_ERROR,
            null,
            osCode?.let { IntegerCode(it, "OS reachability error") },
            osMessage),
        fastPlay)


    /**
     * Errors where the network does not appear to be available.
     * @param url the request url. may be null
     * @param reachabilitySubErrorCode the appropriate [ReachabilitySubErrorCode]
     * @param osMessage the OS-reported error message string. may be null
     * @param fastPlay the fastPlay context. use @null if no context available
     */
    class NetworkReachabilityError(sourceFile: String?, sourceLine: Int?, url: String?,
                                   reachabilitySubErrorCode: ReachabilitySubErrorCode,
                                   osMessage: String?, fastPlay: Boolean? = null) : DownloaderErrorCategory(sourceFile,
        sourceLine,
        EventError(
            DownloaderErrorCode.NETWORK_REACHABILITY_ERROR,
            url,
            reachabilitySubErrorCode,
            osMessage),
        fastPlay)

    /**
     * An error indicating that the content returned by the server did not match the expected MIME-type
     * @param receivedMIME the received MIME type
     * @param expectedMIME the expected MIME type
     * @param url the requested URL
     * @param fastPlay the fastPlay context. use @null if no context available
     */
    class InvalidMIMEError(sourceFile: String?, sourceLine: Int?, receivedMIME:String,expectedMIME:String, url: String, fastPlay: Boolean? = null) : DownloaderErrorCategory(
        sourceFile,sourceLine,
        EventError(
            DownloaderErrorCode.MIME_TYPES_INVALID,
            "$receivedMIME|$expectedMIME",
            IntegerCode(0, "URL"),
            url),
        fastPlay)

    /**
     * An error indicating that the Asset on which we are working has been deleted
     * @param fastPlay the fastPlay context. use @null if no context available
     */
    class AssetDeletedError(sourceFile: String?, sourceLine: Int?, errorMessage: String? = null, fastPlay: Boolean? = null)
        : DownloaderErrorCategory(
        sourceFile,sourceLine,
        EventError(
            DownloaderErrorCode.ASSET_DELETED,
            errorMessage),
        fastPlay)

    /**
     * An error indicating that the Download Engine was caught in an invalid state
     * @param fastPlay the fastPlay context. use @null if no context available
     */
    class InvalidEngineStateError(sourceFile: String?, sourceLine: Int?, invalidEngineStateErrorCode:InvalidEngineStateErrorCode, fastPlay: Boolean? = null) : DownloaderErrorCategory(
        sourceFile,
        sourceLine,
        EventError(
            DownloaderErrorCode.ENGINE_STATE_INVALID,
            null,
            invalidEngineStateErrorCode),
        fastPlay)



    override fun categoryDescription(): String {
        return "Downloader Error (Errors that occur while downloading and storing asset segments or ancillary content.)"
    }

    /**
     * Asset-deleted errors are never sent to analytics. Every other downloader code is sent.
     */
    override fun shouldSendAnalyticEvent() : Boolean {
        return eventError.errorCode.value() != DownloaderErrorCode.ASSET_DELETED.value
    }

    override fun categoryCode(): Int {
        return DOWNLOADER_ERROR_CATEGORY_CODE
    }

    /**
     * Writes every key, null values included, in the form createCategoryFromBundle reads. The
     * error code written here is always 1000 or more, so the reader never returns null for these
     * bundles.
     */
    fun addToBundle(bundle: Bundle) {
        bundle.putInt(
            EXTRA_FAILURE_ERROR_CODE,
            eventError.errorCode.value()
        )
        bundle.putString(
            EXTRA_FAILURE_ERROR_MESSAGE,
            eventError.errorMessage
        )
        // -1 marks a missing sub-code, the same value the reader falls back to when the key is
        // absent.
        bundle.putInt(
            EXTRA_FAILURE_SUBERROR_CODE,
            eventError.subErrorCode?.value() ?: -1
        )
        bundle.putString(
            EXTRA_FAILURE_SUBERROR_MESSAGE,
            eventError.subErrorMessage
        )
        bundle.putString(
            EXTRA_FAILURE_SOURCE_FILE,
            sourceFile
        )
        // -1 marks a null line, and the reader passes it on as -1 rather than null.
        bundle.putInt(
            EXTRA_FAILURE_SOURCE_LINE,
            sourceLine
                ?: -1)
        // Null and false are stored the same way, so a null context cannot be recovered from the
        // bundle.
        bundle.putBoolean(
            EXTRA_FAILURE_FASTPLAY,
            fastPlay ?: false)
    }
}
