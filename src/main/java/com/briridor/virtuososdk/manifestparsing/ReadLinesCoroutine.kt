/*
 * Collects each line that the HLSStreamParser emits on readLinesFlow into the caller's list,
 * suspending until the flow completes.
 */
package com.briridor.virtuososdk.manifestparsing

import com.briridor.virtuososdk.internal.impl.hlsparser.HLSStreamParser

class ReadLinesCoroutine(private val parser: HLSStreamParser, private val outputLines: MutableList<String>) {
    suspend fun run() {
        parser.readLinesFlow.collect(ReadLinesCollector(outputLines))
    }
}
