package com.mirivan.store

/**
 * Stores an impression together with its running volume and keeps the impression volume table
 * for the same metric name and developer labels up to date.
 */
internal class ImpressionVolumeSyncJob {

    /**
     * Each impression row stores the running volume for its metric name and developer labels at
     * the time it was recorded.
     */
    suspend fun run(database: NamiDatabase, impressionEntity: ImpressionEntity): ImpressionVolumeDao {
        return database.impressionVolumeDao().apply {
            val impressionVolumeEntity = findVolume(impressionEntity.metricName, impressionEntity.developerLabels)

            // No previous volume row means a volume of 1; otherwise it is the previous volume plus
            // one, so 4 becomes 5.
            val newVolume = impressionVolumeEntity?.let { it.volume + 1L } ?: 1L
            impressionEntity.volume = newVolume
            database.impressionDao().insert(impressionEntity)

            // update volume table
            if (impressionVolumeEntity == null) {
                insert(ImpressionVolumeEntity(impressionEntity.metricName, impressionEntity.developerLabels, newVolume))
            } else {
                // The existing row's own key is reused so that the row is updated.
                update(ImpressionVolumeEntity(impressionVolumeEntity.metricName, impressionVolumeEntity.developerLabels, newVolume))
            }
        }
    }
}
