/*
 * Turns each impression group into one SingleRfv of type IMPRESSION, evaluated at every given
 * timestamp. For each date it takes the impressions strictly before that date. From them it
 * records the seconds since the last one and a nine-slot count of impressions bucketed by their
 * age against refresh intervals. A second pass over the dates reads a volume value for the latest
 * earlier impression. All per-date lists line up index-for-index with metricDates.
 */
package com.mirivan.rfv

import com.mirivan.api.model.Frequency
import com.mirivan.api.model.MetricType
import com.mirivan.api.model.Recency
import com.mirivan.api.model.SingleRfv
import com.mirivan.api.request.RequestIntArrays
import com.mirivan.util.extensions.addOffsetFrom
import com.squareup.moshi.JsonAdapter
import java.time.OffsetDateTime

internal fun ArrayList<ImpressionGroup>.buildImpressionRfvs(
    productGroupNamiIds: List<String>?,
    appEnvironment: String,
    deviceId: String,
    timestamps: List<OffsetDateTime>,
    devLabelAdapter: JsonAdapter<List<String>>
): ArrayList<SingleRfv> {
    val impressionRfvs: ArrayList<SingleRfv> = arrayListOf()

    forEach { impressionGroup ->
        val recencyInCalendarDays = mutableListOf<Long>()
        val impressionCountInCalendarDays = mutableListOf<List<Long>>()

        timestamps.forEach { endDate ->
            val endDateTimestamp = endDate.toEpochSecond()
            // findLast picks the last matching entry in list order, so with unsorted timestamps it
            // need not be the latest one. Example: [100, 250, 400] at 300 gives 250, so recency is
            // 50.
            val lastImpression = impressionGroup.timeStamps.findLast { it < endDateTimestamp }
            val duration = if (lastImpression != null) {
                 endDateTimestamp - lastImpression
            } else {
                0
            }
            recencyInCalendarDays.add(duration)

            val impressionsThisFrame = impressionGroup.timeStamps.filter {
                it < endDateTimestamp
            }

            // There is one slot per interval taken from RequestIntArrays, and each increment
            // replaces this list instead of mutating it.
            var impressionCountsPerCalendarDay = listOf<Long>(0, 0, 0, 0, 0, 0, 0, 0, 0)

            impressionsThisFrame.forEach impressions@{
                val impressionTS = endDateTimestamp - it

                // Each impression is counted only in the first interval that contains it
                RequestIntArrays.copyPrefix(9).forEach { interval ->
                    val intervalInSeconds = RefreshIntervals.toIntervalSeconds(interval)
                    // Impressions older than every interval fall through and are counted in no
                    // slot.
                    if (impressionTS <= intervalInSeconds) {
                        impressionCountsPerCalendarDay = impressionCountsPerCalendarDay.addOffsetFrom(RequestIntArrays.toIndex(interval), 1)
                        return@impressions
                    }
                }
            }

            impressionCountInCalendarDays.add(impressionCountsPerCalendarDay)
        }

        val volumeForTimeAsContent = mutableListOf<Long>()
        val metricDates = mutableListOf<String>()
        // The timestamps are sorted so that the index found below follows time order; that index
        // is then used as a position in the volume list.
        val messageTimes = impressionGroup.timeStamps.sorted()

        timestamps.forEach { currentTime ->
            metricDates.add(currentTime.toString())

            var volumeVal = 0L

            val lastImpressionIndex = messageTimes.indexOfLast { it < currentTime.toEpochSecond() }
            if (lastImpressionIndex >= 0) {
                // The volume list needs an entry at this index, or get throws.
                volumeVal = impressionGroup.volume.get(index = lastImpressionIndex)
            }

            volumeForTimeAsContent.add(volumeVal)
        }

        val recency = Recency(
            calendarDays = recencyInCalendarDays
        )

        // No lifecycle argument is passed for impressions.
        val frequency = Frequency(
            calendarDays = impressionCountInCalendarDays
        )

        val developerLabels = devLabelAdapter.fromJson(impressionGroup.developerLabels) ?: listOf()

        val rfv = SingleRfv(
            metricDevLabels = developerLabels,
            metricName = impressionGroup.metricName,
            productGroupNamiIds = productGroupNamiIds,
            metricDates = metricDates,
            recency = recency,
            frequency = frequency,
            volume = volumeForTimeAsContent,
            deviceId = deviceId,
            metricType = MetricType.IMPRESSION,
            environment = appEnvironment,
            productNamiIds = impressionGroup.screenNames
        )
        impressionRfvs.add(rfv)
    }

    return impressionRfvs
}
