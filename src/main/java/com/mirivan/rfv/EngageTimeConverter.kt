/*
 * Turns each engagement-time group into one SingleRfv of type ENGAGE_TIME, evaluated at every
 * timestamp in the given list. For each date it considers only engagements whose end time is at or
 * before that date. From them it derives the seconds since the last finished engagement, the
 * calculator's frequency lists and the total engaged seconds. Each per-date list therefore lines
 * up index-for-index with metricDates.
 */
package com.mirivan.rfv

import com.mirivan.api.model.Frequency
import com.mirivan.api.model.MetricType
import com.mirivan.api.model.Recency
import com.mirivan.api.model.SingleRfv
import com.squareup.moshi.JsonAdapter
import java.time.OffsetDateTime

internal fun ArrayList<EngageTimeGroup>.buildEngageTimeRfvs(
    productGroupNamiIds: List<String>?,
    appEnvironment: String,
    deviceId: String,
    timestamps: List<OffsetDateTime>,
    devLabelAdapter: JsonAdapter<List<String>>
): ArrayList<SingleRfv> {
    val engageTimeRfvs: ArrayList<SingleRfv> = arrayListOf()

    forEach { etGroup ->
        val durationInCalendarDays = mutableListOf<Long>()
        val recencyInCalendarDays = mutableListOf<List<Long>>()
        val recencyInSubscriptionLifecycle = mutableListOf<List<Long>>()
        val volumeForTimeAsContent = mutableListOf<Long>()

        timestamps.forEach { endDate ->
            val endUptimeSeconds = endDate.toEpochSecond()
            val engageTimeGroupAtEndDate = etGroup.engagements.filter {
                it.second.time <= endUptimeSeconds
            }

            val duration = if (engageTimeGroupAtEndDate.isEmpty()) {
                0
            } else {
                // Measured from the last engagement that has an end event; 0 if there is none
                val pair = engageTimeGroupAtEndDate.lastOrNull {
                    it.second != null
                }

                pair?.second?.let {
                    // Example: an end date at 1000 s and a last finished engagement ending at 940
                    // s give 60.
                    endUptimeSeconds - it.time
                } ?: 0L
            }
            durationInCalendarDays.add(duration)

            recencyInCalendarDays.add(RfvCalculator.calculate(endUptimeSeconds, engageTimeGroupAtEndDate))
            // The same calculation runs twice, so this copy can be rescaled without changing the
            // calendar-day list added just above.
            var recencyLifecycles = RfvCalculator.calculate(endUptimeSeconds, engageTimeGroupAtEndDate)
            // With more than one engagement, each value is integer-divided by the engagement
            // count; for example, [10, 4] over 3 engagements becomes [3, 1].
            if (engageTimeGroupAtEndDate.size > 1) {
                recencyLifecycles = recencyLifecycles.map {
                    it / engageTimeGroupAtEndDate.size
                }
            }
            recencyInSubscriptionLifecycle.add(recencyLifecycles)

            // An unfinished last engagement counts up to the end date
            val volume = engageTimeGroupAtEndDate.foldIndexed(0L, { index, value, pair ->
                if (pair.second != null) {
                    // Example: engagements from 100 to 160 and from 200 to 260 sum to 120 seconds.
                    value + pair.second.time - pair.first.time
                } else if (index == engageTimeGroupAtEndDate.lastIndex) {
                    value + endUptimeSeconds - pair.first.time
                } else {
                    value
                }
            })
            volumeForTimeAsContent.add(volume)
        }

        val metricDates = timestamps.map {
            it.toString()
        }

        val recency = Recency(
            calendarDays = durationInCalendarDays
        )

        val frequency = Frequency(
            calendarDays = recencyInCalendarDays,
            lifecycle = recencyInSubscriptionLifecycle
        )

        // A null parse result becomes an empty label list.
        val developerLabels = devLabelAdapter.fromJson(etGroup.developerLabels) ?: listOf()

        val rfv = SingleRfv(
            metricDevLabels = developerLabels,
            metricName = etGroup.metricName,
            productGroupNamiIds = productGroupNamiIds,
            metricDates = metricDates,
            recency = recency,
            frequency = frequency,
            volume = volumeForTimeAsContent,
            deviceId = deviceId,
            metricType = MetricType.ENGAGE_TIME,
            environment = appEnvironment,
            productNamiIds = etGroup.screenNames
        )
        engageTimeRfvs.add(rfv)
    }

    return engageTimeRfvs
}
