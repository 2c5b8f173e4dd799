/*
 * Holds one metric's engagements as start/end event pairs, plus JSON-encoded developer labels.
 */
package com.mirivan.rfv

import com.mirivan.store.EngageEvent

data class EngageTimeGroup(
    val metricName: String,
    val developerLabels: String,
    val screenNames: List<String>,
    val engagements: List<Pair<EngageEvent.Start, EngageEvent.End>>,
    val volume: List<Long>
)
