/*
 * Reads and writes key/value rows of the registrySettings table through one RoomDatabase. Writes
 * use two adapters built once in the constructor, an insert that replaces a conflicting row and an
 * update matched on the key, each run in its own transaction. Reads resolve the key and value
 * columns by name and build RegistrySetting objects. observeRegistryValues wraps the same table
 * scan in a Flow that Room runs again when registrySettings changes, including through the two
 * write methods here.
 */
package com.briridor.common.database.impl;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.briridor.common.data.RegistrySetting;
import com.briridor.common.data.ServerSettings;
import com.briridor.common.data.events.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlinx.coroutines.flow.Flow;

/**
 * Room access to the settings registry.
 */
public final class RegistrySettingsDao_Impl implements RegistrySettingsDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<RegistrySetting> __insertionAdapterOfRegistrySetting;
  private final EntityDeletionOrUpdateAdapter<RegistrySetting> __updateAdapterOfRegistrySetting;

  public RegistrySettingsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRegistrySetting = new EntityInsertionAdapter<RegistrySetting>(__db) {
      @Override
      public String createQuery() {
        // A constraint conflict removes the stored row and inserts this one instead of failing, so
        // a second insert of a stored setting overwrites it.
        return "INSERT OR REPLACE INTO `registrySettings` (`key`,`value`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RegistrySetting value) {
        // Both fields may be null on the entity; a null binds SQL NULL.
        if (value.getKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getKey());
        }
        if (value.getValue() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getValue());
        }
      }
    };
    this.__updateAdapterOfRegistrySetting = new EntityDeletionOrUpdateAdapter<RegistrySetting>(__db) {
      @Override
      public String createQuery() {
        // The key is both set and matched, and both come from the same getter, so a row's key
        // never changes; only value does. A setting whose key matches no row updates nothing and
        // raises no error.
        return "UPDATE OR ABORT `registrySettings` SET `key` = ?,`value` = ? WHERE `key` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RegistrySetting value) {
        if (value.getKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getKey());
        }
        if (value.getValue() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getValue());
        }
        stmt.bindString(3, value.getKey());
      }
    };
  }

  @Override
  public void insertRegistrySettings(final RegistrySetting setting) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A constraint failure throws before setTransactionSuccessful, so endTransaction rolls the
      // insert back.
      __insertionAdapterOfRegistrySetting.insert(setting);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateRegistrySettings(final RegistrySetting setting) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns how many rows changed, but this method drops the count, so a key with no
      // row looks the same to the caller as a successful update.
      __updateAdapterOfRegistrySetting.handle(setting);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public RegistrySetting getRegistryValue(final String key) {
    final String _sql = "SELECT * FROM registrySettings WHERE `key` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // The match is on the exact key; rows whose key is NULL never match =.
    _statement.bindString(1, key);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final RegistrySetting _result;
      // Only the first matching row is read; the method returns null when nothing matches.
      if (_cursor.moveToFirst()) {
        final RegistrySetting _item = new RegistrySetting(
            _cursor.isNull(_cursorIndexOfKey) ? null : _cursor.getString(_cursorIndexOfKey),
            _cursor.isNull(_cursorIndexOfValue) ? null : _cursor.getString(_cursorIndexOfValue));
        _result = _item;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<RegistrySetting> getRegistryValues() {
    final String _sql = "SELECT * FROM registrySettings";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final List<RegistrySetting> _result = new ArrayList<RegistrySetting>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final RegistrySetting _item = new RegistrySetting(
            _cursor.isNull(_cursorIndexOfKey) ? null : _cursor.getString(_cursorIndexOfKey),
            _cursor.isNull(_cursorIndexOfValue) ? null : _cursor.getString(_cursorIndexOfValue));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Flow<List<RegistrySetting>> observeRegistryValues() {
    final String _sql = "SELECT * FROM registrySettings";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Room runs call() when the Flow is collected and again when registrySettings changes, and
    // each run emits a fresh list. Passing false means call() is not wrapped in a transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"registrySettings"}, new Callable<List<RegistrySetting>>() {
      @Override
      public List<RegistrySetting> call() {
        // _statement is acquired once, outside call(), and reused on every run, so only the cursor
        // is closed here.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
          final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
          final List<RegistrySetting> _result = new ArrayList<RegistrySetting>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final RegistrySetting _item = new RegistrySetting(
                _cursor.isNull(_cursorIndexOfKey) ? null : _cursor.getString(_cursorIndexOfKey),
                _cursor.isNull(_cursorIndexOfValue) ? null : _cursor.getString(_cursorIndexOfValue));
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }
}
