/*
 * Counts engagement events per metric name and label set: reads the stored count, stamps the next
 * value on the event, records the event, then inserts or updates the count row.
 */
package com.mirivan.store

internal class MetricSyncCoroutine(private val database: NamiDatabase, private val event: EngageTimeEntity) {
    suspend fun sync(): EngageTimeVolumeDao {
        val volumeDao = database.engageTimeVolumeDao()
        val previousVolume = volumeDao.findVolume(event.metricName, event.developerLabels)
        // No stored row yields 1; a stored volume of 4 yields 5.
        val currentVolume = 1 + (previousVolume?.volume?.toLong() ?: 0L)
        event.volume = currentVolume
        database.engageTimeDao().recordEventAsync(event)
        // Null means no row exists yet for this metric and label pair, so insert instead of
        // update.
        if (previousVolume == null) {
            volumeDao.insert(
                EngageTimeVolumeEntity(
                    metricName = event.metricName,
                    developerLabels = event.developerLabels,
                    volume = currentVolume
                )
            )
        } else {
            volumeDao.update(
                EngageTimeVolumeEntity(
                    metricName = previousVolume.metricName,
                    developerLabels = previousVolume.developerLabels,
                    volume = currentVolume
                )
            )
        }
        return volumeDao
    }
}
