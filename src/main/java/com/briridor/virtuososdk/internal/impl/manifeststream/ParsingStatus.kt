/*
 * States of a parse: unknown, in process, succeeded, or failed.
 */
package com.briridor.virtuososdk.internal.impl.manifeststream

enum class ParsingStatus {
    Unknown,
    InProcess,
    Success,
    Failure
}
