/*
 * Success depends only on category being null; setError changes the code and message but never
 * success.
 */
package com.briridor.virtuososdk.manifestparsing

import com.briridor.common.data.events.errorcategories.ManifestParserErrorCategory

/** How a parse ended: no category and code 0 on success. */
class HlsParseResult(val category: ManifestParserErrorCategory?, var errorCode: Int, var errorMessage: String?, val url: String?) {
    /**
     * Derives the code from the category: a null category gives 0, any category gives -1, and the
     * message starts null.
     */
    constructor(category: ManifestParserErrorCategory?, url: String?) : this(category, if (category == null) 0 else -1, null, url)

    val success: Boolean get() = category == null

    fun setError(message: String, code: Int) {
        errorMessage = message
        errorCode = code
    }
}
