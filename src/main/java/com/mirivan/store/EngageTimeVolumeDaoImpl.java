/*
 * Implements EngageTimeVolumeDao with Room on the engage_times_volume table. insert and update
 * each run one adapter call inside a transaction, and findVolume reads at most one row matching a
 * metric name and developer labels. All three pass their work to CoroutinesRoom.execute, which
 * suspends the caller until it finishes. The update adapter and findVolume both match rows on the
 * pair (metric_name, developer_labels), so a row written by insert is found and updated by that
 * same pair.
 */
package com.mirivan.store;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class EngageTimeVolumeDaoImpl
  implements EngageTimeVolumeDao {
  @Override
  public final Object insert(final EngageTimeVolumeEntity volume, Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable() {
      @Override
      public Unit call() {
        // If the insert throws, for example on an OR ABORT conflict, setTransactionSuccessful is
        // skipped and endTransaction rolls the transaction back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfEngageTimeVolumeEntity.insert(volume);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public final Object update(final EngageTimeVolumeEntity volume, Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable() {
      @Override
      public Unit call() {
        __db.beginTransaction();
        try {
          // handle binds the entity and runs the UPDATE. If no row has this entity's name and
          // labels, nothing is written and no error is raised.
          __updateAdapterOfEngageTimeVolumeEntity.handle(volume);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public final Object findVolume(String metricName, String developerLabels, Continuation<? super EngageTimeVolumeEntity> continuation) {
    // The leading newlines and spaces in the SQL do not change the query.
    final String _sql = "\n        SELECT * From engage_times_volume \n        WHERE (metric_name=? AND developer_labels=?)\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null argument is bound as NULL, and metric_name=NULL is never true in SQL, so a null name
    // or null labels matches no row and the result is null.
    if (metricName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, metricName);
    }
    _argIndex = 2;
    if (developerLabels == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, developerLabels);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means the read opens no transaction; the signal lets Room cancel the running query
    // when the coroutine is cancelled.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<EngageTimeVolumeEntity>() {
      @Override
      public EngageTimeVolumeEntity call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfMetricName = CursorUtil.getColumnIndexOrThrow(_cursor, "metric_name");
          final int _cursorIndexOfDeveloperLabels = CursorUtil.getColumnIndexOrThrow(_cursor, "developer_labels");
          final int _cursorIndexOfVolume = CursorUtil.getColumnIndexOrThrow(_cursor, "volume");
          final EngageTimeVolumeEntity _result;
          // Only the first matching row is read, and with no match the result is null. For
          // example, findVolume("tap", "x") on an empty table returns null.
          if(_cursor.moveToFirst()) {
            final String _tmpMetricName;
            if (_cursor.isNull(_cursorIndexOfMetricName)) {
              _tmpMetricName = null;
            } else {
              _tmpMetricName = _cursor.getString(_cursorIndexOfMetricName);
            }
            final String _tmpDeveloperLabels;
            if (_cursor.isNull(_cursorIndexOfDeveloperLabels)) {
              _tmpDeveloperLabels = null;
            } else {
              _tmpDeveloperLabels = _cursor.getString(_cursorIndexOfDeveloperLabels);
            }
            final long _tmpVolume;
            _tmpVolume = _cursor.getLong(_cursorIndexOfVolume);
            _result = new EngageTimeVolumeEntity(_tmpMetricName,_tmpDeveloperLabels,_tmpVolume);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The statement was acquired in findVolume, outside this callable, and is returned to
          // the pool only here, after the cursor is closed.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }


  /**
   * Both adapters compile their SQL against the same database that __db holds.
   */
  public EngageTimeVolumeDaoImpl(NamiDatabase database) {
    this.__db = database;
    this.__insertionAdapterOfEngageTimeVolumeEntity = new EngageTimeVolumeInsertionAdapter(database);
    this.__updateAdapterOfEngageTimeVolumeEntity = new EngageTimeVolumeUpdateAdapter(database);
  }

  public final RoomDatabase __db;

  public final EngageTimeVolumeUpdateAdapter __updateAdapterOfEngageTimeVolumeEntity;

  public final EngageTimeVolumeInsertionAdapter __insertionAdapterOfEngageTimeVolumeEntity;
}
