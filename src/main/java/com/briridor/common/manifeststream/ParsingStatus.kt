package com.briridor.common.manifeststream

/**
 * Status of parsing operation. * Parsing statuses:
 *
 *
 * Unknown - clean state prior to manifest parsing
 * InProcess - in the process of parsing
 * Success - parsing succeeded
 * Failure - parsing failed
 *
 *
 *
 */
internal enum class ParsingStatus {
    Unknown,
    InProcess,
    Success,
    Failure
}
