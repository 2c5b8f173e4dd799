/*
 * Closes a pending engage-time span by pairing the builder's start, metric, labels and screen with
 * the current time as its end, then writes one EngageTimeEntity through the tracker's database.
 */
package com.mirivan.rfv

import com.mirivan.store.EngageEvent
import com.mirivan.store.insertEngageTime
import com.mirivan.store.EngageTimeEntity
import com.mirivan.util.now

internal class InsertEngageTimeAction(

    private val builder: EngagementTracker.EngageTimeEntityBuilder,
    private val tracker: EngagementTracker) {
    suspend operator fun invoke() {

        // Read at invocation, in epoch seconds like the builder's start.
        val now = now().toEpochSecond()

        with(tracker.database) {

            insertEngageTime(
                EngageTimeEntity(
                    EngageEvent.Start(builder.startTime),
                    EngageEvent.End(now),
                    builder.metricName,
                    builder.developerLabels,
                    builder.screenName,
                    0
                )
            )

        }
    }
}
