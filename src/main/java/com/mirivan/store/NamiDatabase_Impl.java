/*
 * Room database implementation backing four tables: impressions and engage_times hold individual
 * records with autoincrement ids, while impressions_volume and engage_times_volume hold one row
 * per metric_name and developer_labels pair. createOpenHelper wires a RoomOpenHelper delegate that
 * creates, drops and validates these tables and relays lifecycle events to registered callbacks.
 * createInvalidationTracker lists the same four tables so observers learn of writes. Each DAO
 * getter builds its implementation on first call and reuses it afterwards, and clearAllTables
 * empties every table in one transaction off the main thread.
 */
package com.mirivan.store;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class NamiDatabase_Impl extends NamiDatabase {
    /**
     * Each of the four DAO fields is volatile so the unlocked first read in its getter never sees
     * a half-built instance; the fields are written only inside synchronized(this).
     */
    public volatile ImpressionDaoImpl _impressionDao;
    public volatile ImpressionVolumeDaoImpl _impressionVolumeDao;
    public volatile EngageTimeDaoImpl _engageTimeDao;
    public volatile EngageTimeVolumeDaoImpl _engageTimeVolumeDao;

    @Override
    public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Opens the database through the configuration's helper factory under the configured name.
        // The delegate reports schema version 2, and the two strings after it are the identity
        // hash and legacy hash Room compares with the value in room_master_table to spot a schema
        // that no longer matches; the first must equal the hash written in createAllTables.
        return configuration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // IF NOT EXISTS makes table creation repeatable. The autoincrement id key in
                // impressions gives every insert its own row.
                db.execSQL("CREATE TABLE IF NOT EXISTS `impressions` (`timestamp` INTEGER NOT NULL, `metric_name` TEXT NOT NULL, `developer_labels` TEXT NOT NULL, `screen_name` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `volume` INTEGER NOT NULL)");
                // The composite key on metric_name and developer_labels allows one volume row per
                // pair; a second row for the same pair violates the key.
                db.execSQL("CREATE TABLE IF NOT EXISTS `impressions_volume` (`metric_name` TEXT NOT NULL, `developer_labels` TEXT NOT NULL, `volume` INTEGER NOT NULL, PRIMARY KEY(`metric_name`, `developer_labels`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `engage_times` (`start_time` INTEGER NOT NULL, `end_time` INTEGER NOT NULL, `metric_name` TEXT NOT NULL, `developer_labels` TEXT NOT NULL, `screen_name` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `volume` INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `engage_times_volume` (`metric_name` TEXT NOT NULL, `developer_labels` TEXT NOT NULL, `volume` INTEGER NOT NULL, PRIMARY KEY(`metric_name`, `developer_labels`))");
                // room_master_table holds a single row keyed by id 42; INSERT OR REPLACE
                // overwrites that row instead of adding another.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4d1ba7b2aeee45137740a0457329e03a')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Drops the four entity tables only and leaves room_master_table in place.
                db.execSQL("DROP TABLE IF EXISTS `impressions`");
                db.execSQL("DROP TABLE IF EXISTS `impressions_volume`");
                db.execSQL("DROP TABLE IF EXISTS `engage_times`");
                db.execSQL("DROP TABLE IF EXISTS `engage_times_volume`");
                // After the drop, each registered callback gets onDestructiveMigration in list
                // order; a null callback list skips notification instead of throwing.
                if (NamiDatabase_Impl.this.mCallbacks != null) {
                    int size = NamiDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) NamiDatabase_Impl.this.mCallbacks.get(i)).onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                // RoomOpenHelper calls this after createAllTables on a fresh database, so
                // callbacks see the finished schema.
                if (NamiDatabase_Impl.this.mCallbacks != null) {
                    int size = NamiDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) NamiDatabase_Impl.this.mCallbacks.get(i)).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // mDatabase is stored before the invalidation tracker is initialised and before
                // callbacks run, so both already see the open connection.
                NamiDatabase_Impl.this.mDatabase = db;
                NamiDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (NamiDatabase_Impl.this.mCallbacks != null) {
                    int size = NamiDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) NamiDatabase_Impl.this.mCallbacks.get(i)).onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Drops Room's FTS content-sync triggers before migrations run.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Expected impressions columns. The Column arguments are name, SQL type, not-null
                // flag, primary-key position (0 for a non-key column), default value and
                // createdFrom, where 1 marks a column declared by the entity. Only id has position
                // 1.
                HashMap hashMap = new HashMap(6);
                hashMap.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                hashMap.put("metric_name", new TableInfo.Column("metric_name", "TEXT", true, 0, null, 1));
                hashMap.put("developer_labels", new TableInfo.Column("developer_labels", "TEXT", true, 0, null, 1));
                hashMap.put("screen_name", new TableInfo.Column("screen_name", "TEXT", true, 0, null, 1));
                hashMap.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                hashMap.put("volume", new TableInfo.Column("volume", "INTEGER", true, 0, null, 1));
                // Empty foreign-key and index sets, so a stored table that has gained a foreign
                // key or an index fails the comparison below.
                HashSet hashSet = new HashSet(0);
                HashSet hashSet2 = new HashSet(0);
                TableInfo tableInfo = new TableInfo("impressions", hashMap, hashSet, hashSet2);
                TableInfo read = TableInfo.read(_db, "impressions");
                // Returns at the first table whose stored shape differs, with expected and found
                // descriptions in the message; later tables are not checked.
                if (!tableInfo.equals(read)) {
                    return new RoomOpenHelper.ValidationResult(false, "impressions(com.mirivan.store.ImpressionEntity).\n Expected:\n" + tableInfo + "\n Found:\n" + read);
                }
                HashMap hashMap2 = new HashMap(3);
                // Positions 1 and 2 set the composite key order to metric_name then
                // developer_labels, matching the CREATE statement; swapping them would fail
                // validation.
                hashMap2.put("metric_name", new TableInfo.Column("metric_name", "TEXT", true, 1, null, 1));
                hashMap2.put("developer_labels", new TableInfo.Column("developer_labels", "TEXT", true, 2, null, 1));
                hashMap2.put("volume", new TableInfo.Column("volume", "INTEGER", true, 0, null, 1));
                HashSet hashSet3 = new HashSet(0);
                HashSet hashSet4 = new HashSet(0);
                TableInfo tableInfo2 = new TableInfo("impressions_volume", hashMap2, hashSet3, hashSet4);
                TableInfo read2 = TableInfo.read(_db, "impressions_volume");
                if (!tableInfo2.equals(read2)) {
                    return new RoomOpenHelper.ValidationResult(false, "impressions_volume(com.mirivan.store.ImpressionVolumeEntity).\n Expected:\n" + tableInfo2 + "\n Found:\n" + read2);
                }
                // Seven expected columns for engage_times, where start_time and end_time take the
                // place of the single timestamp column in impressions.
                HashMap hashMap3 = new HashMap(7);
                hashMap3.put("start_time", new TableInfo.Column("start_time", "INTEGER", true, 0, null, 1));
                hashMap3.put("end_time", new TableInfo.Column("end_time", "INTEGER", true, 0, null, 1));
                hashMap3.put("metric_name", new TableInfo.Column("metric_name", "TEXT", true, 0, null, 1));
                hashMap3.put("developer_labels", new TableInfo.Column("developer_labels", "TEXT", true, 0, null, 1));
                hashMap3.put("screen_name", new TableInfo.Column("screen_name", "TEXT", true, 0, null, 1));
                hashMap3.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                hashMap3.put("volume", new TableInfo.Column("volume", "INTEGER", true, 0, null, 1));
                HashSet hashSet5 = new HashSet(0);
                HashSet hashSet6 = new HashSet(0);
                TableInfo tableInfo3 = new TableInfo("engage_times", hashMap3, hashSet5, hashSet6);
                TableInfo read3 = TableInfo.read(_db, "engage_times");
                if (!tableInfo3.equals(read3)) {
                    return new RoomOpenHelper.ValidationResult(false, "engage_times(com.mirivan.store.EngageTimeEntity).\n Expected:\n" + tableInfo3 + "\n Found:\n" + read3);
                }
                HashMap hashMap4 = new HashMap(3);
                hashMap4.put("metric_name", new TableInfo.Column("metric_name", "TEXT", true, 1, null, 1));
                hashMap4.put("developer_labels", new TableInfo.Column("developer_labels", "TEXT", true, 2, null, 1));
                hashMap4.put("volume", new TableInfo.Column("volume", "INTEGER", true, 0, null, 1));
                HashSet hashSet7 = new HashSet(0);
                HashSet hashSet8 = new HashSet(0);
                TableInfo tableInfo4 = new TableInfo("engage_times_volume", hashMap4, hashSet7, hashSet8);
                TableInfo read4 = TableInfo.read(_db, "engage_times_volume");
                if (!tableInfo4.equals(read4)) {
                    return new RoomOpenHelper.ValidationResult(false, "engage_times_volume(com.mirivan.store.EngageTimeVolumeEntity).\n Expected:\n" + tableInfo4 + "\n Found:\n" + read4);
                }
                // Reached only when all four tables match, which lets Room finish opening.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "4d1ba7b2aeee45137740a0457329e03a", "136394d40195e3bb3bb60597d963d02c")).build());
    }

    @Override
    public final InvalidationTracker createInvalidationTracker() {
        // Both maps are empty, so there are no shadow-table or view mappings; the four names
        // passed after them are the tables whose writes notify observers.
        HashMap hashMap = new HashMap(0);
        HashMap hashMap2 = new HashMap(0);
        return new InvalidationTracker(this, hashMap, hashMap2, "impressions", "impressions_volume", "engage_times", "engage_times_volume");
    }

    @Override
    public final void clearAllTables() {
        // Throws on the main thread unless main-thread queries are allowed, since the deletes and
        // VACUUM block.
        assertNotMainThread();
        SupportSQLiteDatabase writableDatabase = getOpenHelper().getWritableDatabase();
        try {
            // The four deletes share one transaction, so if any fails, none of them is kept.
            beginTransaction();
            writableDatabase.execSQL("DELETE FROM `impressions`");
            writableDatabase.execSQL("DELETE FROM `impressions_volume`");
            writableDatabase.execSQL("DELETE FROM `engage_times`");
            writableDatabase.execSQL("DELETE FROM `engage_times_volume`");
            setTransactionSuccessful();
        } finally {
            // Runs whether or not a delete failed: it ends the transaction, then forces a full WAL
            // checkpoint and closes the returned cursor.
            endTransaction();
            writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped while an enclosing
            // transaction is still open, for example when this method is called from within one.
            if (!writableDatabase.inTransaction()) {
                writableDatabase.execSQL("VACUUM");
            }
        }
    }

    @Override
    public final ImpressionDao impressionDao() {
        ImpressionDaoImpl impressionDaoImpl;
        // Double-checked lazy creation: the fast path returns an existing DAO without locking, and
        // the second null check inside the lock stops two threads from each building one.
        if (this._impressionDao != null) {
            return this._impressionDao;
        }
        // All four getters lock on this database instance, so first-time creation of one DAO
        // briefly blocks first-time creation of the others.
        synchronized (this) {
            if (this._impressionDao == null) {
                this._impressionDao = new ImpressionDaoImpl(this);
            }
            impressionDaoImpl = this._impressionDao;
        }
        return impressionDaoImpl;
    }

    @Override
    public final ImpressionVolumeDao impressionVolumeDao() {
        ImpressionVolumeDaoImpl impressionVolumeDaoImpl;
        if (this._impressionVolumeDao != null) {
            return this._impressionVolumeDao;
        }
        synchronized (this) {
            if (this._impressionVolumeDao == null) {
                this._impressionVolumeDao = new ImpressionVolumeDaoImpl(this);
            }
            impressionVolumeDaoImpl = this._impressionVolumeDao;
        }
        return impressionVolumeDaoImpl;
    }

    @Override
    public final EngageTimeDao engageTimeDao() {
        EngageTimeDaoImpl engageTimeDaoImpl;
        if (this._engageTimeDao != null) {
            return this._engageTimeDao;
        }
        synchronized (this) {
            if (this._engageTimeDao == null) {
                this._engageTimeDao = new EngageTimeDaoImpl(this);
            }
            engageTimeDaoImpl = this._engageTimeDao;
        }
        return engageTimeDaoImpl;
    }

    @Override
    public final EngageTimeVolumeDao engageTimeVolumeDao() {
        EngageTimeVolumeDaoImpl engageTimeVolumeDaoImpl;
        if (this._engageTimeVolumeDao != null) {
            return this._engageTimeVolumeDao;
        }
        synchronized (this) {
            if (this._engageTimeVolumeDao == null) {
                this._engageTimeVolumeDao = new EngageTimeVolumeDaoImpl(this);
            }
            engageTimeVolumeDaoImpl = this._engageTimeVolumeDao;
        }
        return engageTimeVolumeDaoImpl;
    }

    @Override
    public final List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        List<Migration> list;
        // No auto-migrations are declared; the returned list is empty and fixed-size.
        list = Arrays.asList(new Migration[0]);
        return list;
    }

    @Override
    public final Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // Returns a new empty mutable set on each call.
        return new HashSet();
    }

    @Override
    public final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Maps each of the four DAO interfaces to an empty list, declaring that none of them needs
        // a type converter.
        HashMap hashMap = new HashMap();
        hashMap.put(ImpressionDao.class, Collections.emptyList());
        hashMap.put(ImpressionVolumeDao.class, Collections.emptyList());
        hashMap.put(EngageTimeDao.class, Collections.emptyList());
        hashMap.put(EngageTimeVolumeDao.class, Collections.emptyList());
        return hashMap;
    }
}
