/*
 * Declares the blocking reads and writes, plus the observable read, of the registrySettings table;
 * RegistrySettingsDao_Impl carries them out against a RoomDatabase.
 */
package com.briridor.common.database.impl

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.briridor.common.data.RegistrySetting
import kotlinx.coroutines.flow.Flow

@Dao
interface RegistrySettingsDao {
    /**
     * REPLACE resolves a constraint conflict by removing the stored row and writing the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertRegistrySettings(setting: RegistrySetting)

    @Update
    fun updateRegistrySettings(setting: RegistrySetting)

    @Query("SELECT * FROM registrySettings WHERE `key` = :key")
    fun getRegistryValue(key: String): RegistrySetting?

    @Query("SELECT * FROM registrySettings")
    fun getRegistryValues(): List<RegistrySetting>?

    @Query("SELECT * FROM registrySettings")
    fun observeRegistryValues(): Flow<List<RegistrySetting>>
}
