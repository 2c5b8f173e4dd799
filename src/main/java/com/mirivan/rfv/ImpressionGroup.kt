/*
 * Holds one metric's impression timestamps, per-impression volumes and JSON-encoded developer
 * labels.
 */
package com.mirivan.rfv

data class ImpressionGroup(
        val metricName: String,
        val developerLabels: String,
        val screenNames: List<String>,
        val timeStamps: List<Long>,
        val volume: List<Long>
)
