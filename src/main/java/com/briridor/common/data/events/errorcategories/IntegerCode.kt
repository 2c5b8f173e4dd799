package com.briridor.common.data.events.errorcategories

/**
 * A code that is a plain number from outside the SDK, such as an HTTP status.
 */
class IntegerCode(private val value: Int, private val description: String) : Code {
    override fun value(): Int = value
    override fun description(): String = description
}
