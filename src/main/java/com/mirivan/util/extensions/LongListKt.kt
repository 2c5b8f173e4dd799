/*
 * Converts each number to Long, adding offset from fromIndex on: [1,2,3], 1, 10 gives [1,12,13].
 */
package com.mirivan.util.extensions

fun List<Number>.addOffsetFrom(fromIndex: Int, offset: Long): List<Long> {
    return mapIndexed { index, value ->
        val longValue = value.toLong()
        if (index >= fromIndex) {
            longValue + offset
        } else {
            longValue
        }
    }
 }
