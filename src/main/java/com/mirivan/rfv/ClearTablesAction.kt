package com.mirivan.rfv

/**
 * Clears every table of the tracker's database.
 */
internal class ClearTablesAction(private val tracker: EngagementTracker) {
    /**
     * Deletes every row, including recorded impressions and engage times, not just this tracker's
     * pending entries.
     */
    operator fun invoke() {

        with(tracker.database) {

            clearAllTables()
        }
    }
}
