package com.briridor.virtuososdk.manifestparsing

import com.briridor.virtuososdk.internal.impl.hlsparser.HLSStreamParser
import com.briridor.virtuososdk.internal.impl.hlsparser.ParserResultState

/**
 * Class used to instantiate and run an asynchronous task that will parse an
 * HLSStreamParser instance
 */
class StreamParseTask(private val parser: HLSStreamParser) {

    /**
     * Run the task
     */
    suspend fun run() : ParserResultState {
        // Returns the parser's result state unchanged, and callers check its success flag
        // themselves.
        return parser.parse()
    }

}
