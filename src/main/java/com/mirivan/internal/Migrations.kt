/*
 * Moves the Room database from schema version 1 to 2 by adding two engagement tables;
 * migration1To2 is the shared instance to register with the database builder.
 */
package com.mirivan.internal

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Definitions of Migrations for Database changes from prior version to current version.
 */
internal object Migrations {

  val migration1To2 = Migration1To2()

  class Migration1To2() : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
      // IF NOT EXISTS lets the step succeed even when the table is already present, and the
      // autoincrement id gives each row its own key.
      database.execSQL("CREATE TABLE IF NOT EXISTS engage_times (\n    volume INTEGER NOT NULL, \n    start_time INTEGER NOT NULL, \n    end_time INTEGER NOT NULL, \n    metric_name TEXT NOT NULL, \n    developer_labels TEXT NOT NULL, \n    screen_name TEXT NOT NULL, \n    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)")

      // The composite key allows one volume row for each metric_name and developer_labels pair.
      database.execSQL("CREATE TABLE IF NOT EXISTS engage_times_volume (\n    metric_name TEXT NOT NULL, \n    developer_labels TEXT NOT NULL, \n    volume INTEGER NOT NULL, \n    PRIMARY KEY(metric_name, developer_labels))")
    }
  }
}
