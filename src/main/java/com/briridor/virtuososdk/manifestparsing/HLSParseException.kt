package com.briridor.virtuososdk.manifestparsing

/**
 * A manifest that can't be used: errorCode is the parser's code (3 HTTP, 5 format, 6 no segments,
 * 7 URL, 16 configuration), with the HTTP status or configuration code as sub-code.
 */
class HLSParseException(
    val errorCode: Int,
    message: String,
    val subErrorCode: Int,
    val subErrorMessage: String,
    val url: String?,
    val sourceLine: Int
) : Exception(message) {
    var sourceFile: String? = null
}
