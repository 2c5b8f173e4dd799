package com.briridor.virtuososdk.manifestparsing

import kotlinx.coroutines.flow.FlowCollector

/**
 * Class used to read lines emitted by the HLSStreamParser
 */
class ReadLinesCollector(private val lines: MutableList<String>) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        addLine(value)
    }

    private fun addLine(line: String) {
        // Lines go into the caller's list in emission order, with nothing filtered or trimmed.
        lines.add(line)
    }
}
