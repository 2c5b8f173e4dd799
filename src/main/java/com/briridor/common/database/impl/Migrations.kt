/*
 * Two Room migration steps run in order when an older database opens: 1→2 creates the events table
 * that EventDao_Impl reads, and 2→3 adds lastEventTimestamp to serverSettings.
 */
package com.briridor.common.database.impl

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Version 2 added the analytics events.
 */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("CREATE TABLE IF NOT EXISTS `events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `assetUuid` TEXT, `timestamp` INTEGER NOT NULL, `data` TEXT NOT NULL)")
    }
}

/**
 * Version 3 keeps the time the events were last sent.
 */
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // SQLite needs a default when it adds a NOT NULL column, so existing rows read 0.
        database.execSQL("ALTER TABLE `serverSettings` ADD COLUMN `lastEventTimestamp` INTEGER NOT NULL DEFAULT 0")
    }
}
