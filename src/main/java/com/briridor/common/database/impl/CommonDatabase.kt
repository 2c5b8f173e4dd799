/*
 * Declares the app's Room database over three entity tables (registry settings, server settings
 * and events), with dates stored through DateConverter. The companion hands SingletonHolder a
 * builder lambda that opens the file from the application context. It registers the version 1 to 2
 * and 2 to 3 migrations so that older on-disk schemas can reach version 3. Callers reach the
 * tables through the three DAO getters.
 */
package com.briridor.common.database.impl

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.briridor.common.data.RegistrySetting
import com.briridor.common.data.ServerSettings
import com.briridor.common.data.events.Event
import com.briridor.common.utility.SingletonHolder

/**
 * Instance of the database
 *
 */
@Database(entities = [RegistrySetting::class, ServerSettings::class, Event::class], version = 3, exportSchema = false)
@TypeConverters(DateConverter::class)
internal abstract class CommonDatabase : RoomDatabase() {

    // Getters for the DAO implementations
    abstract val registrySettingsDao: RegistrySettingsDao
    abstract val serverSettingsDao: ServerSettingsDao
    abstract val eventDao: EventDao

    companion object : SingletonHolder<CommonDatabase, Context>({
            /**
             * Using the application context keeps the built database from holding onto a
             * shorter-lived context that was passed in.
             */
            val context = it.applicationContext;
            /**
             * Room has no fallback migration set here, so opening a database whose version has no
             * migration path to 3 fails.
             */
            Room.databaseBuilder(context, CommonDatabase::class.java, CommonDatabase.DATABASE_NAME)
            .enableMultiInstanceInvalidation()
            .addMigrations(MIGRATION_1_2)
            .addMigrations(MIGRATION_2_3).build()

    }) {
        private const val DATABASE_NAME = "briridor_common_db"
    }
}
