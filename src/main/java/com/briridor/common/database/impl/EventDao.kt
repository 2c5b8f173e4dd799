/*
 * Declares the queries over the events table: insert, reads ordered by id (all rows, a page after
 * a given id, or rows filtered by type, asset and time), counts, and deletes up to an id, up to a
 * timestamp, or of every row.
 */
package com.briridor.common.database.impl

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.briridor.common.data.events.Event

/**
 * The recorded analytics events, oldest first. An event is deleted once the backplane has it.
 */
@Dao
interface EventDao {
    @Insert
    fun insert(event: Event)

    @Query("SELECT * FROM events ORDER BY id")
    fun getEvents(): List<Event>

    /**
     * Paging by id: with maxEventCount 50 and previousEventId 0 this returns the first 50 rows
     * with id above 0; passing the largest returned id next time continues exactly after them.
     */
    @Query("SELECT * FROM events WHERE id > :previousEventId ORDER BY id LIMIT :maxEventCount")
    fun getEvents(maxEventCount: Int, previousEventId: Int): List<Event>

    @Query("SELECT * FROM events WHERE type = :eventType ORDER BY id")
    fun getEventsForEventType(eventType: Int): List<Event>

    @Query("SELECT * FROM events WHERE type = :eventType AND assetUuid = :assetUuid ORDER BY id")
    fun getEventsForAssetId(eventType: Int, assetUuid: String): List<Event>

    @Query("SELECT * FROM events WHERE type = :eventType AND assetUuid = :assetUuid AND timestamp >= :timestamp ORDER BY id")
    fun getEventForAssetInTimeframe(eventType: Int, assetUuid: String, timestamp: Long): List<Event>

    @Query("SELECT count(*) FROM events")
    fun getEventCount(): Int

    @Query("SELECT count(*) FROM events WHERE type = :eventType AND assetUuid = :assetUuid")
    fun getEventCountForAssetId(eventType: Int, assetUuid: String): Int

    /**
     * The bound is inclusive, so passing the last id of a page sent removes that page and every
     * earlier row.
     */
    @Query("DELETE FROM events WHERE id <= :lastId")
    fun deleteEventsToId(lastId: Int)

    @Query("DELETE FROM events WHERE timestamp <= :timestamp")
    fun deleteEventsToTimestamp(timestamp: Long)

    @Query("DELETE FROM events")
    fun deleteAllEvents()
}
