/*
 * Builds the SQLite open helper for three tables, registrySettings keyed by text, serverSettings
 * keyed by an integer id and events keyed by an autoincrement id, and hands out one DAO object per
 * table. When the file is opened, the RoomOpenHelper delegate either creates the tables and writes
 * the identity row, or checks the schema it finds, column by column, against the expected one and
 * reports the first table that differs. The invalidation tracker watches the same three table
 * names, and clearAllTables empties all of them in one transaction before checkpointing and
 * vacuuming. All three DAO getters lock on the database instance itself.
 */
package com.briridor.common.database.impl;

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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room's implementation of the common database (version 3): the settings registry, the server
 * settings row and the analytics events. Each DAO is created lazily, once per database instance.
 */
public final class CommonDatabase_Impl extends CommonDatabase {
  /**
   * Each DAO field is volatile so that the unlocked null check in its getter sees an instance
   * fully published by another thread inside the synchronized block; without it a thread could
   * skip the lock and read a stale or half-published reference.
   */
  private volatile RegistrySettingsDao _registrySettingsDao;
  private volatile ServerSettingsDao _serverSettingsDao;
  private volatile EventDao _eventDao;

  /**
   * Wraps the schema callbacks in a RoomOpenHelper for version 3 and passes it, under the
   * configured database name, to the SupportSQLiteOpenHelper factory the configuration supplies;
   * at open time that helper decides whether to create, migrate or only validate.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The first of the two strings passed after the delegate is the same identity value that
    // createAllTables writes into room_master_table, so any change to the tables must keep both
    // places in step.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // key is NOT NULL and the sole primary key, so each setting name has at most one row,
        // while value may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `registrySettings` (`key` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`key`))");
        // Every INTEGER and REAL column is NOT NULL and every TEXT column is nullable; any column
        // added, removed or retyped here must be mirrored in the serverSettings map in
        // onValidateSchema, or opening the database fails validation.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `serverSettings` (`id` INTEGER NOT NULL, `maxDevicesAllowedForDownload` INTEGER NOT NULL, `maxOfflineTime` INTEGER NOT NULL, `epl` INTEGER NOT NULL, `edwnld` INTEGER NOT NULL, `usedDownloadQuota` INTEGER NOT NULL, `allowdwnld` INTEGER NOT NULL, `de` TEXT, `mid` TEXT, `usr` TEXT, `dvnck` TEXT, `dpt` TEXT, `acl` INTEGER NOT NULL, `laal` INTEGER NOT NULL, `pub` TEXT, `priv` TEXT, `serverUrl` TEXT, `backplaneDisabled` INTEGER NOT NULL, `mxdwnld` INTEGER NOT NULL, `maxAccountDownload` INTEGER NOT NULL, `maxAssetDownloads` INTEGER NOT NULL, `st` INTEGER NOT NULL, `requirePermissionOnQueued` INTEGER NOT NULL, `lak` TEXT, `las` TEXT, `maxAssetCopies` INTEGER NOT NULL, `appLaunchFrequencyDays` INTEGER NOT NULL, `far` INTEGER NOT NULL, `lael` INTEGER NOT NULL, `playMetricsCollectOptOut` INTEGER NOT NULL, `playAssureABPlaybackPct` REAL NOT NULL, `playAssureLookaheadMaxSegmentCount` INTEGER NOT NULL, `playAssureLookaheadBackupLevel` INTEGER NOT NULL, `playAssurePlayerBackupLevel` INTEGER NOT NULL, `playAssureProcessingMode` INTEGER NOT NULL, `eventMaxDefer` INTEGER NOT NULL, `eventMaxBuffer` INTEGER NOT NULL, `dvnckt` INTEGER NOT NULL, `modifiedAt` INTEGER NOT NULL, `lastEventTimestamp` INTEGER NOT NULL, `userCreated` INTEGER NOT NULL, `lsl` INTEGER NOT NULL, `autoQueueNewAssets` INTEGER NOT NULL, `backplaneIdentifier` TEXT, `deviceNotLocal` INTEGER NOT NULL, `drmLicensePeriod` INTEGER NOT NULL, `fragCachePeriod` INTEGER NOT NULL, `lastReadTime` INTEGER NOT NULL, `lastUpdateActionTimestamp` INTEGER NOT NULL, `maxDownloadTime` INTEGER NOT NULL, `streamingCachePeriod` INTEGER NOT NULL, `syncInterval` INTEGER NOT NULL, `useGroups` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // AUTOINCREMENT keeps ids rising and stops SQLite from reusing the id of a deleted row,
        // which is what lets EventDao page with id > previousEventId and delete with id <= lastId
        // without skipping or repeating rows.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `assetUuid` TEXT, `timestamp` INTEGER NOT NULL, `data` TEXT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps a single identity row, so recreating the tables
        // overwrites it rather than adding a second one.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '328c530e70f9a8ab5f3ede1791f1f809')");
      }

      // Drops all three tables, losing their rows, and only then tells each registered callback
      // through onDestructiveMigration, so callbacks see the schema already gone.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `registrySettings`");
        _db.execSQL("DROP TABLE IF EXISTS `serverSettings`");
        _db.execSQL("DROP TABLE IF EXISTS `events`");
        // mCallbacks is null when no callbacks were registered, so every forwarding loop in this
        // delegate checks it first.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs only for a newly created file, after createAllTables, and does nothing but forward to
      // the callbacks.
      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // The database is stored and invalidation tracking started before any callback runs, so a
      // callback that queries or observes the tables already works against a tracked connection.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Removes Room's FTS sync triggers before migrations run; the three tables created above
      // declare no FTS.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Builds the expected TableInfo for each table, reads the actual one with TableInfo.read and
      // compares them; the first mismatch returns an invalid result naming the table, its entity
      // class and both descriptions, and later tables are not checked.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        HashMap<String, TableInfo.Column> _columnsRegistrySettings = new HashMap<String, TableInfo.Column>(2);
        // Column arguments are name, type affinity, NOT NULL flag, position in the primary key (1
        // for the only key column, 0 otherwise) and no default; so key is TEXT, not null and key
        // position 1, while value is TEXT, nullable and 0.
        _columnsRegistrySettings.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRegistrySettings.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys and no indices are expected on this table.
        final TableInfo _infoRegistrySettings = new TableInfo("registrySettings", _columnsRegistrySettings, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingRegistrySettings = TableInfo.read(_db, "registrySettings");
        // For example, if an existing file had value declared NOT NULL, its column would differ in
        // the not-null flag, equality would fail and the open would be rejected with the Expected
        // and Found text below.
        if (!_infoRegistrySettings.equals(_existingRegistrySettings)) {
          return new RoomOpenHelper.ValidationResult(false, "registrySettings(com.briridor.common.data.RegistrySetting).\n"
                  + " Expected:\n" + _infoRegistrySettings + "\n"
                  + " Found:\n" + _existingRegistrySettings);
        }
        // 53 is the number of columns put into the map below, one per column in the serverSettings
        // CREATE statement.
        HashMap<String, TableInfo.Column> _columnsServerSettings = new HashMap<String, TableInfo.Column>(53);
        _columnsServerSettings.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("maxDevicesAllowedForDownload", new TableInfo.Column("maxDevicesAllowedForDownload", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("maxOfflineTime", new TableInfo.Column("maxOfflineTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("epl", new TableInfo.Column("epl", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("edwnld", new TableInfo.Column("edwnld", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("usedDownloadQuota", new TableInfo.Column("usedDownloadQuota", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("allowdwnld", new TableInfo.Column("allowdwnld", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("de", new TableInfo.Column("de", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("mid", new TableInfo.Column("mid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("usr", new TableInfo.Column("usr", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("dvnck", new TableInfo.Column("dvnck", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("dpt", new TableInfo.Column("dpt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("acl", new TableInfo.Column("acl", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("laal", new TableInfo.Column("laal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("pub", new TableInfo.Column("pub", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("priv", new TableInfo.Column("priv", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("serverUrl", new TableInfo.Column("serverUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("backplaneDisabled", new TableInfo.Column("backplaneDisabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("mxdwnld", new TableInfo.Column("mxdwnld", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("maxAccountDownload", new TableInfo.Column("maxAccountDownload", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("maxAssetDownloads", new TableInfo.Column("maxAssetDownloads", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("st", new TableInfo.Column("st", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("requirePermissionOnQueued", new TableInfo.Column("requirePermissionOnQueued", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("lak", new TableInfo.Column("lak", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("las", new TableInfo.Column("las", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("maxAssetCopies", new TableInfo.Column("maxAssetCopies", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("appLaunchFrequencyDays", new TableInfo.Column("appLaunchFrequencyDays", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("far", new TableInfo.Column("far", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("lael", new TableInfo.Column("lael", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("playMetricsCollectOptOut", new TableInfo.Column("playMetricsCollectOptOut", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // playAssureABPlaybackPct is the only REAL column; its expected type must stay REAL to
        // match the CREATE statement, or validation fails on every open.
        _columnsServerSettings.put("playAssureABPlaybackPct", new TableInfo.Column("playAssureABPlaybackPct", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("playAssureLookaheadMaxSegmentCount", new TableInfo.Column("playAssureLookaheadMaxSegmentCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("playAssureLookaheadBackupLevel", new TableInfo.Column("playAssureLookaheadBackupLevel", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("playAssurePlayerBackupLevel", new TableInfo.Column("playAssurePlayerBackupLevel", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("playAssureProcessingMode", new TableInfo.Column("playAssureProcessingMode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("eventMaxDefer", new TableInfo.Column("eventMaxDefer", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("eventMaxBuffer", new TableInfo.Column("eventMaxBuffer", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("dvnckt", new TableInfo.Column("dvnckt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("modifiedAt", new TableInfo.Column("modifiedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("lastEventTimestamp", new TableInfo.Column("lastEventTimestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("userCreated", new TableInfo.Column("userCreated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("lsl", new TableInfo.Column("lsl", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("autoQueueNewAssets", new TableInfo.Column("autoQueueNewAssets", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("backplaneIdentifier", new TableInfo.Column("backplaneIdentifier", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("deviceNotLocal", new TableInfo.Column("deviceNotLocal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("drmLicensePeriod", new TableInfo.Column("drmLicensePeriod", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("fragCachePeriod", new TableInfo.Column("fragCachePeriod", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("lastReadTime", new TableInfo.Column("lastReadTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("lastUpdateActionTimestamp", new TableInfo.Column("lastUpdateActionTimestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("maxDownloadTime", new TableInfo.Column("maxDownloadTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("streamingCachePeriod", new TableInfo.Column("streamingCachePeriod", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("syncInterval", new TableInfo.Column("syncInterval", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerSettings.put("useGroups", new TableInfo.Column("useGroups", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Like registrySettings, serverSettings expects no foreign keys or indices.
        final TableInfo _infoServerSettings = new TableInfo("serverSettings", _columnsServerSettings, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingServerSettings = TableInfo.read(_db, "serverSettings");
        if (!_infoServerSettings.equals(_existingServerSettings)) {
          return new RoomOpenHelper.ValidationResult(false, "serverSettings(com.briridor.common.data.ServerSettings).\n"
                  + " Expected:\n" + _infoServerSettings + "\n"
                  + " Found:\n" + _existingServerSettings);
        }
        // id is the primary key; type, timestamp and data must be non-null while assetUuid may be
        // null, so rows that belong to no asset can still be stored.
        HashMap<String, TableInfo.Column> _columnsEvents = new HashMap<String, TableInfo.Column>(5);
        _columnsEvents.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("assetUuid", new TableInfo.Column("assetUuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("data", new TableInfo.Column("data", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _infoEvents = new TableInfo("events", _columnsEvents, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingEvents = TableInfo.read(_db, "events");
        if (!_infoEvents.equals(_existingEvents)) {
          return new RoomOpenHelper.ValidationResult(false, "events(com.briridor.common.data.events.Event).\n"
                  + " Expected:\n" + _infoEvents + "\n"
                  + " Found:\n" + _existingEvents);
        }
        // Reached only when all three tables matched their expected shape.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "328c530e70f9a8ab5f3ede1791f1f809", "10e6152006f8a75692fff8b73cecd3cc");
    // The configured name is passed through unchanged; with a null name SupportSQLite opens an
    // in-memory database instead of a file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  /**
   * Registers the three table names with no FTS shadow tables and no views, so observers are told
   * when any of these tables changes through this database.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "registrySettings", "serverSettings", "events");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, because three deletes plus a checkpoint and VACUUM can
    // block for a long time.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes share one transaction, so either every table is emptied or, if one
      // statement throws, none of them is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `registrySettings`");
      _db.execSQL("DELETE FROM `serverSettings`");
      _db.execSQL("DELETE FROM `events`");
      super.setTransactionSuccessful();
    } finally {
      // Ending the transaction in finally rolls back after a failed delete instead of leaving the
      // transaction open on the connection.
      super.endTransaction();
      // A full WAL checkpoint copies the committed deletes into the main database file; the cursor
      // is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller still holds an
      // outer one; the rows are then deleted but the file is not compacted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Each DAO maps to an empty list, so Room is asked to supply no type converter instances for any
   * of them.
   */
  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(RegistrySettingsDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(ServerSettingsDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(EventDao.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  /**
   * No auto-migrations exist, so an empty list is returned and version changes depend only on
   * migrations supplied through the configuration.
   */
  @Override
  public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return new ArrayList<Migration>();
  }

  /**
   * Double-checked locking: once the field is set the fast path returns without locking; otherwise
   * it locks on the database and re-checks, so two threads racing here both receive the same
   * instance.
   */
  @Override
  public RegistrySettingsDao getRegistrySettingsDao() {
    if (_registrySettingsDao != null) {
      return _registrySettingsDao;
    } else {
      synchronized(this) {
        if(_registrySettingsDao == null) {
          _registrySettingsDao = new RegistrySettingsDao_Impl(this);
        }
        return _registrySettingsDao;
      }
    }
  }

  /**
   * Same pattern as getRegistrySettingsDao, sharing the same lock on the database instance.
   */
  @Override
  public ServerSettingsDao getServerSettingsDao() {
    if (_serverSettingsDao != null) {
      return _serverSettingsDao;
    } else {
      synchronized(this) {
        if(_serverSettingsDao == null) {
          _serverSettingsDao = new ServerSettingsDao_Impl(this);
        }
        return _serverSettingsDao;
      }
    }
  }

  /**
   * Same pattern again; the EventDao_Impl is built once and then reused for every later call.
   */
  @Override
  public EventDao getEventDao() {
    if (_eventDao != null) {
      return _eventDao;
    } else {
      synchronized(this) {
        if(_eventDao == null) {
          _eventDao = new EventDao_Impl(this);
        }
        return _eventDao;
      }
    }
  }
}
