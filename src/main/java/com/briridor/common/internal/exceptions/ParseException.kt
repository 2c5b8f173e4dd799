package com.briridor.common.internal.exceptions

/**
 * A manifest could not be parsed.
 */
class ParseException(message: String) : Exception(message)
