/*
 * Stores analytics events in the events table and reads them back in ascending id order: all at
 * once, in pages keyed on id, or filtered by type, asset and start time. Each insert and delete
 * runs inside its own transaction on the shared RoomDatabase, so a failure rolls back before the
 * call returns. Each reader acquires a pooled query, binds its arguments, maps every cursor row to
 * an Event through column indexes resolved once, and closes the cursor and releases the query in
 * finally. Ids assigned on insert grow, so a reader can page with getEvents(max, lastSeenId) and
 * later trim what it has handled with deleteEventsToId.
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
 * Room access to the recorded analytics events.
 */
public final class EventDao_Impl implements EventDao {
  /**
   * The database behind every query and transaction below; each prepared statement is tied to it.
   */
  private final RoomDatabase __db;

  /**
   * A shared insert statement; bind fills its five placeholders from one Event on each call.
   */
  private final EntityInsertionAdapter<Event> __insertionAdapterOfEvent;
  /**
   * Each SharedSQLiteStatement holds one compiled delete. acquire lends it out and release hands
   * it back, so repeated calls reuse the compiled form.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteEventsToId;
  private final SharedSQLiteStatement __preparedStmtOfDeleteEventsToTimestamp;
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllEvents;

  public EventDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEvent = new EntityInsertionAdapter<Event>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so the AUTOINCREMENT key picks the next id. An
        // Event with id 0 gets a fresh id, while one with id 5 is stored as 5, and OR ABORT throws
        // if 5 already exists.
        return "INSERT OR ABORT INTO `events` (`id`,`type`,`assetUuid`,`timestamp`,`data`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Event value) {
        // The id is bound as it is; the nullif in the query decides whether it is kept.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getType());
        // assetUuid and data may be null on Event, so a null getter result binds SQL NULL instead
        // of a string.
        if (value.getAssetUuid() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAssetUuid());
        }
        stmt.bindLong(4, value.getTimestamp());
        if (value.getData() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getData());
        }
      }
    };
    this.__preparedStmtOfDeleteEventsToId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The bound is inclusive. Deleting to id 13 removes 13 and every lower id, including any
        // left from earlier trims.
        final String _query = "DELETE FROM events WHERE id <= ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteEventsToTimestamp = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // This bound is also inclusive but applies to stored timestamps, not ids. With events at
        // 100 and 200 and a bound of 150, only the 200 one stays, whatever their ids.
        final String _query = "DELETE FROM events WHERE timestamp <= ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllEvents = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so every row goes. AUTOINCREMENT in the table definition still
        // keeps later ids above the removed ones.
        final String _query = "DELETE FROM events";
        return _query;
      }
    };
  }

  @Override
  public void insert(final Event event) {
    // This fails fast when called from inside a suspending Room transaction, where blocking DAO
    // calls are not allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If setTransactionSuccessful is never reached because the insert throws, endTransaction
      // rolls the insert back.
      __insertionAdapterOfEvent.insert(event);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Event> getEvents() {
    // Returns the whole table in id order, or an empty list, not null, when there are no events.
    final String _sql = "SELECT * FROM events ORDER BY id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Passing false means the cursor is read in place, not copied first, so it must be closed in
    // the finally below.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are looked up once by name, before the loop. A missing column throws here instead
      // of partway through the rows.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfAssetUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "assetUuid");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      // getCount sizes the list to the row count up front.
      final List<Event> _result = new ArrayList<Event>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // The arguments must follow Event's constructor order. SQL NULL becomes a null String,
        // timestamp is read as a long, and id and type are read as ints.
        final Event _item = new Event(
            _cursor.getInt(_cursorIndexOfId),
            _cursor.getInt(_cursorIndexOfType),
            _cursor.isNull(_cursorIndexOfAssetUuid) ? null : _cursor.getString(_cursorIndexOfAssetUuid),
            _cursor.getLong(_cursorIndexOfTimestamp),
            _cursor.isNull(_cursorIndexOfData) ? null : _cursor.getString(_cursorIndexOfData));
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released back to Room's pool on every exit, including a
      // mapping error.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Event> getEvents(final int maxEventCount, final int previousEventId) {
    // Pages are keyed on id rather than an offset, so rows deleted between calls don't shift the
    // next page.
    final String _sql = "SELECT * FROM events WHERE id > ? ORDER BY id LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // Binding follows placeholder order, which is the reverse of the parameter order. With
    // previousEventId 10 and maxEventCount 3, ids 11, 12 and 13 come back if they exist. The last
    // id of a page is the next call's previousEventId, and an empty list means nothing is left.
    _statement.bindLong(1, previousEventId);
    // In SQLite a negative LIMIT means no limit, and a LIMIT of 0 returns no rows.
    _statement.bindLong(2, maxEventCount);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfAssetUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "assetUuid");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final List<Event> _result = new ArrayList<Event>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Event _item = new Event(
            _cursor.getInt(_cursorIndexOfId),
            _cursor.getInt(_cursorIndexOfType),
            _cursor.isNull(_cursorIndexOfAssetUuid) ? null : _cursor.getString(_cursorIndexOfAssetUuid),
            _cursor.getLong(_cursorIndexOfTimestamp),
            _cursor.isNull(_cursorIndexOfData) ? null : _cursor.getString(_cursorIndexOfData));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Event> getEventsForEventType(final int eventType) {
    // This matches on type alone, so rows of that type for every asset, including those with a
    // NULL assetUuid, come back in id order.
    final String _sql = "SELECT * FROM events WHERE type = ? ORDER BY id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, eventType);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfAssetUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "assetUuid");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final List<Event> _result = new ArrayList<Event>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Event _item = new Event(
            _cursor.getInt(_cursorIndexOfId),
            _cursor.getInt(_cursorIndexOfType),
            _cursor.isNull(_cursorIndexOfAssetUuid) ? null : _cursor.getString(_cursorIndexOfAssetUuid),
            _cursor.getLong(_cursorIndexOfTimestamp),
            _cursor.isNull(_cursorIndexOfData) ? null : _cursor.getString(_cursorIndexOfData));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Event> getEventsForAssetId(final int eventType, final String assetUuid) {
    // assetUuid = ? is never true for a NULL assetUuid, so events stored without an asset never
    // appear here.
    final String _sql = "SELECT * FROM events WHERE type = ? AND assetUuid = ? ORDER BY id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, eventType);
    _statement.bindString(2, assetUuid);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfAssetUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "assetUuid");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final List<Event> _result = new ArrayList<Event>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Event _item = new Event(
            _cursor.getInt(_cursorIndexOfId),
            _cursor.getInt(_cursorIndexOfType),
            _cursor.isNull(_cursorIndexOfAssetUuid) ? null : _cursor.getString(_cursorIndexOfAssetUuid),
            _cursor.getLong(_cursorIndexOfTimestamp),
            _cursor.isNull(_cursorIndexOfData) ? null : _cursor.getString(_cursorIndexOfData));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Event> getEventForAssetInTimeframe(final int eventType, final String assetUuid, final long timestamp) {
    // The start time is an inclusive lower bound with no upper bound. With events at 100, 200 and
    // 300 and a bound of 200, the 200 and 300 events come back, in id order.
    final String _sql = "SELECT * FROM events WHERE type = ? AND assetUuid = ? AND timestamp >= ? ORDER BY id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    _statement.bindLong(1, eventType);
    _statement.bindString(2, assetUuid);
    _statement.bindLong(3, timestamp);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfAssetUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "assetUuid");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final List<Event> _result = new ArrayList<Event>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Event _item = new Event(
            _cursor.getInt(_cursorIndexOfId),
            _cursor.getInt(_cursorIndexOfType),
            _cursor.isNull(_cursorIndexOfAssetUuid) ? null : _cursor.getString(_cursorIndexOfAssetUuid),
            _cursor.getLong(_cursorIndexOfTimestamp),
            _cursor.isNull(_cursorIndexOfData) ? null : _cursor.getString(_cursorIndexOfData));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getEventCount() {
    // count(*) yields one row even on an empty table, so moveToFirst succeeds and the count reads
    // 0 in that case.
    final String _sql = "SELECT count(*) FROM events";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getEventCountForAssetId(final int eventType, final String assetUuid) {
    // This uses the same filter as getEventsForAssetId, so the count agrees with the size of that
    // list taken at the same moment.
    final String _sql = "SELECT count(*) FROM events WHERE type = ? AND assetUuid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, eventType);
    _statement.bindString(2, assetUuid);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteEventsToId(final int lastId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteEventsToId.acquire();
    // The shared statement keeps its earlier bindings, so each call rebinds the bound before the
    // transaction opens.
    _stmt.bindLong(1, lastId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released after endTransaction, inside finally, so it is freed even when
      // the delete throws.
      __preparedStmtOfDeleteEventsToId.release(_stmt);
    }
  }

  @Override
  public void deleteEventsToTimestamp(final long timestamp) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteEventsToTimestamp.acquire();
    // This follows the same acquire, bind, transaction and release order as deleteEventsToId, with
    // the timestamp as the bound.
    _stmt.bindLong(1, timestamp);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteEventsToTimestamp.release(_stmt);
    }
  }

  @Override
  public void deleteAllEvents() {
    __db.assertNotSuspendingTransaction();
    // The statement has no placeholder, so nothing is bound before it runs.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllEvents.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllEvents.release(_stmt);
    }
  }
}
