package com.mirivan.rfv

import com.mirivan.api.request.RequestIntArrays
import com.mirivan.store.EngageEvent
import com.mirivan.util.extensions.addOffsetFrom

/**
 * The `RfvCalculator` object is responsible for calculating RFV metrics
 * for a given set of app engagements and a specific cutoff time.
 *
 * Each engagement that started before the cutoff time adds its duration to the first
 * interval that contains its start.
 *
 * Utility object with no side effects, so the given specific calculations can be called without
 * needing to create or maintain additional instances of this object.
 */
internal object RfvCalculator {
    fun calculate(
        cutoffTime: Long,
        engageTimes: List<Pair<EngageEvent.Start, EngageEvent.End?>>
    ): List<Long> {
        // Nine buckets, one per interval taken from copyPrefix(9), indexed by toIndex.
        var rfvData = listOf<Long>(0, 0, 0, 0, 0, 0, 0, 0, 0)
        val completedEngageTimes = arrayListOf<Pair<EngageEvent.Start, EngageEvent.End?>>()

        engageTimes.forEach {
            // Strict comparison: an engagement starting exactly at the cutoff is not counted.
            if (it.first.time < cutoffTime) {
                completedEngageTimes.add(it)
            }
        }

        completedEngageTimes.forEach { engageTime ->
            val relativeStart = cutoffTime - engageTime.first.time

            // if we don't have a stop time, then we clamp the engagment duration to the start -
            // stop of the last completed metric upload period
            val relativeStop = engageTime.second?.time ?: cutoffTime
            // Example: start 100, no stop, cutoff 160 gives relativeStart 60 and duration 60.
            val engageDuration = relativeStop - engageTime.first.time

            // Intervals are tried in order and only the first match gets the duration; if none is
            // large enough, the engagement is dropped.
            for (intervalSize in RequestIntArrays.copyPrefix(9)) {
                if (relativeStart <= RefreshIntervals.toIntervalSeconds(intervalSize)) {
                    rfvData =
                        rfvData.addOffsetFrom(RequestIntArrays.toIndex(intervalSize), engageDuration)
                    break
                }
            }
        }
        return rfvData
    }

}
