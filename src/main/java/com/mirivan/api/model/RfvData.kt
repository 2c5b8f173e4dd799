package com.mirivan.api.model

import com.squareup.moshi.Json

enum class MetricType {
    @Json(name = "engage_time") ENGAGE_TIME,
    @Json(name = "impression") IMPRESSION,
}

/** How long ago, in each window, the metric was last seen. */
data class Recency(@Json(name = "calendar_days") val calendarDays: List<Long>)

/** How often the metric was seen in each window, by calendar and by subscription lifecycle. */
data class Frequency(
    @Json(name = "calendar_days") val calendarDays: List<List<Long>>,
    @Json(name = "lifecycle") val lifecycle: List<List<Long>>? = null,
)

/**
 * The recency, frequency and volume of one metric (with its developer labels) at each date.
 */
data class SingleRfv(
    @Json(name = "metric_dev_labels") val metricDevLabels: List<String>,
    @Json(name = "metric_name") val metricName: String,
    @Json(name = "product_group_nami_ids") val productGroupNamiIds: List<String>?,
    @Json(name = "metric_dates") val metricDates: List<String>,
    @Json(name = "recency") val recency: Recency,
    @Json(name = "frequency") val frequency: Frequency,
    @Json(name = "volume") val volume: List<Long>,
    @Json(name = "device_id") val deviceId: String,
    @Json(name = "metric_type") val metricType: MetricType,
    @Json(name = "environment") val environment: String,
    @Json(name = "product_nami_ids") val productNamiIds: List<String>,
)

data class RfvData(@Json(name = "rfvs") val rfvs: List<SingleRfv>)
