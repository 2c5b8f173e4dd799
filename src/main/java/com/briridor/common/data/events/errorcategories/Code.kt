package com.briridor.common.data.events.errorcategories

/**
 * An error or sub-error code with its description.
 */
interface Code {
    fun value(): Int
    fun description(): String
}
